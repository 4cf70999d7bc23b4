package it.ralvanex.armpclient.update;

import it.ralvanex.armpclient.update.bean.manifest.ProductManifest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Compares the manifests installed in a folder, named name-classifier-version-Manifest.json, with
 * the remote ones.
 */
public class ManifestComparator {

    public static final String MANIFEST_SUFFIX = "-Manifest.json";

    /**
     * @return the names of the manifest files in the folder; empty when there is none
     */
    public static List<String> getLocalManifestsName(String folder) {
        String[] names = new File(folder).list((dir, name) -> name.endsWith(MANIFEST_SUFFIX));
        return names == null ? new ArrayList<>() : Arrays.stream(names).sorted().collect(Collectors.toList());
    }

    /**
     * @return the remote manifests whose module is not installed in the folder at their version
     */
    public static List<ProductManifest> getUpdatedModules(List<ProductManifest> remoteManifests, String folder) {
        List<String> localNames = getLocalManifestsName(folder);
        return remoteManifests.stream()
                .filter(m -> !localNames.contains(m.getName() + "-" + m.getClassifier() + "-" + m.getVersion() + MANIFEST_SUFFIX))
                .collect(Collectors.toList());
    }
}
