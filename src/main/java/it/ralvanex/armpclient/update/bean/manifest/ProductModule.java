/*
 * Holds one dependency entry of a manifest as a serializable bean: its name, classifier, version
 * and whether it is optional. Each value is read and written through its own getter and setter,
 * with no checks.
 */
package it.ralvanex.armpclient.update.bean.manifest;

import java.io.Serializable;

/**
 * A dependency named in a manifest.
 */
public class ProductModule implements Serializable {

    private String name;
    private String classifier;
    private String version;
    /**
     * This is a primitive that starts as false, so an entry whose setter is never called counts as
     * not optional.
     */
    private boolean optional;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassifier() {
        return classifier;
    }

    public void setClassifier(String classifier) {
        this.classifier = classifier;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }
}
