/*
 * Body of UpdateTransaction.getUpdate; its JSON keys come from the getters, so the version parts
 * go out as majorVersion, minorVersion and bugfixVersion, not the major, minor and bugfix of
 * Module and GetManifestUrlRequest.
 */
package it.ralvanex.armpclient.update.bean;

/**
 * Asks the update server for a newer version of the application.
 */
public class GetUpdateRequest {

    private String updateType;
    private String classifier;
    /**
     * Version 1.4.2 fills these with 1, 4 and 2; ints left unset are sent as 0.
     */
    private int majorVersion;
    private int minorVersion;
    private int bugfixVersion;
    /**
     * Empty when the version has no type, which is what UpdaterUtils.splitVersion gives for
     * "1.4.2".
     */
    private String versionType;
    /**
     * Sent as is; a null value goes out as JSON null.
     */
    private String machineId;

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public String getClassifier() {
        return classifier;
    }

    public void setClassifier(String classifier) {
        this.classifier = classifier;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public int getBugfixVersion() {
        return bugfixVersion;
    }

    public void setBugfixVersion(int bugfixVersion) {
        this.bugfixVersion = bugfixVersion;
    }

    public String getVersionType() {
        return versionType;
    }

    public void setVersionType(String versionType) {
        this.versionType = versionType;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }
}
