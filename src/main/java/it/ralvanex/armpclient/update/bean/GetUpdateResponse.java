package it.ralvanex.armpclient.update.bean;

/**
 * Whether an update was found, and the URL of its manifest.
 */
public class GetUpdateResponse {

    private boolean updateFound;
    private String manifestUrl;

    public boolean isUpdateFound() {
        return updateFound;
    }

    public void setUpdateFound(boolean updateFound) {
        this.updateFound = updateFound;
    }

    public String getManifestUrl() {
        return manifestUrl;
    }

    public void setManifestUrl(String manifestUrl) {
        this.manifestUrl = manifestUrl;
    }
}
