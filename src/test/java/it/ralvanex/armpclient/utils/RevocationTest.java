/*
 * Tests OCSPClient and CRLClient against local recording HTTP servers whose answers this class
 * builds for each request. The answers follow mutable fields that the tests change between calls:
 * status and responderKey for OCSP, listed for the CRL. One CA, made once for the class, issues
 * each user certificate and signs each good answer. The user certificates point at a server's URL
 * through their revocation extensions, or carry none in order to test the failure path.
 */
package it.ralvanex.armpclient.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.armpclient.TestSupport;
import it.ralvanex.armpclient.TestSupport.Answer;
import it.ralvanex.armpclient.TestSupport.Recorder;
import it.ralvanex.armpclient.exception.CertVerificationException;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Revocation through the OCSP responder and the CRL that a certificate names. */
class RevocationTest {

    private static final String CA = "CN=Test CA";
    /**
     * Key and self-signed certificate of the CA; they issue every user certificate and sign every
     * valid CRL and OCSP answer.
     */
    private static KeyPair caKey;
    private static X509Certificate ca;

    /**
     * Status the OCSP answer reports for the requested certificate.
     */
    private CertificateStatus status;
    /**
     * Key that signs the OCSP answer. The CA's key makes the answer valid; any other key must make
     * the check throw.
     */
    private PrivateKey responderKey;
    /**
     * Whether the CRL lists the user certificate's serial number.
     */
    private boolean listed;

    @BeforeAll
    static void makeCa() throws Exception {
        caKey = TestSupport.keyPair();
        ca = TestSupport.selfSigned(CA, caKey);
    }

    /**
     * The extensions are given as an OID followed by its value, as the calls below pass them; with
     * none, the certificate names no responder or CRL. Validity starts a day back, with the 30
     * that TestSupport takes.
     */
    private static X509Certificate userCert(Object... extensions) throws Exception {
        return TestSupport.certificate("CN=User", TestSupport.keyPair(), CA, caKey.getPrivate(),
                new Date(System.currentTimeMillis() - TestSupport.DAY), 30, extensions);
    }

    private static GeneralName uri(String url) {
        return new GeneralName(GeneralName.uniformResourceIdentifier, url);
    }

    /**
     * Answers for the first certificate ID in the request with the current status, and echoes the
     * request's nonce extension. The responder ID comes from the CA's public key using a SHA-1
     * digest calculator, and the answer is signed with responderKey, with no certificates
     * attached.
     */
    private Answer ocspAnswer(byte[] request) {
        try {
            OCSPReq req = new OCSPReq(request);
            BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(caKey.getPublic(),
                    new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1));
            builder.addResponse(req.getRequestList()[0].getCertID(), status);
            builder.setResponseExtensions(new Extensions(req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce)));
            return new Answer(200, new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
                    new JcaContentSignerBuilder("SHA256withRSA").build(responderKey), null, new Date())).getEncoded());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Test
    void ocspResponderTellsGoodFromRevokedAndItsSignatureIsChecked() throws Exception {
        // Closing the recorder at the end of the block shuts the server down.
        try (Recorder responder = new Recorder(r -> ocspAnswer(r.body()))) {
            X509Certificate user = userCert(Extension.authorityInfoAccess, new AuthorityInformationAccess(
                    new AccessDescription(AccessDescription.id_ad_ocsp, uri(responder.url("/ocsp")))));
            responderKey = caKey.getPrivate();
            status = CertificateStatus.GOOD;
            // A good status gives true and a revoked one gives false.
            assertTrue(OCSPClient.checkRevocation(user, ca));
            status = new RevokedStatus(new Date(), CRLReason.keyCompromise);
            assertFalse(OCSPClient.checkRevocation(user, ca));

            responderKey = TestSupport.keyPair().getPrivate();
            status = CertificateStatus.GOOD;
            // A bad signature on the answer is an error, not a false result.
            assertThrows(CertVerificationException.class, () -> OCSPClient.checkRevocation(user, ca));
        }
        X509Certificate noResponder = userCert();
        // A certificate with no OCSP URL cannot be checked and throws.
        assertThrows(CertVerificationException.class, () -> OCSPClient.checkRevocation(noResponder, ca));
    }

    @Test
    void crlNamedInTheCertificateTellsWhetherItIsListed() throws Exception {
        // A one-element array because the handler must see a certificate that can only be built
        // after the server exists, since its URL goes into the certificate, while a lambda can
        // only capture effectively final variables.
        X509Certificate[] user = new X509Certificate[1];
        try (Recorder crlServer = new Recorder(r -> crlAnswer(user[0]))) {
            user[0] = userCert(Extension.cRLDistributionPoints, new CRLDistPoint(new DistributionPoint[]{
                    new DistributionPoint(new DistributionPointName(new GeneralNames(uri(crlServer.url("/ca.crl")))), null, null)}));
            // An empty CRL means the certificate is not revoked.
            assertTrue(CRLClient.checkRevocation(user[0]));
            listed = true;
            assertFalse(CRLClient.checkRevocation(user[0]));
        }
        // the CRL server is gone now
        assertThrows(CertVerificationException.class, () -> CRLClient.checkRevocation(user[0]));
        X509Certificate noCrl = userCert();
        // A certificate without CRL distribution points throws as well.
        assertThrows(CertVerificationException.class, () -> CRLClient.checkRevocation(noCrl));
    }

    /**
     * A fresh CRL in the CA's name, dated now and signed with the CA's key. It lists the user's
     * serial with reason keyCompromise only while listed is true.
     */
    private Answer crlAnswer(X509Certificate user) {
        try {
            X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name(CA), new Date());
            if (listed) {
                builder.addCRLEntry(user.getSerialNumber(), new Date(), CRLReason.keyCompromise);
            }
            return new Answer(200, builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())).getEncoded());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
