/*
 * Same shape as GetManifestUrlRequest with name in place of productName; when written with the
 * shared ObjectMapper its JSON keys follow the getters, so renaming a getter renames its key.
 */
package it.ralvanex.armpclient.update.bean;

/**
 * A module to be updated, as told to the update server.
 */
public class Module {

    private String name;
    /**
     * Version parts as numbers: 1.4.2-SNAPSHOT becomes 1, 4 and 2, with versionType SNAPSHOT.
     */
    private int major;
    private int minor;
    private int bugfix;
    private String versionType;
    /**
     * Platform text, such as the value of a Classifier: windows, linux or mac.
     */
    private String classifier;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getBugfix() {
        return bugfix;
    }

    public void setBugfix(int bugfix) {
        this.bugfix = bugfix;
    }

    public String getVersionType() {
        return versionType;
    }

    public void setVersionType(String versionType) {
        this.versionType = versionType;
    }

    public String getClassifier() {
        return classifier;
    }

    public void setClassifier(String classifier) {
        this.classifier = classifier;
    }
}
