/*
 * Checks whether an X.509 certificate has been revoked by asking the OCSP responder named in the
 * certificate's Authority Information Access extension. checkRevocation builds a request with a
 * SHA-256 certificate ID and a time-based nonce, then posts its DER bytes over HTTP and parses the
 * OCSP reply. For a successful reply with exactly one entry, it can check the responder signature,
 * then checks the echoed nonce and the certificate ID before reading the status. Every helper is
 * static and keeps no state apart from the shared logger, and any failure reaches the caller of
 * checkRevocation as a CertVerificationException.
 */
package it.ralvanex.armpclient.utils;

import it.ralvanex.armpclient.exception.CertVerificationException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCSPClient {

   private static final Logger logger = LoggerFactory.getLogger(OCSPClient.class);

   /**
    * The CertificateID names the target by SHA-256 hashes of the issuer's name and public key plus
    * the subject serial number. validateCertificateId rebuilds the same ID to compare against the
    * response, so both places must use the same algorithm.
    */
   private static OCSPReq generateOCSPRequest(X509Certificate issuerCert, BigInteger serialNumber) throws CertificateEncodingException, OperatorCreationException, OCSPException {
      logger.info("Generazione request ocsp");
      // Registering Bouncy Castle here also makes the "BC" provider name available to
      // validateOCSPResponseSignature, which runs later in the same checkRevocation call. Repeated
      // calls leave the provider list as it is, because addProvider ignores a provider that is
      // already installed.
      Security.addProvider(new BouncyCastleProvider());
      CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(
	       new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE)),
	       new JcaX509CertificateHolder(issuerCert), serialNumber);

      // request OCSP
      OCSPReqBuilder gen = new OCSPReqBuilder();
      gen.addRequest(id);

      // aggiunge un nonce per evitare di ricevere una risposta replicata
      BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
      // The nonce is the current time in milliseconds as a big-endian two's-complement byte array;
      // for example, 1000 ms gives the bytes 0x03 0xE8. The extension is marked critical, and
      // validateNonce later compares its whole encoding with the one in the response.
      Extension ext = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, true, new DEROctetString(nonce.toByteArray()));
      gen.setRequestExtensions(new Extensions(ext));

      return gen.build();
   }

   /**
    * Same as the three-argument form with the responder signature check turned on.
    */
   public static boolean checkRevocation(X509Certificate userCert, X509Certificate caCert) throws CertificateEncodingException, OperatorCreationException, OCSPException, IOException, CertVerificationException {
      return checkRevocation(userCert, caCert, true);
   }
   
   /**
    * Returns true only for a GOOD status, and false for any other status in a well-formed
    * single-entry response. Every other outcome, including transport errors and validation
    * failures, ends in an exception.
    */
   public static boolean checkRevocation(X509Certificate userCert, X509Certificate caCert, boolean checkResponseSignature) throws CertificateEncodingException, OperatorCreationException, OCSPException, IOException, CertVerificationException {
      logger.info("Check Revocation");
      // Setup della request OCSP
      OCSPReq request = generateOCSPRequest(caCert, userCert.getSerialNumber());
      byte[] requestBytes = request.getEncoded();
      
      // A null address means the certificate has no OCSP entry in its AIA extension, and it falls
      // into the "Unsupported server" branch below.
      String serviceAddr = getAuthorityInformationAccessOcspUrl(userCert);
      
      try {
         // Only addresses starting with "http" are tried, which admits both http and https URLs;
         // anything else is rejected.
         if ((serviceAddr != null) && (serviceAddr.startsWith("http"))) {
            logger.info("Invio richiesta al server " + serviceAddr);
            URL url = new URL(serviceAddr);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Content-Type", "application/ocsp-request");
            con.setRequestProperty("Accept", "application/ocsp-response");
            con.setDoOutput(true);
            OutputStream out = con.getOutputStream();
            DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out));
            dataOut.write(requestBytes);
            dataOut.flush();
            dataOut.close();

            // questa parte riceve la risposta controlla che la code sia ok
            if (con.getResponseCode() / 100 != 2) {
               logger.error("Errore risposta dal server " + con.getResponseCode());
               throw new Exception("Exception occurred. Error code: " + con.getResponseCode());
            }

            // legge il messaggio di risposta OCSP
            logger.info("Analisi risposta dal server");
            logger.info("Response:");            
            // The body is read as the DER encoding of an OCSPResponse. A body that does not parse
            // makes the OCSPResp constructor throw, and the outer catch wraps that exception.
            InputStream in = (InputStream) con.getContent();
            OCSPResp ocspResponse = new OCSPResp(in);
            switch (ocspResponse.getStatus()) {
               case OCSPResp.SUCCESSFUL:
                  logger.info("Success");
                  BasicOCSPResp basicResponse = (BasicOCSPResp) ocspResponse.getResponseObject();
                  // The signature is checked before any field of the response is used, so a reply
                  // that fails the signature check is rejected before its nonce or status is read.
                  if(checkResponseSignature) {
                     validateOCSPResponseSignature(caCert, basicResponse);
                  }
                  if (basicResponse.getResponses().length == 1) {
                     SingleResp resp = basicResponse.getResponses()[0];
                     // The nonce and certificate ID are checked only after the count test has
                     // passed.
                     validateNonce(request, basicResponse);
                     validateCertificateId(caCert, userCert, resp.getCertID());
                     Object certificateStatus = resp.getCertStatus();
                     // In Bouncy Castle, CertificateStatus.GOOD is null, so this identity test is
                     // true only when the responder reported the certificate as good. Revoked and
                     // unknown statuses return false.
                     if (certificateStatus == CertificateStatus.GOOD) {
                        logger.info("Check Revocation completata con stato OK");
                        return true;
                     } else {
                        logger.error("Check Revocation completata con stato KO");
                        return false;
                     }
                  }
                  // una risposta con un numero di risposte diverso da 1 e' trattata come malformata
               case OCSPResp.MALFORMED_REQUEST:
                  logger.error("Malformed request");
                  throw new CertVerificationException("Malformed request");
               case OCSPResp.INTERNAL_ERROR:
                  logger.error("Internal error");
                  throw new CertVerificationException("Internal error");
               case OCSPResp.TRY_LATER:
                  logger.error("Try later");
                  throw new CertVerificationException("Try later");
               case OCSPResp.SIG_REQUIRED:
                  logger.error("Sig required");
                  throw new CertVerificationException("Sig required");
               case OCSPResp.UNAUTHORIZED:
                  logger.error("Unauthorized");
                  throw new CertVerificationException("Unauthorized");
               default:
                  logger.error("Unknow");
                  throw new CertVerificationException("Unknow");
            }
         } else {
            logger.error("Unsupported server");
            throw new CertVerificationException("Unsupported server");
         }
      } catch (Exception ex) {
         logger.error(ex.getMessage(), ex);
         throw new CertVerificationException(ex.getMessage(), ex);
      }
   }

   /**
    * Returns the URL of the first id-ad-ocsp access description in the AIA extension, or null when
    * the extension is missing or lists no OCSP entry. Decoding or cast errors become a
    * CertVerificationException.
    */
   public static String getAuthorityInformationAccessOcspUrl(X509Certificate cert) throws CertVerificationException {
      logger.info("Recupero url OCSP");
      String ocspUrl = null;
      try {
         ASN1Primitive obj = getExtensionValue(cert, Extension.authorityInfoAccess.getId());
         if (obj == null) {
            return null;
         }

         ASN1Sequence accessDescriptions = (ASN1Sequence) obj;
         for (int i = 0; i < accessDescriptions.size(); i++) {
            ASN1Sequence accessDescription = (ASN1Sequence) accessDescriptions.getObjectAt(i);
            // Each AccessDescription is a two-element sequence of an accessMethod OID and an
            // accessLocation GeneralName; entries of any other shape are skipped.
            if (accessDescription.size() == 2) {
               if (accessDescription.getObjectAt(0) instanceof ASN1ObjectIdentifier) {
                  ASN1ObjectIdentifier id = (ASN1ObjectIdentifier) accessDescription.getObjectAt(0);
                  if (X509ObjectIdentifiers.id_ad_ocsp.equals(id)) {
                     ocspUrl = getStringFromGeneralName((ASN1Primitive) accessDescription.getObjectAt(1));
                     if (ocspUrl == null) {
                        return null;
                     }
                     logger.info("OCSP url: " + ocspUrl);
                     return ocspUrl;
                  }
               }
            }
         }
      } catch (Exception e) {
         logger.error("Error parsing AIA.");
         throw new CertVerificationException(e);
      }
      return ocspUrl;
   }

   /**
    * The GeneralName is read as an implicitly tagged octet string, which yields the raw bytes of a
    * URI entry. ISO-8859-1 maps each byte to one character, so decoding does not alter the text.
    * The tag number is not checked here.
    */
   private static String getStringFromGeneralName(ASN1Primitive names) throws IOException {
      ASN1TaggedObject taggedObject = (ASN1TaggedObject) names;
      return new String(ASN1OctetString.getInstance(taggedObject, false).getOctets(), "ISO-8859-1");
   }

   /**
    * X509Certificate.getExtensionValue returns the extnValue still wrapped in a DER OCTET STRING,
    * so the bytes are decoded twice. The first pass reads the outer octet string, and the second
    * reads its contents as the extension's own ASN.1 structure. Returns null when the certificate
    * lacks the extension.
    */
   protected static ASN1Primitive getExtensionValue(X509Certificate cert, String oid) throws IOException {
      byte[] bytes = cert.getExtensionValue(oid);
      if (bytes == null) {
         return null;
      }
      ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(bytes));
      ASN1OctetString octs = (ASN1OctetString) aIn.readObject();
      aIn = new ASN1InputStream(new ByteArrayInputStream(octs.getOctets()));
      return aIn.readObject();
   }

   /**
    * Only the serial number and the issuer name hash are compared. Because the expected ID uses
    * SHA-256, a response whose ID was hashed with another algorithm has a different name hash and
    * is rejected.
    */
   private static void validateCertificateId(X509Certificate issuerCert, X509Certificate eeCert, CertificateID certificateId) throws CertificateEncodingException, OperatorCreationException, OCSPException, CertVerificationException {
      logger.info("Validazione certificate id");
      CertificateID expectedId = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(
	       new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE)),
	       new JcaX509CertificateHolder(issuerCert), eeCert.getSerialNumber());

      if (!expectedId.getSerialNumber().equals(certificateId.getSerialNumber())) {
         throw new CertVerificationException("Invalid certificate ID in response");
      }

      if (!Arrays.areEqual(expectedId.getIssuerNameHash(), certificateId.getIssuerNameHash())) {
         throw new CertVerificationException("Invalid certificate Issuer in response");
      }
      logger.info("Validazione certificate id completata");
   }

   private static void validateNonce(OCSPReq request, BasicOCSPResp basicOcspResp) throws IOException, CertVerificationException {
      // Both nonces are compared as complete encoded Extension structures, so the OID, the
      // critical flag and the value must all match byte for byte.
      byte[] reqNonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getEncoded();
      byte[] respNonce = basicOcspResp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getEncoded();
      if (!java.util.Arrays.equals(reqNonce, respNonce)) {
         throw new CertVerificationException("Invalid nonce in response");
      }

   }

   /**
    * Accepts the response if the issuer's key verifies it directly; otherwise it looks for a
    * delegated responder among the certificates embedded in the response. A delegate counts only
    * if it has the OCSP signing extended key usage, is itself signed by the issuer key, and has a
    * key that verifies the response.
    */
   private static void validateOCSPResponseSignature(X509Certificate issuerCert, BasicOCSPResp basicResp) throws OperatorCreationException, OCSPException, CertVerificationException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, IOException {
      //Provo prima con il certificato dell'emittente
      ContentVerifierProvider contentVerifierProvider = new JcaContentVerifierProviderBuilder().setProvider("BC").build(issuerCert.getPublicKey());
      if (basicResp.isSignatureValid(contentVerifierProvider)) {
         logger.info("OCSP Response Signed By Certificate Issuer");
         return;
      } else {
         X509CertificateHolder[] respCerts = basicResp.getCerts();
         if ((respCerts == null) || (respCerts.length == 0)) {
            logger.info("No Certs in Basic OCSP Response");
            throw new CertVerificationException("Invalid OCSP Response Signature");
         } else {
            boolean authorizedResponder = false;
            for (X509CertificateHolder respCert : respCerts) {
               X509Certificate x509RespCert = getX509Certificate(respCert);
               List<String> listExtendedKeyUsage = x509RespCert.getExtendedKeyUsage();
               // Certificates without an extended key usage extension cannot be delegated
               // responders and are skipped.
               if (listExtendedKeyUsage == null) {
                  continue;
               }
               boolean bIdKpOCSPSigning = false;
               for (String extKeyUsage : listExtendedKeyUsage) {
                  if (extKeyUsage.equals(KeyPurposeId.id_kp_OCSPSigning.getId())) {
                     bIdKpOCSPSigning = true;
                     break;
                  }
               }
               if (bIdKpOCSPSigning) {
                  try {
                     x509RespCert.verify(issuerCert.getPublicKey());
                  } catch (SignatureException sgnExcp) {
                     continue;
                  } catch (InvalidKeyException ikExcp) {
                     continue;
                  }
                  contentVerifierProvider = new JcaContentVerifierProviderBuilder().setProvider("BC").build(x509RespCert.getPublicKey());
                  if (basicResp.isSignatureValid(contentVerifierProvider)) {
                     logger.info("OCSP Response Signed By " + respCert.getSubject().toString());
                     authorizedResponder = true;
                     break;
                  }
               }
            }
            if (authorizedResponder) {
               return;
            } else {
               throw new CertVerificationException("Invalid OCSP Response Signature");
            }
         }
      }
   }

   /**
    * Converts the Bouncy Castle holder to a JCA certificate by re-parsing its DER encoding with an
    * X.509 CertificateFactory. The JCA form is what getExtendedKeyUsage and verify need above.
    */
   private static X509Certificate getX509Certificate(X509CertificateHolder x509CertHolder) throws CertificateException, IOException {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(x509CertHolder.getEncoded()));
   }

}
