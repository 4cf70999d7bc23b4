/*
 * Tests the certificate checks and resource helpers of LicensingUtils and the settings lookup of
 * LicensingProperties, using keys and certificates created on the fly. Failures are told apart by
 * the error code carried by the licensing exception, which code() extracts. The cases cover: X.509
 * certificates refused because no pinned CA issued them; PKCS#12 stores checked for dates and
 * password; HTTPS chains that must link up to the pinned root; voucher files being replaced;
 * resources read from the classpath or from disk; and a working folder's settings file taking
 * precedence over the bundled one.
 */
package it.ralvanex.armpclient.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import config.LicensingDefines;
import config.LicensingProperties;
import it.ralvanex.armpclient.TestSupport;
import it.ralvanex.armpclient.exception.ArubaLicensingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class LicensingUtilsTest {

    /**
     * Distinguished name of the pinned root. It is used only as the issuer name of a certificate
     * that the root's key did not sign.
     */
    private static final String ROOT_DN = "CN=Actalis Authentication Root CA, O=Actalis S.p.A./03358520967, L=Milan, C=IT";

    /**
     * Fails the test unless the call throws the licensing exception, then returns that exception's
     * code so the caller can check which check refused.
     */
    private static String code(Executable call) {
        return assertThrows(ArubaLicensingException.class, call).getCode();
    }

    /** The pinned CAs refuse every certificate here, the bundled placeholders included. */
    @Test
    void x509CheckIsRefusedByThePins() throws Exception {
        // A fresh self-signed certificate, issued by none of the pinned CAs.
        X509Certificate cert = TestSupport.selfSigned("CN=Server", TestSupport.keyPair());
        assertEquals("X509_CERT_ERROR", code(() -> LicensingUtils.checkX509CertsValidity(
                new ByteArrayInputStream(cert.getEncoded()), true, true, true)));
        // The certificate resource bundled on the classpath.
        InputStream bundled = LicensingUtils.resourceInputStream(LicensingDefines.LIC_CERT_RESOURCE);
        assertEquals("X509_CERT_ERROR", code(() -> LicensingUtils.checkX509CertsValidity(bundled, false, false)));
        // Two bytes that are no certificate at all give the same code as an unpinned certificate.
        assertEquals("X509_CERT_ERROR", code(() -> LicensingUtils.checkX509CertsValidity(
                new ByteArrayInputStream(new byte[]{1, 2}), false, false)));
    }

    @Test
    void p12IsValidOnlyWhenEveryCertificateIsWithinItsDates() throws Exception {
        KeyPair key = TestSupport.keyPair();
        byte[] valid = p12(TestSupport.selfSigned("CN=Machine", key), key);
        // The certificate's validity begins ten days before now (10 × DAY milliseconds), and the 5
        // passed here makes it the certificate the test treats as expired.
        byte[] expired = p12(TestSupport.certificate("CN=Machine", key, "CN=Machine", key.getPrivate(),
                new Date(System.currentTimeMillis() - 10 * TestSupport.DAY), 5), key);
        assertDoesNotThrow(() -> LicensingUtils.checkP12CertsValidity(new ByteArrayInputStream(valid), LicensingDefines.P12_PASSWORD));
        assertThrows(ArubaLicensingException.class,
                () -> LicensingUtils.checkP12CertsValidity(new ByteArrayInputStream(expired), LicensingDefines.P12_PASSWORD));
        // A wrong password is refused with the same exception type; its code is not checked.
        assertThrows(ArubaLicensingException.class,
                () -> LicensingUtils.checkP12CertsValidity(new ByteArrayInputStream(valid), "wrong"));
        Path file = Files.createTempFile("cert", ".p12");
        Files.write(file, valid);
        // The String overload reads the store from a file path.
        assertDoesNotThrow(() -> LicensingUtils.checkP12CertsValidity(file.toString(), LicensingDefines.P12_PASSWORD));
    }

    /**
     * One key entry, machine, with the key and the store both protected by P12_PASSWORD, as the
     * checks above expect.
     */
    private static byte[] p12(X509Certificate cert, KeyPair key) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty store; setting an entry before that throws
        // KeyStoreException.
        store.load(null, null);
        store.setKeyEntry("machine", key.getPrivate(), LicensingDefines.P12_PASSWORD.toCharArray(), new Certificate[]{cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, LicensingDefines.P12_PASSWORD.toCharArray());
        return out.toByteArray();
    }

    /** The https chain must link up to the pinned root, whose bundled copy passes its pin. */
    @Test
    void sslChainMustLinkUpToThePinnedRoot() throws Exception {
        KeyPair caKey = TestSupport.keyPair();
        KeyPair leafKey = TestSupport.keyPair();
        // The validity starts a day back, so the new certificates are already valid when checked.
        Date now = new Date(System.currentTimeMillis() - TestSupport.DAY);
        X509Certificate ca = TestSupport.selfSigned("CN=Other CA", caKey);
        X509Certificate leaf = TestSupport.certificate("CN=127.0.0.1", leafKey, "CN=Other CA", caKey.getPrivate(), now, 30);
        // Carries the pinned root's name as issuer but is signed with the other CA's key.
        X509Certificate claimsRoot = TestSupport.certificate("CN=127.0.0.1", leafKey, ROOT_DN, caKey.getPrivate(), now, 30);

        // An empty chain is refused as not valid.
        assertEquals("HTTPS_CERTIFICATE_NOT_VALID", code(() -> LicensingUtils.checkSSLCerts(new Certificate[0])));
        // The chain links correctly from leaf to ca, but ca is not pinned; this gives a different
        // code from the broken-link cases below.
        assertEquals("X509_CERT_ERROR", code(() -> LicensingUtils.checkSSLCerts(new Certificate[]{leaf, ca})));
        // right issuer name, but not signed by the pinned root's key
        assertEquals("HTTPS_CERTIFICATE_NOT_VALID", code(() -> LicensingUtils.checkSSLCerts(new Certificate[]{claimsRoot})));
        // a broken link inside the chain
        assertEquals("HTTPS_CERTIFICATE_NOT_VALID", code(() -> LicensingUtils.checkSSLCerts(new Certificate[]{leaf, claimsRoot})));
    }

    @Test
    void voucherIsStoredReplacingTheOldOneAndResourcesAreRead() throws Exception {
        Path dir = Files.createTempDirectory("armp");
        // The first voucher is longer than the second, so the check below also proves the file was
        // truncated and not partly overwritten.
        LicensingUtils.storeVoucher(dir.toString(), "OLD-VOUCHER-LONGER", "activation.vou");
        LicensingUtils.storeVoucher(dir.toString(), "VOUCHER", "activation.vou");
        // The stored voucher ends with the platform line separator.
        assertEquals("VOUCHER" + System.lineSeparator(), Files.readString(dir.resolve("activation.vou")));

        // Reading from an opened stream and reading by resource name give the same bytes.
        byte[] bundled = LicensingUtils.resourceFromStream(LicensingUtils.resourceInputStream(LicensingDefines.LIC_CERT_RESOURCE));
        assertArrayEquals(bundled, LicensingUtils.resourceFromStream(LicensingDefines.LIC_CERT_RESOURCE));
        // a path that is not a file falls back to the classpath
        assertArrayEquals(bundled, LicensingUtils.resourceFromStream(
                LicensingUtils.fileResourceInputStream(LicensingDefines.LIC_CERT_RESOURCE)));
        // An existing file is read from disk.
        assertArrayEquals(new byte[]{'x'}, LicensingUtils.resourceFromStream(
                LicensingUtils.fileResourceInputStream(Files.writeString(dir.resolve("f"), "x").toString())));
        // A missing resource or file is reported as NOT_FOUND_ERROR.
        assertEquals("NOT_FOUND_ERROR", code(() -> LicensingUtils.resourceInputStream("no/such/resource")));
        assertEquals("NOT_FOUND_ERROR", code(() -> LicensingUtils.fileResourceInputStream("/no/such/file")));
    }

    /** The working folder's smfld.xorg replaces the bundled settings. */
    @Test
    void settingsComeFromTheWorkingFolderOverTheBundledFile() throws Exception {
        Path dir = Files.createTempDirectory("armp");
        // An empty folder has no settings file, so the bundled URL is returned; an empty folder
        // path behaves the same.
        assertEquals("http://127.0.0.1:8080/armp/", LicensingProperties.getPropValues(dir.toString(), "armp.server.url"));
        assertEquals("http://127.0.0.1:8080/armp/", LicensingProperties.getPropValues("", "armp.server.url"));
        Path settings = TestSupport.workingDir("http://127.0.0.1:9/x/");
        // Adds a key that only the working-folder file has.
        Files.writeString(settings.resolve("smfld.xorg"), "other=1\n", java.nio.file.StandardOpenOption.APPEND);
        assertEquals("http://127.0.0.1:9/x/", LicensingProperties.getPropValues(settings.toString(), "armp.server.url"));
        assertEquals("1", LicensingProperties.getPropValues(settings.toString(), "other"));
        // The bundled settings lack other, so a folder without its own file gives null.
        assertNull(LicensingProperties.getPropValues(dir.toString(), "other"));
    }
}
