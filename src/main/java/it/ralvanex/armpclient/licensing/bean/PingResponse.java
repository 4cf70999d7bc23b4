package it.ralvanex.armpclient.licensing.bean;

import java.io.Serializable;

/**
 * @ClassName: PingResponse
 * @Description: WS response bean: whether the server holds this machine's licence as active.
 */
public class PingResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
