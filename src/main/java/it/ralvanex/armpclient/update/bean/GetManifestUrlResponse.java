package it.ralvanex.armpclient.update.bean;

/**
 * URL of the manifest asked for.
 */
public class GetManifestUrlResponse {

    private String manifestUrl;

    public String getManifestUrl() {
        return manifestUrl;
    }

    public void setManifestUrl(String manifestUrl) {
        this.manifestUrl = manifestUrl;
    }
}
