/*
 * Exercises ARMPClientBuilder and ARMPClient against a recording local server and temporary
 * working folders. One test shows that building is refused with X509_CERT_ERROR, both with the
 * built-in pins and with a caller's certificate file, before any file is written or any request is
 * made. Another shows that a missing certificate path gives FILE_NOT_EXIST. The last checks that
 * resetLicense deletes only the voucher and machine-id files and can run twice.
 */
package it.ralvanex.armpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.armpclient.exception.ArubaLicensingException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ARMPClientTest {

    /** The certificate pins are a licence check that stays in force. */
    @Test
    void buildIsRefusedByThePinnedCertificatesBeforeTouchingTheWorkingFolder() throws Exception {
        // The server answers 500 to everything, but the final assertion requires that it receives
        // no request at all.
        try (TestSupport.Recorder server = new TestSupport.Recorder(r -> TestSupport.Answer.json(500, "{}"))) {
            Path dir = TestSupport.workingDir(server.url("/armp/"));
            ArubaLicensingException ex = assertThrows(ArubaLicensingException.class,
                    () -> new ARMPClientBuilder(dir.toString(), "PRODUCT").setVoucher("VOUCHER")
                            .setPingOnStart(true).setCheckLicenseOnPing(true).build());
            assertEquals("X509_CERT_ERROR", ex.getCode());

            // a certificate file of the caller goes through the same pins
            Path crt = dir.resolve("server.cer");
            // A freshly generated self-signed certificate cannot match the pins, so the same
            // refusal code is expected.
            Files.write(crt, TestSupport.selfSigned("CN=Server", TestSupport.keyPair()).getEncoded());
            ex = assertThrows(ArubaLicensingException.class,
                    () -> new ARMPClientBuilder(dir.toString(), "PRODUCT").setServerCrtPath(crt.toString()).build());
            assertEquals("X509_CERT_ERROR", ex.getCode());

            // Neither file may exist, which shows that the refusal comes before the voucher or
            // machine id is written.
            assertFalse(Files.exists(dir.resolve("activation.vou")));
            assertFalse(Files.exists(dir.resolve("MachineID.bin")));
            assertTrue(server.requests.isEmpty());
        }
    }

    @Test
    void missingServerCertificateFileEndsInFileNotExist() {
        ArubaLicensingException ex = assertThrows(ArubaLicensingException.class,
                () -> new ARMPClientBuilder(System.getProperty("java.io.tmpdir"), "PRODUCT")
                        .setServerCrtPath("/no/such/licensing.cer").build());
        assertEquals("FILE_NOT_EXIST", ex.getCode());
    }

    @Test
    void resetLicenseRemovesVoucherAndMachineIdAndCanBeRepeated() throws Exception {
        Path dir = Files.createTempDirectory("armp");
        // other.txt must survive, showing that the reset deletes by file name rather than emptying
        // the folder.
        for (String name : List.of("activation.vou", "MachineID.bin", "MachineID.bin.sign", "other.txt")) {
            Files.writeString(dir.resolve(name), "x");
        }
        ARMPClient.resetLicense(dir.toString());
        // The second call finds nothing to delete and must not throw.
        ARMPClient.resetLicense(dir.toString());
        try (var files = Files.list(dir)) {
            assertEquals(List.of("other.txt"), files.map(p -> p.getFileName().toString()).toList());
        }
    }
}
