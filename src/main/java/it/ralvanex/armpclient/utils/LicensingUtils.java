/*
 * Static helpers for licensing: saving a voucher text file, opening or reading files and classpath
 * resources, and checking certificates. The certificate checks load CA certificates bundled on the
 * classpath and trust each one only if its SHA-256 thumbprint matches a constant. They then verify
 * the presented certificate or HTTPS chain with that CA's public key. checkX509CertsValidity can
 * also ask about revocation, through OCSP first and then CRL. The PKCS#12 check only tests
 * validity dates. Failures are logged and raised as the licensing exception.
 */
package it.ralvanex.armpclient.utils;

import it.ralvanex.armpclient.exception.ArubaLicensingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicensingUtils {

    private static final Logger logger = LoggerFactory.getLogger(LicensingUtils.class);
    
    /**
     * Expected lowercase hex SHA-256 thumbprint of the bundled NG CA 2 certificate; if the
     * resource's digest differs, it is rejected before being used to verify anything.
     */
    private static final String NGCA2_HASH = "07afd7627785f2d777171956a11673e0257ca46398c542a0281435a3ede3422a";
    /**
     * Issuer name a certificate must carry, exactly as getIssuerDN().getName() renders it, to be
     * verified with the NG CA 2 key; any difference in attribute order or spacing fails the string
     * comparison.
     */
    private static final String NGCA2_DNNAME = "CN=RalvaNex S.p.A. NG CA 2, OU=Certification AuthorityB, O=RalvaNex S.p.A., C=IT";
    
    /**
     * Thumbprint and issuer-name pair for the second accepted CA, used the same way as the NG CA 2
     * pair.
     */
    private static final String FEAG1_HASH = "5a942aea470e0dbccf2e577cd20f68cbdeaac25d4e96b6c202990ef34cffc218";
    private static final String FEAG1_DNNAME = "CN=RalvaNex eSignature CA G1, OID.2.5.4.97=VATIT-01879020517, O=RalvaNex S.p.A., C=IT";
    
    /**
     * Thumbprint and issuer name of the root that must have signed the last certificate of an
     * HTTPS chain in checkSSLCerts.
     */
    private static final String HTTPSROOT_HASH = "55926084ec963a64b96e2abe01ce0ba86a64fbfebcc7aab5afc155b37fd76066";
    private static final String HTTPSROOT_DNNAME = "CN=Actalis Authentication Root CA, O=Actalis S.p.A./03358520967, L=Milan, C=IT";
    
    static {
        // Registers Bouncy Castle under the name BC when the class loads; checkP12CertsValidity
        // asks that provider for its PKCS12 keystore and would get NoSuchProviderException without
        // it.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Writes the voucher text plus a line separator to folder/fileName, replacing any earlier
     * content. Any failure, including a folder that does not exist, is logged and raised as the
     * licensing exception.
     */
    public static void storeVoucher(String folder, String voucher, String fileName) throws ArubaLicensingException{
        logger.debug("Saving voucher");
        try {
            // Creates the file only when it is absent; the writer below then truncates it and
            // fills it.
            if (Files.notExists(Paths.get(folder + File.separator + fileName))) {
                File f = new File(folder + File.separator + fileName);
                f.createNewFile();
            }
            try (PrintWriter out = new PrintWriter(folder + File.separator + fileName)) {
                out.println(voucher);
            }
            logger.info("Voucher saved");
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException("Write voucher error", ex);
        } 
    }

    /**
     * Opens filePath on the file system and, only if that fails for any reason, retries the same
     * string as a classpath resource; the caller owns the returned stream and must close it.
     */
    public static InputStream fileResourceInputStream(String filePath) throws ArubaLicensingException{
        try {
            return new FileInputStream(filePath);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            try {
                return resourceInputStream(filePath);            
            } catch (ArubaLicensingException ex1) {
                logger.error(ex1.getMessage(), ex1);
                throw ex1;
            }
        }
    }

    /**
     * Looks the name up through this class's class loader, so it is a slash-separated path from
     * the classpath root. A missing resource and an I/O error on opening both raise
     * NOT_FOUND_ERROR.
     */
    public static InputStream resourceInputStream(String resource) throws ArubaLicensingException{
        ClassLoader loader = LicensingUtils.class.getClassLoader();
        try {
            URL url = loader.getResource(resource);
            if(url == null){
                throw new ArubaLicensingException( resource + " " + 
                        "NOT_FOUND_ERROR", "NOT_FOUND_ERROR");
            }
            return url.openStream();
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException( resource + " " + 
                    "NOT_FOUND_ERROR", "NOT_FOUND_ERROR", ex);
        }
    }
    
    /**
     * Reads a classpath resource into an array sized by the stream's available() count, in one
     * read call; I/O errors become NOT_FOUND_ERROR.
     */
    public static byte[] resourceFromStream(String resource) throws ArubaLicensingException{
        try {
            InputStream is = resourceInputStream(resource);
            byte[] target = new byte[is.available()];
            is.read(target);
            return target;
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException( resource + " " + 
                    "NOT_FOUND_ERROR", "NOT_FOUND_ERROR", ex);
        }
    }
    
    /**
     * Reads the stream to its end through commons-io and leaves it open; read failures become
     * STREAM_READ_ERROR.
     */
    public static byte[] resourceFromStream(InputStream stream) throws ArubaLicensingException{
        try {
            return IOUtils.toByteArray(stream);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException("STREAM_READ_ERROR", "STREAM_READ_ERROR", ex);
        }
    }

    /**
     * Opens the file and delegates with date checking off. Every failure, including a licensing
     * exception from that overload, is wrapped as the cause of a new licensing exception.
     */
    public static void checkX509CertsValidity(String x509Path,  boolean checkRevocation, boolean strictRevocationCheck) throws ArubaLicensingException  {
        try{
            logger.debug("Check x509 Certificate(" +  x509Path + ")");
            File f = new File(x509Path);
            FileInputStream x509Stream = new FileInputStream(f);
            checkX509CertsValidity(x509Stream, checkRevocation, strictRevocationCheck);
        } catch (Exception ex){
            logger.error("Erroro checking certificate", ex);
            throw new ArubaLicensingException(ex);
        }
    }

    /**
     * Passes checkValidity false, so the certificate's own validity dates are not tested here.
     */
    public static void checkX509CertsValidity(InputStream x509InputStream, boolean checkRevocation, boolean strictRevocationCheck) throws ArubaLicensingException {
        checkX509CertsValidity(x509InputStream, checkRevocation, strictRevocationCheck, false);
    }
    
    /**
     * Parses one certificate and checks its dates if asked. It then confirms that both bundled CA
     * certificates match their thumbprints, picks the CA whose issuer name matches, verifies the
     * signature with that CA's key, and optionally checks revocation. Every failure ends in the
     * handlers at the bottom, which throw with X509_CERT_ERROR only, so messages raised inside the
     * try do not reach the caller.
     */
    public static void checkX509CertsValidity(InputStream x509InputStream, boolean checkRevocation, boolean strictRevocationCheck, boolean checkValidity) throws ArubaLicensingException {
        logger.debug("X509 certificate Validation");

        InputStream ngca2In = null;
        InputStream feag1In = null;
        
        // certChoice is 0 if the certificate was issued by NG CA 2
        // certChoice is 1 if the certificate was issued by FEA G1
        int certChoice = -1;
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // Only the first certificate in the stream is parsed, and the caller's stream is not
            // closed by this method.
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(x509InputStream);
            if(checkValidity){
                logger.debug("Check temporal x509 certificate validity");
                cert.checkValidity();
            }
            logger.debug("Checking root CA");
            
            // Both CA certificates are loaded and checked even though only one will be used, so
            // either bundled file failing its thumbprint rejects every certificate.
            ngca2In = resourceInputStream("it/ralvanex/licensing/cert/NG CA 2.cer");
            X509Certificate x509ngca = (X509Certificate) certFactory.generateCertificate(ngca2In);
            if(!getThumbPrint(x509ngca).equalsIgnoreCase(NGCA2_HASH)){
                logger.error("Certificate " + "it/ralvanex/licensing/cert/NG CA 2.cer" + " alterato");
                throw new ArubaLicensingException("Client altered", "X509_CERT_ERROR");
            }
            
            feag1In = resourceInputStream("it/ralvanex/licensing/cert/cacertificate_ralvanex-fea-g1.cer");
            X509Certificate x509feag1 = (X509Certificate) certFactory.generateCertificate(feag1In);
            if(!getThumbPrint(x509feag1).equalsIgnoreCase(FEAG1_HASH)){
                logger.error("Certificate " + "it/ralvanex/licensing/cert/cacertificate_ralvanex-fea-g1.cer" + " alterato");
                throw new ArubaLicensingException("Client altered", "X509_CERT_ERROR");
            }
            
            // The issuer name must equal both the bundled CA's issuer name and the constant.
            // verify throws on a bad signature, which lands in the handlers below.
            if (cert.getIssuerDN().getName().equals(x509ngca.getIssuerDN().getName())
                    && cert.getIssuerDN().getName().equals(NGCA2_DNNAME)) {
                cert.verify(x509ngca.getPublicKey());
                certChoice = 0;
            } else if (cert.getIssuerDN().getName().equals(x509feag1.getIssuerDN().getName())
                    && cert.getIssuerDN().getName().equals(FEAG1_DNNAME)) {
                cert.verify(x509feag1.getPublicKey());
                certChoice = 1;
            } else {
                logger.error("X509 certificate x509 altered. DIFFERENT ROOT CA EXPECTED");
                throw new ArubaLicensingException("X509_CERT_ERROR");
            }
            // Revocation is checked against the CA chosen above, which the OCSP lookup needs as
            // issuer.
            if(checkRevocation){
                logger.debug("Check certificate revocation");
                // a revoked certificate must fail even when the check itself is not strict
                boolean revoked = false;
                // With strictRevocationCheck false, an exception from either lookup is swallowed
                // and revoked stays false, so the certificate is accepted; with it true, the
                // exception becomes an error.
                try{
                    switch(certChoice){
                    case 0:
                        if(!checkCertRevocation(cert, x509ngca)){
                            revoked = true;
                        }
                        break;
                    case 1:
                        if(!checkCertRevocation(cert, x509feag1)){
                            revoked = true;
                        }
                        break;
                    default:
                        logger.error("Error during certificate revocation check. CertChoice = " + certChoice);
                        throw new ArubaLicensingException("Error during certificate revocation check.", "X509_CERT_ERROR");
                    }
                }  catch (Exception ex){
                    if(strictRevocationCheck){
                        logger.error("Certificate revocation check not possible.");
                        throw new ArubaLicensingException("Certificate revocation check not possible.", "X509_CERT_ERROR");
                    }
                }
                // Thrown outside the inner try so that the non-strict handler cannot swallow a
                // false result.
                if(revoked){
                    throw new ArubaLicensingException("Certificate revoked", "X509_CERT_ERROR");
                }
            }
            
            
        } catch (CertificateExpiredException ex) {
            // These two only arise when checkValidity is true; they are logged apart but reach the
            // caller with the same code as every other failure.
            logger.error("Certificate x509 expired");
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException("X509_CERT_ERROR");

        } catch (CertificateNotYetValidException ex) {
            logger.error("Certificate x509 not yet valid");
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException("X509_CERT_ERROR");

        } catch (CertificateException | IOException ex) {
            logger.error("Error checking x509 certificate");
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException("X509_CERT_ERROR");

        } catch (Exception ex) {
            logger.error("Error checking x509 certificate");
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException("X509_CERT_ERROR");
        } finally {
            // Closes the two bundled CA streams on every path, success or failure.
            try{
                if(ngca2In != null) {
                    ngca2In.close();
                }
                if(feag1In != null){
                    feag1In.close();
                }
            } catch (Exception ex){
                logger.error("Error closing streams");
            }
        }
        logger.debug("Certificate x509 Valid");
    }
    
    /**
     * Hashes the certificate's DER encoding with SHA-256 and hex-encodes the result, so the
     * 32-byte digest becomes a 64-character lowercase string comparable with the thumbprint
     * constants.
     */
    private static String getThumbPrint(X509Certificate cert) throws Exception{
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] der = cert.getEncoded();
        md.update(der);
        byte[] digest = md.digest();
        String digestHex = new String(Hex.encode(digest));
        return digestHex.toLowerCase();
    }    
        
    /**
     * Uses the OCSP result, true or false, whenever OCSP answers without throwing; CRL is
     * consulted only when OCSP throws. An exception from CRL propagates, and the caller's
     * strictness decides whether it is fatal.
     */
    private static boolean checkCertRevocation(X509Certificate cert, X509Certificate caCert) throws Exception{
        try{
            return OCSPClient.checkRevocation(cert, caCert);
        } catch (Exception ex){
            return CRLClient.checkRevocation(cert);
        }
    }

    /**
     * Opens the file and delegates; as with the X.509 file overload, every failure is wrapped as
     * the cause of a new licensing exception.
     */
    public static void checkP12CertsValidity(String p12Path,  String p12Password) throws ArubaLicensingException  {
        try{
            logger.debug("P12 Certificate check (" +  p12Path + ") ");
            File f = new File(p12Path);
            FileInputStream p12Stream = new FileInputStream(f);
            checkP12CertsValidity(p12Stream, p12Password);
        } catch (Exception ex){
            logger.error("Error checking p12 certificate", ex);
            throw new ArubaLicensingException(ex);
        }    
    }


    /**
     * Loads a PKCS#12 keystore through Bouncy Castle and checks each alias's certificate against
     * the current time; the first expired or not-yet-valid entry stops the loop. A keystore with
     * no aliases passes. A null password fails at toCharArray, and an alias with no certificate
     * gives null, which fails at checkValidity.
     */
    public static void checkP12CertsValidity(InputStream p12Stream,  String p12Password) throws ArubaLicensingException  {
        logger.info("P12 Certificate check");
        try {
            KeyStore p12loader = KeyStore.getInstance("PKCS12", "BC");
            p12loader.load(p12Stream, p12Password.toCharArray());
            Enumeration e = p12loader.aliases();
            while (e.hasMoreElements()) {
                String alias = (String) e.nextElement();
                X509Certificate innerCert = (X509Certificate) p12loader.getCertificate(alias);
                innerCert.checkValidity();
            }
        } catch (CertificateExpiredException ex) {
            logger.error("Certificate p12 expired");
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException(ex);
        } catch (CertificateNotYetValidException ex) {
            logger.error("Certificate p12 not yet valid");
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException(ex);
        } catch (CertificateException | IOException ex) {
            logger.error("Error checking p12 certificate");
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException(ex);
        } catch (KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException ex) {
            logger.error("Error checking p12 keystore");
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException(ex);
        }  catch (Exception ex){
            logger.error("Eccezione certificato p12");
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException(ex);
        }
        logger.info("Certificato p12 valido!");
    }
    
    /**
     * Validates an HTTPS chain ordered from the server certificate toward the root. Every entry
     * must be within its dates, and each is verified with the next entry's key. For three entries,
     * the first is verified by the second's key, the second by the third's, and the third by the
     * bundled root's key.
     */
    public static void checkSSLCerts(Certificate[] certificates) throws ArubaLicensingException{
        try {
            // Rejects an empty chain here, because with no entries the loop below would check
            // nothing and the chain would pass.
            if(certificates.length == 0){
                throw new ArubaLicensingException("HTTPS CERTIFICATE IS NOT VALID", "HTTPS_CERTIFICATE_NOT_VALID");
            }
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // The root is loaded on each call and trusted only if its thumbprint matches
            // HTTPSROOT_HASH.
            InputStream rootCa2In = LicensingUtils.resourceInputStream("it/ralvanex/licensing/cert/ActalisAuthRoot.cer");
            X509Certificate x509rootCa = (X509Certificate) certFactory.generateCertificate(rootCa2In);
            if(!getThumbPrint(x509rootCa).equalsIgnoreCase(HTTPSROOT_HASH)){
                logger.error("Certificate " + "it/ralvanex/licensing/cert/ActalisAuthRoot.cer" + " alterato");
                throw new ArubaLicensingException( "Altered ARMPClient", "X509_CERT_ERROR");
            }
            for(int i = 0; i < certificates.length; i++){
                X509Certificate cert = (X509Certificate)certificates[i];
                logger.debug("Certificate is: " + cert);
                cert.checkValidity();
                // Each entry but the last is checked against its successor, so a chain in the
                // wrong order or with a gap fails verify.
                if( i < certificates.length - 1){
                    cert.verify(certificates[i + 1].getPublicKey());
                } else {
                    // The last entry must name the bundled root as issuer, matching both its
                    // issuer name and HTTPSROOT_DNNAME, before its signature is checked with the
                    // root key.
                    if (!cert.getIssuerDN().getName().equals(x509rootCa.getIssuerDN().getName())
                            || !cert.getIssuerDN().getName().equals(HTTPSROOT_DNNAME)) {
                        throw new ArubaLicensingException( "Altered ARMPClient", "X509_CERT_ERROR");
                    }
                    cert.verify(x509rootCa.getPublicKey());
                }
            }
        } catch (ArubaLicensingException ex){
            throw ex;
        } catch (Exception ex) {
            logger.error("Eccezione certificato HTTPS");
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException("HTTPS CERTIFICATE IS NOT VALID", "HTTPS_CERTIFICATE_NOT_VALID");
        } 
    }

}
