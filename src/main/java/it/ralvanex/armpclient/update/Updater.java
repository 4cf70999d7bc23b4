/*
 * Runs a background self-update: it asks the update service whether a newer release exists for the
 * running version, then downloads the root manifest and, recursively, its dependency manifests,
 * checking each one's detached signature. It compares those manifests with the ones installed
 * locally, opens a server session, downloads the changed module packages with SHA-256 checks, and
 * closes the session. If the server refuses a session, the attempt is retried every minute on a
 * single-thread scheduler. The update.tmp marker in the application folder records the temporary
 * download folder so a later run can reuse packages it already fetched. Finally a separate updater
 * tool, shipped as a single-entry zip, is extracted and launched with install, package, removal,
 * pid and marker-file arguments; progress and the outcome go to optional callbacks.
 */
package it.ralvanex.armpclient.update;

import com.sun.jna.Platform;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.os.OSUtils;
import it.ralvanex.armpclient.protobuf.MachineIDProto;
import it.ralvanex.armpclient.update.bean.Classifier;
import it.ralvanex.armpclient.update.bean.EndUpdateRequest;
import it.ralvanex.armpclient.update.bean.GetManifestUrlRequest;
import it.ralvanex.armpclient.update.bean.GetManifestUrlResponse;
import it.ralvanex.armpclient.update.bean.GetUpdateRequest;
import it.ralvanex.armpclient.update.bean.GetUpdateResponse;
import it.ralvanex.armpclient.update.bean.Module;
import it.ralvanex.armpclient.update.bean.StartUpdateRequest;
import it.ralvanex.armpclient.update.bean.StartUpdateResponse;
import it.ralvanex.armpclient.update.bean.UpdateType;
import it.ralvanex.armpclient.update.bean.manifest.ArtifactType;
import it.ralvanex.armpclient.update.bean.manifest.ProductManifest;
import it.ralvanex.armpclient.update.bean.manifest.ProductModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The manifest lists and the downloaded package list are only ever appended to, so an instance
 * carries the state of a single update run.
 */
public class Updater {

    private static final Logger logger = LoggerFactory.getLogger(Updater.class);
    /**
     * Only its identifier is used, as the machine id of the get-update request.
     */
    private final MachineIDProto.MachineID machineId;
    private final UpdateTransaction updateTransaction;
    private final DownloadUpdateGate downloadUpdateGate;
    private final ApplyUpdateGate applyUpdateGate;
    private final String applicationFolder;
    /**
     * Either a fresh temporary directory with prefix apkg_up or the folder recorded in update.tmp
     * by an earlier run; it is not final because isAlreadyDownloaded assigns it during
     * construction.
     */
    private Path updateTmpFolder;
    /**
     * Dependencies flagged optional; categorizeManifests adds them for verification only when a
     * matching manifest is installed locally.
     */
    private final List<ProductManifest> remoteOptionalManifests = new ArrayList<>();
    /**
     * The root manifest plus every non-optional dependency; all of these are always passed on for
     * verification.
     */
    private final List<ProductManifest> remoteMandatoryManifests = new ArrayList<>();
    /**
     * The dependency whose artifact type is UPDATER_TOOL; if none is found it stays null and
     * downloadExecutable fails.
     */
    private ProductManifest updateToolManifest = null;
    /**
     * Packages that passed their hash check, including leftovers registered by deleteOldManifests;
     * they are handed to the updater tool after -apkgs.
     */
    private final List<File> downloadedApkgs = new ArrayList<>();
    /**
     * True when update.tmp pointed at an existing folder; in that case the session handshake, the
     * download gate and the marker write are all skipped.
     */
    private boolean alreadyDownloaded = false;
    private final String version;
    private final Classifier classifier;
    private final UpdateType updateType;
    /**
     * Created on the first refused session and shut down once a session is granted.
     */
    private ScheduledExecutorService service = null;
    /**
     * Assigned in isAlreadyDownloaded, which the constructor always calls, so it is non-null after
     * construction.
     */
    private File updateTmpFile = null;
    private ProgressIndicator totalProgressIndicator;
    private ProgressIndicator currentProgressIndicator;
    private EndUpdateNotifier endUpdateNotifier;
    /**
     * When non-null, local manifests are read from here instead of from the application folder.
     */
    private String registryFolder;

    public Updater(MachineIDProto.MachineID machineId, String applicationFolder, DownloadUpdateGate downloadUpdateGate,
            ApplyUpdateGate applyUpdateGate, String version, Classifier classifier, UpdateType updateType,
            NetworkConfig networkConfig, ProgressIndicator totalProgressIndicator,
            ProgressIndicator currentProgressIndicator, EndUpdateNotifier endUpdateNotifier, String registryFolder) throws IOException {
        this.machineId = machineId;
        this.updateTransaction = new UpdateTransaction(applicationFolder, networkConfig);
        this.downloadUpdateGate = downloadUpdateGate;
        this.applyUpdateGate = applyUpdateGate;
        this.applicationFolder = applicationFolder;
        this.version = version;
        this.classifier = classifier;
        this.updateType = updateType;
        this.totalProgressIndicator = totalProgressIndicator;
        this.currentProgressIndicator = currentProgressIndicator;
        this.endUpdateNotifier = endUpdateNotifier;
        this.registryFolder = registryFolder;
        // This call must come first because it also sets updateTmpFile, which createUpdateTmpFile
        // and prepareParametersArray use later; a new temp folder is created only when no reusable
        // one was found.
        if (!isAlreadyDownloaded()) {
            this.updateTmpFolder = Files.createTempDirectory("apkg_up");
        }
    }

    /**
     * Reads the update.tmp marker file; a path prefixed with "%done%" marks a finished
     * update whose temporary folder can be removed.
     */
    private boolean isAlreadyDownloaded() {
        // The marker lives directly in the application folder, and its path is also passed to the
        // updater tool as -tmpFile.
        updateTmpFile = new File(applicationFolder + File.separator + "update.tmp");
        if (!updateTmpFile.exists()) {
            logger.info("File temporaneo non creato");
            return false;
        }
        try {
            byte[] folderPath = Files.readAllBytes(updateTmpFile.toPath());
            String tmpFolderPath = new String(folderPath, StandardCharsets.UTF_8);
            // createUpdateTmpFile writes the path with println, which appends a line separator;
            // for example "/tmp/apkg_up1\n" is read back as "/tmp/apkg_up1".
            tmpFolderPath = tmpFolderPath.replace("\n", "").replace("\r", "");
            if (tmpFolderPath.isEmpty()) {
                UpdaterUtils.deleteFile(updateTmpFile.toPath());
                logger.info("Path cartella temporanea vuoto, cancello l'intero percorso: " + tmpFolderPath);
                return false;
            } else if (tmpFolderPath.startsWith("%done%")) {
                // substring(6) drops the six-character "%done%" prefix, leaving the path of the
                // finished run's folder, which is deleted along with the marker.
                String oldPathTmp = tmpFolderPath.substring(6);
                File oldTemp = new File(oldPathTmp);
                if (oldTemp.exists()) {
                    deleteDirectory(oldTemp);
                    logger.info("Cartella temporanea old cancellata");
                }
                Files.delete(updateTmpFile.toPath());
                logger.info("Path cartella temporanea errato: " + tmpFolderPath);
                return false;
            }

            // A recorded folder that no longer exists makes the marker stale; it is removed, and
            // the constructor then creates a fresh temp folder.
            File tmpFolder = new File(tmpFolderPath);
            if (!tmpFolder.exists()) {
                UpdaterUtils.deleteFile(updateTmpFile.toPath());
                return false;
            }
            updateTmpFolder = tmpFolder.toPath();
            alreadyDownloaded = true;
            logger.info("File già scaricato");
            return true;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Empties subdirectories before deleting them so each delete can succeed; individual delete
     * results are ignored, and a null listing returns without deleting anything.
     */
    private void deleteDirectory(File dirPath) {
        File[] files = dirPath.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDirectory(file);
            }
            file.delete();
        }
        dirPath.delete();
    }

    /**
     * Returns at once; the outcome is reported only through endUpdateNotifier and the progress
     * indicator.
     */
    public void start() {
        new Thread(this::startUpdate).start();
    }

    private void startUpdate() {
        try {
            // When reusing a folder, everything except .apkg files is cleared before the server is
            // asked again, so the manifests are fetched fresh.
            if (alreadyDownloaded) {
                deleteOldManifests();
            }

            setTotalProgressState("Check for updates", 5);

            GetUpdateRequest getUpdateRequest = buildGetUpdateRequest();
            GetUpdateResponse updateResponse = updateTransaction.getUpdate(getUpdateRequest);

            if (!updateResponse.isUpdateFound()) {
                setTotalProgressState("No update found", 100);
                logger.info("No update found");
                notifyEndState(false);
                return;
            }

            setTotalProgressState("Update found", 10);
            logger.info("Update found");

            update(updateResponse);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            notifyEndState(false);
        }
    }

    private GetUpdateRequest buildGetUpdateRequest() {
        GetUpdateRequest getUpdateRequest = new GetUpdateRequest();
        getUpdateRequest.setUpdateType(updateType.getValue());
        getUpdateRequest.setClassifier(classifier.getValue());
        // Indices 0 to 2 are parsed as integers and index 3 is sent as text; a non-numeric part
        // throws NumberFormatException, which startUpdate reports as failure.
        String[] versionSplit = UpdaterUtils.splitVersion(version);
        getUpdateRequest.setMajorVersion(Integer.parseInt(versionSplit[0]));
        getUpdateRequest.setMinorVersion(Integer.parseInt(versionSplit[1]));
        getUpdateRequest.setBugfixVersion(Integer.parseInt(versionSplit[2]));
        getUpdateRequest.setVersionType(versionSplit[3]);
        getUpdateRequest.setMachineId(machineId.getIdentifier());
        return getUpdateRequest;
    }

    private void deleteOldManifests() {
        // Files.walk also yields the root folder and any subfolders, and these go to deleteFile
        // like any other non-.apkg path; .apkg files are registered instead so isApkgDownloaded
        // can reuse them after a hash check.
        try (Stream<Path> tmpPaths = Files.walk(updateTmpFolder)) {
            tmpPaths.forEach(filePath -> {
                if (filePath.toString().endsWith(".apkg")) {
                    downloadedApkgs.add(filePath.toFile());
                } else {
                    UpdaterUtils.deleteFile(filePath);
                }
            });
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    private void update(GetUpdateResponse updateResponse) throws ArubaLicensingException {
        // Local manifest names are collected before any download, from the same folder that
        // getUpdatedModules later compares against.
        String manifestsFolder = (registryFolder == null) ? applicationFolder : registryFolder;
        List<String> localManifestsName = ManifestComparator.getLocalManifestsName(manifestsFolder);

        setTotalProgressState("Downlaod update metadata", 15);
        logger.info("Downlaod update metadata");
        downloadManifests(updateResponse.getManifestUrl());
        setTotalProgressState("Metadata downloaded", 20);
        logger.info("Metadata downloaded");

        List<String> toRemove = new ArrayList<>();
        // Starts with every mandatory manifest; categorizeManifests appends the optional ones that
        // are installed locally.
        List<ProductManifest> toVerify = new ArrayList<>(remoteMandatoryManifests);

        setTotalProgressState("Analize update", 25);
        logger.info("Analize update");
        categorizeManifests(localManifestsName, toRemove, toVerify);

        // Only the manifests returned here are reported to the server and downloaded.
        List<ProductManifest> updatedModules = ManifestComparator.getUpdatedModules(toVerify, manifestsFolder);
        // The update proceeds if any module changed or any local manifest has no remote
        // counterpart and must be removed.
        if (updatedModules.isEmpty() && toRemove.isEmpty()) {
            setTotalProgressState("No updated module found", 100);
            logger.info("No updated modules found");
            notifyEndState(false);
            return;
        }

        tryUpdate(updatedModules, toRemove);
    }

    /**
     * Called from update and again by each scheduled retry with the same lists, so it restarts
     * from the session check.
     */
    private void tryUpdate(List<ProductManifest> updatedModules, List<String> toRemove) throws ArubaLicensingException {
        StartUpdateResponse startUpdateResponse = null;
        // On a reused folder, startUpdateResponse stays null; the finally block below checks the
        // same flag, so it never dereferences it.
        if (!alreadyDownloaded) {
            setTotalProgressState("Check session availability", 30);
            logger.info("Check session availability");
            StartUpdateRequest startUpdateRequest = buildStartUpdateRequest(updatedModules);
            startUpdateResponse = updateTransaction.startUpdate(startUpdateRequest);

            if (!startUpdateResponse.isCanUpdate()) {
                setTotalProgressState("Session not available. Try later", 0);
                logger.info("Session not available. Try later");
                // The retry is queued before failure is reported, so the notifier receives false
                // even though a later attempt is pending.
                rescheduleUpdate(updatedModules, toRemove);
                notifyEndState(false);
                return;
            } else {
                // A session was granted, so any pending scheduler is stopped and no further
                // retries run.
                shutdownService();
            }

            setTotalProgressState("Check download permission", 35);
            logger.info("Check download permission");
            if (downloadUpdateGate != null && !downloadUpdateGate.canDownload()) {
                setTotalProgressState("Update permits denied", 50);
                setTotalProgressState("Stop update", 100);
                logger.info("Update permits denied - Stop update");
                // The server session is closed when the download gate refuses, so it is not left
                // open.
                endUpdate(startUpdateResponse.getSessionId());
                notifyEndState(false);
                return;
            } else {
                // The marker is written only after the session and the permission are granted; it
                // records the temp folder for reuse by a later run.
                createUpdateTmpFile();
            }
        }

        setTotalProgressState("Download updated module", 40);
        try {
            downloadUpdate(updatedModules);
            setTotalProgressState("Download completed", 90);
            logger.info("Download completed");
        } finally {
            if (!alreadyDownloaded) {
                endUpdate(startUpdateResponse.getSessionId());
            }
        }

        setTotalProgressState("Check apply permission", 90);
        logger.info("Check apply permission");
        // When applying is refused, the packages and the marker stay in place, so the next
        // construction finds the folder and sets alreadyDownloaded.
        if (applyUpdateGate != null && !applyUpdateGate.canApply()) {
            notifyEndState(false);
        } else {
            setTotalProgressState("Download updater", 95);
            logger.info("Download updater");
            // The updater tool is downloaded and hash-checked on every run, including runs that
            // reuse a folder.
            File apkgTool = downloadApkgTool();
            if (apkgTool == null || !apkgTool.exists()) {
                logger.error("Unable to download ApkgTool");
                throw new ArubaLicensingException("Unable to download ApkgTool");
            }

            setTotalProgressState("Launch updater", 100);
            try {
                String[] parameters = prepareParametersArray(toRemove);
                logger.info("Launch updater: " + apkgTool.getAbsolutePath());
                StringBuilder paramsBuilder = new StringBuilder();
                for (String param : parameters) {
                    paramsBuilder.append(param).append(" ");
                }
                logger.info("With parameters: " + paramsBuilder);
                // Only a true result from OSUtils.launch counts as success; false or any throwable
                // falls through to a failure notification.
                if (OSUtils.launch(apkgTool.getCanonicalPath(), parameters)) {
                    notifyEndState(true);
                    return;
                }
            } catch (Throwable t) {
                logger.error(t.getMessage(), t);
            }
            notifyEndState(false);
        }
    }

    /**
     * Closes the server session identified by the id that startUpdate returned.
     */
    private void endUpdate(String sessionId) throws ArubaLicensingException {
        EndUpdateRequest endUpdateRequest = new EndUpdateRequest();
        endUpdateRequest.setSessionId(sessionId);
        updateTransaction.endUpdate(endUpdateRequest);
    }

    private void shutdownService() {
        if (service != null) {
            service.shutdownNow();
        }
    }

    /**
     * Files.createFile throws an IOException if update.tmp already exists; that and any write
     * error are only logged, and the update continues.
     */
    private void createUpdateTmpFile() {
        try {
            Files.createFile(updateTmpFile.toPath());
            try (PrintWriter out = new PrintWriter(updateTmpFile)) {
                out.println(updateTmpFolder.toString());
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Builds separate arguments, for example -install <app> -apkgs <a.apkg> <b.apkg> -remove
     * <name> -pid 1234 -tmpFile <marker>; the -apkgs and -remove groups are left out when their
     * lists are empty.
     */
    private String[] prepareParametersArray(List<String> toRemove) throws IOException {
        List<String> params = new ArrayList<>();
        params.add("-install");
        params.add(getEscapedCanonicalPath(applicationFolder));

        if (!downloadedApkgs.isEmpty()) {
            params.add("-apkgs");
            for (File apkgPath : downloadedApkgs) {
                params.add(getEscapedCanonicalPath(apkgPath));
            }
        }

        if (!toRemove.isEmpty()) {
            params.add("-remove");
            for (String manifestName : toRemove) {
                params.add(manifestName);
            }
        }

        params.add("-pid");
        params.add(OSUtils.getCurrentProcessPid() + "");
        params.add("-tmpFile");
        params.add(getEscapedCanonicalPath(updateTmpFile));
        return params.toArray(new String[]{});
    }

    private String getEscapedCanonicalPath(String path) throws IOException {
        return getEscapedCanonicalPath(new File(path));
    }

    /**
     * Canonicalises the path, turns backslashes into slashes and quotes it on Windows only; for
     * example C:\App becomes "C:/App" with the quotes included.
     */
    private String getEscapedCanonicalPath(File file) throws IOException {
        String canonical = file.getCanonicalPath();
        canonical = canonical.replace("\\", "/");
        if (Platform.isWindows()) {
            return "\"" + canonical + "\"";
        }
        return canonical;
    }

    /**
     * Produces the same argument layout as one space-separated string, but with absolute rather
     * than canonical paths, which are quoted on every platform.
     */
    private String prepareParameters(List<String> toRemove) {
        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("-install").append(" \"").append(applicationFolder).append("\"");

        if (!downloadedApkgs.isEmpty()) {
            paramsBuilder.append(" -apkgs");
            for (File apkgPath : downloadedApkgs) {
                paramsBuilder.append(" \"").append(apkgPath.getAbsolutePath()).append("\"");
            }
        }

        if (!toRemove.isEmpty()) {
            paramsBuilder.append(" -remove");
            for (String manifestName : toRemove) {
                paramsBuilder.append(" ").append(manifestName);
            }
        }
        paramsBuilder
                .append(" -pid")
                .append(" ").append(OSUtils.getCurrentProcessPid())
                .append(" -tmpFile")
                .append(" \"").append(updateTmpFile.getAbsolutePath()).append("\"");

        return paramsBuilder.toString();
    }

    /**
     * Sends one Module per updated manifest, with its parsed version parts and classifier, so the
     * server can decide whether to grant a session.
     */
    private StartUpdateRequest buildStartUpdateRequest(List<ProductManifest> updatedModules) {
        StartUpdateRequest startUpdateRequest = new StartUpdateRequest();

        List<Module> modules = new ArrayList<>();
        for (ProductManifest productManifest : updatedModules) {
            Module module = new Module();
            module.setName(productManifest.getName());

            String[] versionSplit = UpdaterUtils.splitVersion(productManifest.getVersion());
            module.setMajor(Integer.parseInt(versionSplit[0]));
            module.setMinor(Integer.parseInt(versionSplit[1]));
            module.setBugfix(Integer.parseInt(versionSplit[2]));
            module.setVersionType(versionSplit[3]);
            module.setClassifier(productManifest.getClassifier());

            modules.add(module);
        }

        startUpdateRequest.setProductModuleList(modules);
        return startUpdateRequest;
    }

    /**
     * Each refused attempt schedules one more run a minute later on the same single thread, so
     * retries repeat every minute until a session is granted or an exception ends them.
     */
    private void rescheduleUpdate(List<ProductManifest> updatedModules, List<String> toRemove) {
        if (service == null) {
            service = Executors.newSingleThreadScheduledExecutor();
        }

        service.schedule(() -> {
            try {
                tryUpdate(updatedModules, toRemove);
            } catch (ArubaLicensingException ex) {
                logger.error(ex.getMessage(), ex);
                notifyEndState(false);
            }
        }, 1, TimeUnit.MINUTES);
    }

    /**
     * Sorts each local manifest name: names starting with "._" are skipped, a match with an
     * optional remote manifest queues it for verification, and a name matching no remote manifest
     * is queued for removal.
     */
    private void categorizeManifests(List<String> localManifestsName, List<String> toRemove, List<ProductManifest> toVerify) {
        for (String localManifestName : localManifestsName) {
            if (localManifestName.startsWith("._")) {
                continue;
            }

            boolean found = false;
            for (ProductManifest manifest : remoteOptionalManifests) {
                // Matching is by prefix: a local name such as "core-win-1.2.0" matches a remote
                // manifest named "core" with classifier "win", whatever its version.
                if (localManifestName.startsWith(manifest.getName() + "-" + manifest.getClassifier())) {
                    toVerify.add(manifest);
                    found = true;
                    break;
                }
            }
            for (ProductManifest manifest : remoteMandatoryManifests) {
                if (localManifestName.startsWith(manifest.getName() + "-" + manifest.getClassifier())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                toRemove.add(localManifestName);
            }
        }
    }

    private void downloadManifests(String manifestUrl) throws ArubaLicensingException {
        // The local file name is the URL text from the last "/" onward, slash included.
        File manifestFile = updateTransaction.downloadManifest(manifestUrl, manifestUrl.substring(manifestUrl.lastIndexOf("/")), updateTmpFolder, currentProgressIndicator);
        // The detached signature is expected at the manifest path with ".p7m" appended; an
        // unreadable or missing file makes isSignatureInvalid return true.
        File signedFile = new File(manifestFile + ".p7m");

        if (isSignatureInvalid(signedFile, manifestFile)) {
            logger.error("manifest signature invalid");
            throw new ArubaLicensingException("manifest signature invalid");
        }

        try {
            ProductManifest manifest = updateTransaction.readManifestFile(manifestFile);
            // Each package URL is derived from the directory of its manifest URL (see
            // calculateApkgUrl).
            manifest.setApkgUrl(calculateApkgUrl(manifest, manifestUrl));
            remoteMandatoryManifests.add(manifest);

            downloadDependenciesManifest(manifest);
        } catch (IOException ex) {
            throw new ArubaLicensingException(ex.getMessage(), ex);
        }
    }

    /**
     * Walks the dependency tree depth-first: for each dependency it asks the server for the
     * manifest URL, downloads and verifies the manifest, classifies it, then recurses into that
     * manifest's own dependencies.
     */
    private void downloadDependenciesManifest(ProductManifest manifest) throws ArubaLicensingException, IOException {
        for (ProductModule dependency : manifest.getDependencies()) {
            GetManifestUrlRequest getManifestUrlRequest = buildGetManifestUrlRequest(dependency);
            GetManifestUrlResponse getManifestUrlResponse = updateTransaction.getManifestUrl(getManifestUrlRequest);
            // Saved as name-classifier-version plus the manifest suffix, next to the root manifest
            // in the temp folder.
            File dependencyManifestFile = updateTransaction.downloadManifest(getManifestUrlResponse.getManifestUrl(),
                    dependency.getName() + "-" + dependency.getClassifier() + "-" + dependency.getVersion() + ManifestComparator.MANIFEST_SUFFIX, updateTmpFolder, currentProgressIndicator);
            File signedDependencyFile = new File(dependencyManifestFile + ".p7m");

            if (isSignatureInvalid(signedDependencyFile, dependencyManifestFile)) {
                logger.error("manifest signature invalid");
                throw new ArubaLicensingException("manifest signature invalid");
            }

            ProductManifest dependencyManifest = updateTransaction.readManifestFile(dependencyManifestFile);
            dependencyManifest.setApkgUrl(calculateApkgUrl(dependencyManifest, getManifestUrlResponse.getManifestUrl()));

            // The tool check comes first, so a dependency of the tool type is taken as the tool
            // even when it is flagged optional; if several exist, the last one found is kept.
            if (ArtifactType.UPDATER_TOOL.equals(dependencyManifest.getArtifactType())) {
                updateToolManifest = dependencyManifest;
            } else if (dependency.isOptional()) {
                remoteOptionalManifests.add(dependencyManifest);
            } else {
                remoteMandatoryManifests.add(dependencyManifest);
            }

            if (dependencyManifest.getDependencies() != null && !dependencyManifest.getDependencies().isEmpty()) {
                downloadDependenciesManifest(dependencyManifest);
            }
        }
    }

    private GetManifestUrlRequest buildGetManifestUrlRequest(ProductModule dependency) {
        GetManifestUrlRequest getManifestUrlRequest = new GetManifestUrlRequest();
        getManifestUrlRequest.setProductName(dependency.getName());

        String[] versionSplit = UpdaterUtils.splitVersion(dependency.getVersion());
        getManifestUrlRequest.setMajor(Integer.parseInt(versionSplit[0]));
        getManifestUrlRequest.setMinor(Integer.parseInt(versionSplit[1]));
        getManifestUrlRequest.setBugfix(Integer.parseInt(versionSplit[2]));
        getManifestUrlRequest.setVersionType(versionSplit[3]);

        getManifestUrlRequest.setClassifier(dependency.getClassifier());

        return getManifestUrlRequest;
    }

    /**
     * Keeps the manifest URL up to and including its last "/" and appends the package name; for
     * example "dir/sub/app.xml" with core, win and 1.2.3 gives "dir/sub/core-win-1.2.3.apkg".
     */
    private String calculateApkgUrl(ProductManifest manifest, String manifestUrl) {
        return manifestUrl.substring(0, manifestUrl.lastIndexOf("/") + 1)
                + manifest.getName() + "-" + manifest.getClassifier() + "-" + manifest.getVersion() + ".apkg";
    }

    private void downloadUpdate(List<ProductManifest> updatedModules) throws ArubaLicensingException {
        // Spreads 50 points of progress over the modules: with 3 modules the step is floor(50/3) =
        // 16, so progress goes 40, 56, 72, 88 before the caller sets 90. With no modules the loop
        // does not run.
        double step = Math.floor(50.0 / updatedModules.size());
        double currentValue = 40;
        for (ProductManifest manifest : updatedModules) {
            String apkgUrl = manifest.getApkgUrl();
            File apkgFile = new File(updateTmpFolder.toFile() + File.separator + manifest.getName() + "-" + manifest.getClassifier() + "-" + manifest.getVersion() + ".apkg");
            // A package registered from an earlier run is downloaded again only if its hash no
            // longer matches.
            if (!isApkgDownloaded(apkgFile, manifest)) {
                updateTransaction.downloadFile(apkgUrl, apkgFile, currentProgressIndicator);
                // The manifest hash is Base64-decoded and compared with the file's SHA-256; a null
                // digest from a read error also fails the check and aborts the download.
                if (!Arrays.equals(Base64.decode(manifest.getApkgHash()), calculateFileDigest(apkgFile))) {
                    throw new ArubaLicensingException("Apkg hash invalid");
                }
                // The contains check prevents a duplicate entry when a previously registered file
                // is downloaded again.
                if (!downloadedApkgs.contains(apkgFile)) {
                    downloadedApkgs.add(apkgFile);
                }
            }
            currentValue += step;
            setTotalProgressState("Download updated module", currentValue);
            logger.info("Download updated module");
        }
    }

    /**
     * Returns true only for a registered file whose hash matches; a mismatched file is deleted,
     * with a second attempt if the first reports failure, but it stays registered and is
     * downloaded again.
     */
    private boolean isApkgDownloaded(File apkgFile, ProductManifest manifest) {
        if (!downloadedApkgs.contains(apkgFile)) {
            return false;
        }
        byte[] digest = calculateFileDigest(apkgFile);
        if (digest == null) {
            return false;
        }
        if (Arrays.equals(Base64.decode(manifest.getApkgHash()), digest)) {
            return true;
        }
        if (!UpdaterUtils.deleteFile(apkgFile.toPath())) {
            UpdaterUtils.deleteFile(apkgFile.toPath());
        }
        return false;
    }

    /**
     * Streams the file through SHA-256 in 8 KB chunks; any failure returns null, which compares
     * unequal to the decoded hash, so callers treat it as a mismatch.
     */
    private byte[] calculateFileDigest(File filePath) {
        try (FileInputStream fis = new FileInputStream(filePath)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int readed;
            while ((readed = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, readed);
            }
            return digest.digest();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    private File downloadApkgTool() throws ArubaLicensingException {
        File apkgFile = downloadExecutable(updateToolManifest);
        return extractExecutable(apkgFile);
    }

    /**
     * A missing tool manifest or a hash mismatch aborts the run with an exception before anything
     * is extracted.
     */
    private File downloadExecutable(ProductManifest manifest) throws ArubaLicensingException {
        if (manifest == null) {
            logger.error("UpdaterTool manifest not found");
            throw new ArubaLicensingException("UpdaterTool manifest not found");
        }

        String apkgUrl = manifest.getApkgUrl();
        File apkgFile = new File(updateTmpFolder.toFile() + File.separator + manifest.getName() + "-" + manifest.getClassifier() + "-" + manifest.getVersion() + ".apkg");
        updateTransaction.downloadFile(apkgUrl, apkgFile, currentProgressIndicator);
        byte[] calculatedDigest = calculateFileDigest(apkgFile);

        if (Arrays.equals(Base64.decode(manifest.getApkgHash()), calculatedDigest)) {
            return apkgFile;
        } else {
            throw new ArubaLicensingException("ApkgTool hash invalid");
        }
    }

    /**
     * Only the first zip entry is extracted, into the temp folder under its entry name; any
     * further entries are ignored.
     */
    private File extractExecutable(File apkgFile) throws ArubaLicensingException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(apkgFile))) {
            ZipEntry entry = zis.getNextEntry();
            if (entry == null) {
                throw new ArubaLicensingException("ApkgTool zip is empty");
            }

            if (entry.isDirectory()) {
                throw new ArubaLicensingException("ApkgTool zip must contain only the executable");
            }

            File executable = new File(updateTmpFolder + File.separator + entry.getName());

            try (FileOutputStream fos = new FileOutputStream(executable)) {
                byte[] buffer = new byte[8192];
                int readed;
                while ((readed = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, readed);
                }
            }
            zis.closeEntry();
            return executable;
        } catch (IOException ex) {
            throw new ArubaLicensingException("Unable to extract ApkgTool", ex);
        }
    }

    /**
     * Verifies the detached CMS signature; returns true when it has no signer, a signer fails
     * verification or the signature cannot be processed.
     */
    private boolean isSignatureInvalid(File signatureFile, File signedFile) {
        try (FileInputStream fis = new FileInputStream(signatureFile);
                ASN1InputStream asn1InputStream = new ASN1InputStream(fis)) {
            CMSProcessable signedCMSData = new CMSProcessableFile(signedFile);
            // The manifest file is the detached content and the .p7m file is parsed as the CMS
            // ContentInfo that carries the signers and certificates.
            CMSSignedData cmsSignedData = new CMSSignedData(signedCMSData, ContentInfo.getInstance(asn1InputStream.readObject()));
            Store<X509CertificateHolder> certs = cmsSignedData.getCertificates();
            Collection<SignerInformation> signers = cmsSignedData.getSignerInfos().getSigners();
            if (signers.isEmpty()) {
                return true;
            }
            for (SignerInformation signer : signers) {
                // Uses the first certificate in the signature that matches the signer's id; with
                // no match, next() throws, and the catch block reports the signature as invalid.
                Collection<X509CertificateHolder> certCollection = certs.getMatches(signer.getSID());
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certCollection.iterator().next()))) {
                    return true;
                }
            }
        } catch (Exception ex) {
            // Any parsing or verification error counts as an invalid signature, so the caller
            // aborts the update.
            logger.error(ex.getMessage(), ex);
            return true;
        }
        return false;
    }

    /**
     * The state and value are only set when an indicator was supplied; the progress value is a
     * percentage from 0 to 100.
     */
    private void setTotalProgressState(String state, double progress) {
        if (totalProgressIndicator != null) {
            totalProgressIndicator.setState(state);
            logger.info("Setting state: " + state);
            totalProgressIndicator.setValue(progress);
        }
    }

    /**
     * True is sent only after the updater tool has been launched successfully; every other ending
     * sends false.
     */
    private void notifyEndState(boolean state) {
        if (endUpdateNotifier != null) {
            endUpdateNotifier.notify(state);
        }
    }
}
