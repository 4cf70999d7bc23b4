/*
 * Checked exception for a failed revocation check of a certificate; unlike ArubaLicensingException
 * it carries no code, only a message and an optional cause.
 */
package it.ralvanex.armpclient.exception;

/**
 * A certificate's revocation status could not be verified.
 */
public class CertVerificationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CertVerificationException(String message) {
        super(message);
    }

    public CertVerificationException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertVerificationException(Throwable cause) {
        super(cause);
    }
}
