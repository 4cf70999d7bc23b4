/*
 * Body of UpdateTransaction.endUpdate, serialized as JSON with a single sessionId field.
 */
package it.ralvanex.armpclient.update.bean;

/**
 * Closes an update session.
 */
public class EndUpdateRequest {

    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
