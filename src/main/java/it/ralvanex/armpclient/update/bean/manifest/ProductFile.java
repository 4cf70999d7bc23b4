package it.ralvanex.armpclient.update.bean.manifest;

import java.io.Serializable;

/**
 * A file of a module, as listed in its manifest.
 */
public class ProductFile implements Serializable {

    private String path;
    private String hash;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
