package it.ralvanex.armpclient.update.bean;

/**
 * Update channel asked of the update server.
 */
public enum UpdateType {
    RELEASE("release"),
    BETA("beta");

    private final String value;

    UpdateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
