/*
 * Manages a product's machine-bound license by checking a signing certificate, a voucher, and a
 * signed MachineID file stored in a working directory. The working directory holds the shared
 * state: activation.vou, MachineID.bin and MachineID.bin.sign, plus a Security folder for the p12
 * certificate in graphometric mode. The constructor's steps must run in order: the certificate
 * bytes feed checksign, and the MachineID read after checksign feeds challenge, p12 extraction,
 * the expiry check and ping. When pingOnStart is set, the constructor also prepares an Updater and
 * pings the licensing server, either inline or on a background thread. After construction, the
 * public methods pass policy, duty, info and payload requests to the same LicensingTransaction,
 * adding the machine identifier where the call needs it.
 */
package it.ralvanex.armpclient;

import config.LicensingDefines;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.ralvanex.armpclient.commons.LicensingCommons;
import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.licensing.LicensingTransaction;
import it.ralvanex.armpclient.licensing.bean.PingResponse;
import it.ralvanex.armpclient.os.FingerPrint;
import it.ralvanex.armpclient.protobuf.MachineIDProto;
import it.ralvanex.armpclient.update.ApplyUpdateGate;
import it.ralvanex.armpclient.update.DownloadUpdateGate;
import it.ralvanex.armpclient.update.EndUpdateNotifier;
import it.ralvanex.armpclient.update.ProgressIndicator;
import it.ralvanex.armpclient.update.Updater;
import it.ralvanex.armpclient.update.UpdaterUtils;
import it.ralvanex.armpclient.update.bean.Classifier;
import it.ralvanex.armpclient.update.bean.UpdateType;
import it.ralvanex.armpclient.utils.LicensingUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ARMPClient {

    private static final Logger logger = LoggerFactory.getLogger(ARMPClient.class);

    /**
     * Working directory plus "MachineID.bin"; the server signature lives beside it with ".sign"
     * appended, so "lic" gives "lic/MachineID.bin" and "lic/MachineID.bin.sign".
     */
    private final String machineFilePath;
    private final String workingDir;
    private final String productName;
    private final String p12Name;
    private final String x509Name;

    /**
     * Parsed from machineFilePath only after checksign has passed, so every later use reads data
     * whose signature was verified.
     */
    private final MachineIDProto.MachineID machineId;
    private final LicensingTransaction serverTransaction;

    private final boolean isGraphometricSoftware;
    private final boolean checkRevocation;
    private final boolean strictRevocationCheck;
    private final boolean checkValidity;

    /**
     * Stays null unless the constructor receives a voucher; sign() passes this value to the
     * server, so a null voucher means the existing activation.vou must already be present.
     */
    private String voucher = null;
    /**
     * Set by generate(): the host name in graphometric mode, otherwise an empty string; it is sent
     * along with the signing request.
     */
    private String extraInfo;
    /**
     * Built lazily on the first generate() call and reused when auto-renewal calls generate()
     * again; challenge() always takes a fresh reading instead.
     */
    private FingerPrint fingerPrint;
    /**
     * Certificate bytes kept in memory so the same certificate serves both the validity check and
     * the signature verification in checksign.
     */
    private byte[] certBytes;
    /**
     * Filled only by extractP12Cert, which runs only in graphometric mode.
     */
    private byte[] p12CertByte;

    private Updater updater;
    /**
     * True only when pingOnStart is set, a version was supplied and the working directory is
     * writable.
     */
    private boolean canUpdate;
    private ProgressIndicator totalProgressIndicator;
    private EndUpdateNotifier endUpdateNotifier;

    /**
     * Each step below can throw the licensing exception, which aborts construction, so a
     * constructed instance has passed the certificate, voucher, signature, hardware and expiry
     * checks.
     */
    ARMPClient(
            String workingDir, String product, String voucher, boolean isGraphometricSoftware, boolean pingOnStart,
            boolean checkLicenseOnPing,
            String serverCrtPath, boolean checkRevocation, boolean strictRevocationCheck, boolean checkValidity,
            DownloadUpdateGate downloadUpdateGate, ApplyUpdateGate applyUpdateGate,
            String version, Classifier classifier, UpdateType updateType,
            NetworkConfig networkConfig,
            ProgressIndicator totalProgressIndicator, ProgressIndicator currentProgressIndicator,
            EndUpdateNotifier endUpdateNotifier, String registryFolder
    ) throws ArubaLicensingException {

        logger.info("Inizializzazione Licensing ARMP...");

        this.workingDir = workingDir;
        this.productName = product;
        if (voucher != null) {
            this.voucher = voucher;
        }
        this.isGraphometricSoftware = isGraphometricSoftware;
        this.checkRevocation = checkRevocation;
        this.strictRevocationCheck = strictRevocationCheck;
        this.checkValidity = checkValidity;
        this.p12Name = "MachineCertificate.p12";
        this.x509Name = "cert.crt";
        this.machineFilePath = workingDir + File.separatorChar + "MachineID" + ".bin";
        this.totalProgressIndicator = totalProgressIndicator;
        this.endUpdateNotifier = endUpdateNotifier;

        // Both indicators are reset to a 0..100 range at value 0 before any work starts, so update
        // progress always begins from zero.
        if (totalProgressIndicator != null) {
            totalProgressIndicator.setMaximum(100);
            totalProgressIndicator.setMinimum(0);
            totalProgressIndicator.setValue(0);
        }

        if (currentProgressIndicator != null) {
            currentProgressIndicator.setMaximum(100);
            currentProgressIndicator.setMinimum(0);
            currentProgressIndicator.setValue(0);
        }

        logInfo(pingOnStart);

        // Must exist before generate(), because sign() sends the signing request through this
        // transaction.
        this.serverTransaction = new LicensingTransaction(this.workingDir, networkConfig);
        // Creates Security and Security/EncryptChain before any p12 file is written there.
        if (this.isGraphometricSoftware) {
            initSubFolder();
        }

        verifyMachineIdCertificate(serverCrtPath);

        verifyVoucher();

        logger.debug("Check MachineID");
        // A missing signature file is the trigger for generation, even when MachineID.bin exists;
        // generate() overwrites the bin and requests a new signature.
        Path p = Paths.get(machineFilePath + ".sign");
        if (Files.notExists(p, LinkOption.NOFOLLOW_LINKS)) {
            logger.info("MachineID not found. Proceed to generation");
            generate();
        }

        // Runs on every start, so a MachineID.bin edited after signing fails here before it is
        // parsed.
        this.checksign();

        this.machineId = readMachinIDFile(machineFilePath);
        // Challange tra licenza offline e MachineID generato
        this.challenge();

        logger.debug("Check Expiration");

        // Extraction must come before isExpired, because validateP12Cert reads the written p12
        // file from the Security folder.
        if (isGraphometricSoftware) {
            logger.debug("Extract p12 certificate");
            this.extractP12Cert(workingDir + File.separator + "Security" + File.separator + p12Name);
            logger.debug("P12 Certificate extracted");
        }

        this.isExpired();
        if (pingOnStart) {
            logger.debug("Version: " + version);
            // Updates are attempted only when a version is known and the working directory can be
            // written, since the Updater works in that directory.
            this.canUpdate = version != null && UpdaterUtils.canWrite(new File(workingDir));

            if (canUpdate) {
                try {
                    this.updater = new Updater(machineId, workingDir, downloadUpdateGate, applyUpdateGate, version,
                            classifier, updateType, networkConfig, totalProgressIndicator, currentProgressIndicator,
                            endUpdateNotifier, registryFolder);
                } catch (IOException e) {
                    // If the Updater cannot be built, the listener is told that the update failed,
                    // on its own thread, and startup continues.
                    logger.error(e.getMessage(), e);
                    if (endUpdateNotifier != null) {
                        new Thread(() -> endUpdateNotifier.notify(false)).start();
                    }
                }
            } else {
                // Without the update prerequisites, the caller still gets a completion signal: the
                // progress bar reaches 100 and a failure is reported.
                endOfUpdateNotification();
            }

            logger.info("Ping server di Licensing");
            // With checkLicenseOnPing false, the ping and the update run on a background thread,
            // and the constructor returns at once; ping failures then reach only the log and the
            // end-of-update notifier.
            if (!checkLicenseOnPing) {
                startPingThread();
                logger.info("Inizializzazione Licensing ARMP...COMPLETATO CON SUCCESSO");
                return;
            }
            // Here ping failures propagate out of the constructor, and the update starts only
            // after a successful activation-status ping.
            this.ping(true);

            if (canUpdate) {
                updater.start();
            }
        }

        logger.info("Inizializzazione Licensing ARMP...COMPLETATO CON SUCCESSO");
    }

    /**
     * Shared failure path for updates: it sets total progress to 100 with an error state, then
     * calls the notifier with false on a new thread so the caller's callback does not run on this
     * thread.
     */
    private void endOfUpdateNotification() {
        if (totalProgressIndicator != null) {
            totalProgressIndicator.setValue(100);
            totalProgressIndicator.setState("Impossibile eseguire l'aggiornamento");
        }

        if (endUpdateNotifier != null) {
            new Thread(() -> endUpdateNotifier.notify(false)).start();
        }
    }

    /**
     * The voucher is masked as "****" so the log shows only whether one was given; the method runs
     * before serverTransaction is created and only writes debug lines.
     */
    private void logInfo(boolean pingOnStart) {
        logger.debug("*******************************");
        logger.debug("Path licence: " + workingDir);
        logger.debug("Product name: " + productName);
        logger.debug("Voucher: " + (voucher != null ? "****" : null));
        logger.debug("Ping: " + pingOnStart);
        logger.debug("MachineID: " + machineFilePath);
        logger.debug("Sw Grafometria: " + isGraphometricSoftware);
        if (isGraphometricSoftware) {
            logger.debug("Certificate p12: " + p12Name);
        }
        logger.debug("Certificate x509: " + "EncryptChain" + File.separator + x509Name);
        logger.debug("Revocation Check " + checkRevocation);
        logger.debug("*******************************");
        logger.debug("Initialization ServerTransaction");
    }

    /**
     * Verifica il certificato per la firma del Machine Id
     *
     * @param serverCrtPath
     *
     * @throws ArubaLicensingException
     */
    private void verifyMachineIdCertificate(String serverCrtPath) throws ArubaLicensingException {
        // A non-empty path must point to an existing file, or construction fails with
        // FILE_NOT_EXIST; a null or empty path falls back to the certificate bundled on the
        // classpath.
        InputStream cert;
        if (serverCrtPath != null && !serverCrtPath.isEmpty()) {
            Path path = Paths.get(serverCrtPath);
            if (Files.exists(path)) {
                cert = LicensingUtils.fileResourceInputStream(serverCrtPath);
            } else {
                logger.error("Certificate not found");
                throw new ArubaLicensingException("Certificate file not found", "FILE_NOT_EXIST");
            }
        } else {
            cert = LicensingUtils.resourceInputStream("it/ralvanex/licensing/cert/licensing.cer");
        }
        certBytes = LicensingUtils.resourceFromStream(cert);
        logger.debug("Certificate check");
        // Revocation and validity checks are switched by the constructor flags, and
        // strictRevocationCheck is passed through to decide how strictly revocation is checked.
        LicensingUtils.checkX509CertsValidity(new ByteArrayInputStream(certBytes),
                checkRevocation,
                strictRevocationCheck,
                checkValidity);
    }

    /**
     * Verifica la presenza del file licenza o del suo aggiornamento all'interno
     * della directory di lavoro
     *
     * @throws ArubaLicensingException
     */
    private void verifyVoucher() throws ArubaLicensingException {
        logger.info("Voucher check");
        // A supplied voucher replaces the stored file when the file is missing or its content
        // differs, ignoring line breaks; without a supplied voucher, the file must already exist.
        if (voucher != null) {
            Path p = Paths.get(workingDir + File.separator + "activation.vou");
            boolean present = (Files.notExists(p) ? false
                    : checkVoucher(voucher, workingDir + File.separatorChar + "activation.vou") ? true : false);
            if (!present) {
                logger.info("Voucher changed: proceed to web check");
                LicensingUtils.storeVoucher(workingDir, voucher, "activation.vou");
            }
        } else {
            Path p = Paths.get(workingDir + File.separator + "activation.vou");
            if (Files.notExists(p)) {
                logger.error("Voucher file not found");
                throw new ArubaLicensingException("Voucher file not found", "FILE_NOT_EXIST");
            } else {
                logger.debug("Voucher licence found");
            }
        }
    }

    /**
     * The update starts only if the ping returns normally; a ping exception is logged and turned
     * into the failed-update notification.
     */
    private void startPingThread() {
        new Thread(() -> {
            try {
                this.ping(false);
                if (canUpdate) {
                    updater.start();
                }
            } catch (ArubaLicensingException ale) {
                logger.error(ale.getMessage(), ale);
                endOfUpdateNotification();
            }
        }).start();
    }

    /**
     * Sends the identifier from the signed MachineID; callers can call this any time after
     * construction.
     */
    public PingResponse ping(boolean checkLicenseActivationStatus) throws ArubaLicensingException {

        return serverTransaction.ping(machineId.getIdentifier(), checkLicenseActivationStatus);
    }

    public String getMachineUUID() throws ArubaLicensingException {
        return this.machineId.getIdentifier();
    }

    /**
     * Returns null outside graphometric mode, even if p12 bytes were never requested.
     */
    public byte[] getP12Cert() {
        if (this.isGraphometricSoftware) {
            return p12CertByte;
        } else {
            return null;
        }
    }

    /**
     * @param policyName
     *
     * @return policyValue
     *
     * @throws ArubaLicensingException
     */
    public String queryPolicy(String policyName) throws ArubaLicensingException {
        return serverTransaction.queryPolicy(this.machineId.getIdentifier(), policyName);
    }

    /**
     * @param policyName
     * @param addingValue
     *
     * @return nuovo valore della policy
     *
     * @throws ArubaLicensingException
     */
    public String updatePolicy(String policyName, long addingValue) throws ArubaLicensingException {
        return serverTransaction.updatePolicy(this.machineId.getIdentifier(), policyName, addingValue);
    }

    /**
     * @return risposta del server di licensing
     *
     * @throws ArubaLicensingException
     */
    public String getDuty() throws ArubaLicensingException {
        return serverTransaction.getDuty();
    }

    /**
     * @param info
     *
     * @return risposta del server di licensing
     *
     * @throws ArubaLicensingException
     */
    public String postInfo(String info) throws ArubaLicensingException {
        return serverTransaction.postInfo(info);
    }

    /**
     * @param payloadName
     *
     * @return array di byte contente il payload
     *
     * @throws ArubaLicensingException
     */
    public byte[] getPayLoad(String payloadName) throws ArubaLicensingException {
        return serverTransaction.getPayLoad(payloadName);
    }

    /**
     * @param payloadName
     * @param payload
     *
     * @return result del cc-server
     *
     * @throws ArubaLicensingException
     */
    public String postPayLoad(String payloadName, byte[] payload)
            throws ArubaLicensingException {
        return serverTransaction.postPayLoad(payloadName, payload);
    }

    /**
     * Genera il MachinID
     *
     * @throws ArubaLicensingException
     */
    private void generate() throws ArubaLicensingException {
        logger.info("Generazione MachineID");
        if (fingerPrint == null) {
            logger.debug("FingerPrint generation");
            fingerPrint = new FingerPrint();
            fingerPrint.initFingerPrint();
        }
        MachineIDProto.MachineID.Builder machineid = MachineIDProto.MachineID.newBuilder();
        // Placeholders such as "BIOSID" never match a fresh reading in challenge(), because a null
        // reading makes equals return false, so a placeholder field adds no points.
        machineid.setBios((fingerPrint.getBiosID() != null ? fingerPrint.getBiosID() : "BIOSID"));
        machineid.setDisk((fingerPrint.getDiskID() != null ? fingerPrint.getDiskID() : "DISKID"));
        machineid.setHostname((fingerPrint.getHostname() != null ? fingerPrint.getHostname() : "HOSTNAME"));
        machineid.setMac((fingerPrint.getMacID() != null ? fingerPrint.getMacID() : "MACID"));
        machineid.setBase((fingerPrint.getBaseID() != null ? fingerPrint.getBaseID() : "BASEID"));
        machineid.setVideo((fingerPrint.getVideoID() != null ? fingerPrint.getVideoID() : "VIDEOID"));
        machineid.setCpu((fingerPrint.getCpuID() != null ? fingerPrint.getCpuID() : "CPUID"));
        machineid.setProduct(productName);

        // Only graphometric mode stores the host name as dynamic data, and the same value goes to
        // the server as extraInfo.
        if (this.isGraphometricSoftware) {
            extraInfo = LicensingCommons.getHostName();
            machineid.setDynamicData(extraInfo);
        } else {
            extraInfo = "";
        }
        logger.debug("Saving machineID to file");
        MachineIDProto.MachineID mach = machineid.build();
        try (FileOutputStream out = new FileOutputStream(machineFilePath)) {
            mach.writeTo(out);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            // A write failure stops generation before sign(), so no signature request is sent for
            // a partial file.
            throw new ArubaLicensingException("FILE_WRITE_ERROR", ex);
        }
        logger.debug("MachineID saved");
        this.sign();
    }

    private void sign() throws ArubaLicensingException {
        logger.debug("Sending MachineID to Licensing Server");
        serverTransaction.sign(voucher, machineFilePath, machineFilePath + ".sign", extraInfo);
    }

    /**
     * Verifies MachineID.bin against MachineID.bin.sign with SHA1withRSA, using the public key of
     * the certificate loaded by verifyMachineIdCertificate.
     */
    private void checksign() throws ArubaLicensingException {
        logger.debug("Checking MachineID.sign");
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate x509;
            x509 = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(this.certBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(x509.getPublicKey());
            FileInputStream datafis = new FileInputStream(machineFilePath);
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(datafis)) {
                byte[] buffer = new byte[1024];
                int len = 0;
                // Feeds the file in chunks of up to 1024 bytes, so the file size does not matter;
                // only the len bytes actually read go into the signature.
                while ((len = bufferedInputStream.read(buffer)) != -1) {
                    sig.update(buffer, 0, len);
                }
            }
            byte[] bytes = getBytesFromFile(new File(machineFilePath + ".sign"));
            if (!sig.verify(bytes)) {
                throw new ArubaLicensingException("MachineID Sign Check failed", "CHECK_SIGN_ERROR");
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException(ex);
        }
    }

    /**
     * Reads the whole file into an array sized from File.length(); files over Integer.MAX_VALUE
     * bytes return null instead of an array.
     */
    private byte[] getBytesFromFile(File file) throws Exception {
        byte[] bytes;
        try (InputStream is = new FileInputStream(file)) {
            // Get the size of the file
            logger.debug("FileInputStream is " + file);
            long length = file.length();
            logger.debug("Length of " + file + " is " + length + "\n");
            if (length > Integer.MAX_VALUE) {
                logger.error("File is too large to process");
                return null;
            }
            // Create the byte array to hold the data
            bytes = new byte[(int) length];
            // Read in the bytes
            int offset = 0;
            int numRead = 0;

            // read may return fewer bytes than asked, so the loop keeps going until the array is
            // full or read returns -1 at end of stream.
            while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }

            // Ensure all the bytes have been read in
            if (offset < bytes.length) {
                throw new Exception("Could not completely read file "
                        + file.getName());
            }
        }
        // Close the input stream and return bytes
        return bytes;

    }

    /**
     * Recupero del MachineID
     *
     * @param machineBinPath
     *
     * @return
     *
     * @throws ArubaLicensingException
     */
    private MachineIDProto.MachineID readMachinIDFile(String machineBinPath) throws ArubaLicensingException {
        logger.debug("Retrieve MachineID");
        try {
            // The path is registered with FingerPrint before parsing; any read or parse error
            // becomes a licensing exception.
            FingerPrint.setMachineBinPath(machineBinPath);
            return MachineIDProto.MachineID.parseFrom(new FileInputStream(machineBinPath));
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException(ex);
        }
    }

    /**
     * Compares after removing every CR and LF from both sides, so "ABC\r\n" and a file holding
     * "ABC\n" count as equal; a read error throws instead of returning false.
     */
    private static boolean checkVoucher(String voucher, String voucherPath) throws ArubaLicensingException {
        try {
            byte[] vouByte = Files.readAllBytes(Paths.get(voucherPath));
            String vouStr = new String(vouByte, StandardCharsets.UTF_8);
            voucher = voucher.replace("\n", "").replace("\r", "");
            return voucher.equals(vouStr.replace("\n", "").replace("\r", ""));
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException(ex);
        }
    }

    /**
     * Utility per resettare i file di licenza e MachineID
     *
     * @param workingDir
     *
     * @throws ArubaLicensingException
     */
    public static void resetLicense(String workingDir) throws ArubaLicensingException {
        logger.info("License Reset");
        try {
            if (Files.exists(Paths.get(workingDir + File.separator + "activation.vou"))) {
                Files.delete(Paths.get(workingDir + File.separator + "activation.vou"));
            }
            if (Files.exists(Paths.get(workingDir + File.separator + "MachineID" + ".bin"))) {
                Files.delete(Paths.get(workingDir + File.separator + "MachineID" + ".bin"));
            }
            if (Files.exists(Paths.get(workingDir + File.separator + "MachineID" + ".bin" + ".sign"))) {
                Files.delete(Paths.get(workingDir + File.separator + "MachineID" + ".bin" + ".sign"));
            }
            logger.info("Files removed");
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException(ex);
        }
    }

    /**
     * Base64-decodes the MachineID's dynamic data, writes it to filePath, and keeps the bytes for
     * getP12Cert; a decode or write error aborts with a licensing exception.
     */
    private void extractP12Cert(String filePath) throws ArubaLicensingException {
        logger.info("P12 Extraction..");
        try {
            String p12String = this.machineId.getDynamicData();
            byte[] p12Byte = Base64.decode(p12String);
            File file = new File(filePath);
            FileUtils.writeByteArrayToFile(file, p12Byte);
            this.p12CertByte = p12Byte;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException(ex);
        }
        logger.info("P12 Extraction Done");
    }

    /**
     * Turns a validation exception into false, so isExpired can treat a bad p12 like an expired
     * license and try auto-renewal.
     */
    private boolean validateP12Cert() throws ArubaLicensingException {
        logger.info("P12 Certificate validation");
        try {
            LicensingUtils.checkP12CertsValidity(
                    workingDir + File.separator + "Security" + File.separator + p12Name, LicensingDefines.P12_PASSWORD);
        } catch (ArubaLicensingException ale) {
            logger.error("P12 certificate validation failed");
            return false;
        }
        logger.info("P12 Certificate validation Done");
        return true;
    }

    private void initSubFolder() throws ArubaLicensingException {
        logger.debug("Initializing subfolders");
        // Files.createDirectory does not create parents, so Security must be created before
        // Security/EncryptChain.
        Path path = Paths.get(workingDir + File.separator + "Security");
        if (Files.notExists(path)) {
            try {
                Files.createDirectory(path);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                throw new ArubaLicensingException(ex);
            }
        }
        path = Paths.get(workingDir + File.separator + "Security" + File.separator + "EncryptChain");
        if (Files.notExists(path)) {
            try {
                Files.createDirectory(path);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                throw new ArubaLicensingException(ex);
            }
        }
        logger.info("Subfolders initialized");
    }

    private void challenge() throws ArubaLicensingException {
        logger.debug("Challenge");
        // Check PRODUCT_NAME
        if (!this.productName.equals(machineId.getProduct())) {
            logger.info("Challenge KO. Product name error");
            throw new ArubaLicensingException("Challenge Error", "PRODUCT_NOT_MATCH");
        }
        // Check Machine
        int estimate = 0;
        FingerPrint challangeFingerPrint = new FingerPrint();
        challangeFingerPrint.initFingerPrint();
        // Weighted hardware match: CPU 35, BIOS 25 and base 50; reaching 75 here passes at once,
        // as with base+CPU=85 or base+BIOS=75.
        if (machineId.getCpu().equals(challangeFingerPrint.getCpuID())) {
            estimate += 35;
        }
        if (machineId.getBios().equals(challangeFingerPrint.getBiosID())) {
            estimate += 25;
        }
        if (machineId.getBase().equals(challangeFingerPrint.getBaseID())) {
            estimate += 50;
        }
        if (estimate >= 75) {
            logger.info("Challange OK");
            return;
        } else {
            // Below 75, disk and video add 10 each, MAC adds 5 and host name adds 1; base alone
            // reaches 75 only with disk, video and MAC (50+10+10+5), and base+disk+video+host
            // reaches only 71.
            if (machineId.getDisk().equals(challangeFingerPrint.getDiskID())) {
                estimate += 10;
            }
            if (machineId.getVideo().equals(challangeFingerPrint.getVideoID())) {
                estimate += 10;
            }
            if (machineId.getMac().equals(challangeFingerPrint.getMacID())) {
                estimate += 5;
            }
            if (machineId.getHostname().equals(challangeFingerPrint.getHostname())) {
                estimate += 1;
            }
        }
        // Without a base match, CPU and BIOS must both match: 60 plus at least 15 from the others,
        // since CPU alone tops out at 35+26=61.
        if (estimate < 75) {
            logger.info("Challenge KO. Estimated value under the Threshold");
            throw new ArubaLicensingException("Challenge Error", "MACHINE_NOT_MATCH");
        }
        logger.info("Challenge OK");
    }

    /**
     * In graphometric mode an invalid p12 counts the same as a passed expiry date; either one
     * triggers auto-renewal when the MachineID allows it, and LICENSE_EXPIRED otherwise.
     */
    private void isExpired() throws ArubaLicensingException {
        boolean isValid = true;
        if (this.isGraphometricSoftware) {
            isValid = validateP12Cert();
        }
        // The stored expiry is in seconds and is scaled to the milliseconds Date expects:
        // 1700000000 becomes 1700000000000.
        Date expiration = new Date(machineId.getExpires() * 1000L);
        if (expiration.before(new Date()) || !isValid) {
            logger.info("License expired");
            if (machineId.getAutoRenew()) {
                logger.info("Trying license AutoRenew ");
                // Renewal regenerates the MachineID and requests a new signature, then rewrites
                // the p12 file in graphometric mode.
                this.generate();
                if (this.isGraphometricSoftware) {
                    this.extractP12Cert(workingDir + File.separator + "Security" + File.separator + p12Name);
                }
            } else {
                logger.error("License Renewal not possible");
                throw new ArubaLicensingException("Challenge Error", "LICENSE_EXPIRED");
            }
        } else {
            logger.debug("Licence OK");
        }
    }
}
