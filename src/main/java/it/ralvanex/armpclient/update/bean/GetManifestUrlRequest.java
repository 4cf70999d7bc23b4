/*
 * Body of UpdateTransaction.getManifestUrl, sent as JSON whose keys follow the getter names:
 * productName, major, minor, bugfix, versionType and classifier.
 */
package it.ralvanex.armpclient.update.bean;

/**
 * Asks the update server where the manifest of a dependency is.
 */
public class GetManifestUrlRequest {

    private String productName;
    /**
     * The version is split into three ints plus a type; for "1.4.2-SNAPSHOT"
     * UpdaterUtils.splitVersion gives the strings 1, 4, 2 and SNAPSHOT, and the numbers must be
     * parsed to fill these fields. Ints left unset go out as 0.
     */
    private int major;
    private int minor;
    private int bugfix;
    private String versionType;
    private String classifier;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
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
