package it.ralvanex.armpclient.update.bean;

/**
 * Platform of a module, as sent to the update server and used in the file names
 * name-classifier-version.
 */
public enum Classifier {
    WINDOWS("windows"),
    LINUX("linux"),
    MAC("mac");

    private final String value;

    Classifier(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
