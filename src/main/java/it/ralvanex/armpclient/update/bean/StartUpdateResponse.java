package it.ralvanex.armpclient.update.bean;

/**
 * Whether the update server grants a session now, and its id.
 */
public class StartUpdateResponse {

    private boolean canUpdate;
    private String sessionId;

    public boolean isCanUpdate() {
        return canUpdate;
    }

    public void setCanUpdate(boolean canUpdate) {
        this.canUpdate = canUpdate;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
