/*
 * Holds one product's manifest as a mutable bean: its identity (name, version, classifier), its
 * artifact kind, the package URL and hash, its own files and the modules it depends on. Fields
 * left unset stay null. The class is Serializable, so Java serialization only succeeds when the
 * ProductFile and ProductModule objects in its lists can be serialized too.
 */
package it.ralvanex.armpclient.update.bean.manifest;

import java.io.Serializable;
import java.util.List;

public class ProductManifest implements Serializable {
    private String name;
    private String version;
    private String classifier;
    private ArtifactType artifactType;
    private String apkgUrl;
    private String apkgHash;
    /**
     * The setter keeps the list it is given and the getter returns that same list, so changes made
     * through either show up in this manifest.
     */
    private List<ProductFile> moduleFiles;
    private List<ProductModule> dependencies;

    public String getName() {
        return name;
    }
    public void setName(final String name) {
        this.name = name;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(final String version) {
        this.version = version;
    }
    public String getClassifier() {
        return classifier;
    }
    public void setClassifier(final String classifier) {
        this.classifier = classifier;
    }
    public ArtifactType getArtifactType() {
        return artifactType;
    }
    public void setArtifactType(final ArtifactType artifactType) {
        this.artifactType = artifactType;
    }
    public String getApkgUrl() {
        return apkgUrl;
    }

    public void setApkgUrl(final String apkgUrl) {
        this.apkgUrl = apkgUrl;
    }

    public String getApkgHash() {
        return apkgHash;
    }

    public void setApkgHash(final String apkgHash) {
        this.apkgHash = apkgHash;
    }

    public List<ProductFile> getModuleFiles() {
        return moduleFiles;
    }
    public void setModuleFiles(final List<ProductFile> moduleFiles) {
        this.moduleFiles = moduleFiles;
    }
    public List<ProductModule> getDependencies() {
        return dependencies;
    }
    public void setDependencies(final List<ProductModule> dependencies) {
        this.dependencies = dependencies;
    }
}
