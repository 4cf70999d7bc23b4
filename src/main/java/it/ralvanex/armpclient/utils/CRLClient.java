/*
 * Decides whether an X.509 certificate is revoked by downloading a revocation list from the URLs
 * in its CRL distribution points extension. The single static method parses the extension and
 * walks each distribution point and each of its URI names in order. It stops at the first list
 * that downloads and parses; a failed download is logged and the next URI is tried. A missing
 * extension, a parse failure or no readable list all end in CertVerificationException rather than
 * a false result.
 */
package it.ralvanex.armpclient.utils;

import it.ralvanex.armpclient.exception.CertVerificationException;

import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Revocation check through the CRL named in the certificate's CRL distribution points.
 */
public class CRLClient {

    private static final Logger logger = LoggerFactory.getLogger(CRLClient.class);

    /**
     * Reads the first CRL that can be downloaded from the certificate's distribution points.
     *
     * @return true when the certificate is not listed in it
     * @throws CertVerificationException when the certificate names no CRL or none can be read
     */
    public static boolean checkRevocation(X509Certificate cert) throws CertVerificationException {
        // getExtensionValue gives the DER octet string that wraps the extension, or null when the
        // certificate lacks it, which is why the null check comes before any parsing.
        byte[] extension = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (extension == null) {
            throw new CertVerificationException("No CRL distribution point in certificate");
        }
        try {
            // parseExtensionValue strips the octet-string wrapper before CRLDistPoint reads the
            // sequence; a malformed value throws here and is turned into the outer
            // CertVerificationException.
            CRLDistPoint distPoint = CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extension));
            for (DistributionPoint point : distPoint.getDistributionPoints()) {
                DistributionPointName name = point.getDistributionPoint();
                // A point with no name, or one named relative to the CRL issuer, carries no URL to
                // fetch and is skipped.
                if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
                    continue;
                }
                for (GeneralName generalName : GeneralNames.getInstance(name.getName()).getNames()) {
                    // Only URI general names can be downloaded; directory names, DNS names and the
                    // like are passed over.
                    if (generalName.getTagNo() != GeneralName.uniformResourceIdentifier) {
                        continue;
                    }
                    String crlUrl = ASN1IA5String.getInstance(generalName.getName()).getString();
                    logger.info("CRL url: " + crlUrl);
                    // try-with-resources closes the connection stream whether the list parses or
                    // not.
                    try (InputStream in = new URL(crlUrl).openStream()) {
                        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
                        // The method returns on the first list read, so later URIs and
                        // distribution points are not consulted.
                        return !crl.isRevoked(cert);
                    } catch (Exception ex) {
                        logger.error("CRL not readable: " + crlUrl, ex);
                    }
                }
            }
        } catch (Exception ex) {
            throw new CertVerificationException("Error parsing CRL distribution points", ex);
        }
        // Reached when every URI failed or the extension held no URI name at all.
        throw new CertVerificationException("No CRL could be read");
    }
}
