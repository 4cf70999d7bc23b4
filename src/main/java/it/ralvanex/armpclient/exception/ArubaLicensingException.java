package it.ralvanex.armpclient.exception;

/**
 * Checked exception of the licensing client. The code tells the caller what went wrong, for
 * example X509_CERT_ERROR or FILE_NOT_EXIST; where a single string is given it is both the
 * message and the code, and a wrapped ArubaLicensingException passes its code on.
 */
public class ArubaLicensingException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;

    public ArubaLicensingException(String message, String code) {
        this(message, code, null);
    }

    public ArubaLicensingException(String message, String code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public ArubaLicensingException(String messageOrCode, Throwable cause) {
        this(messageOrCode, messageOrCode, cause);
    }

    public ArubaLicensingException(String messageOrCode) {
        this(messageOrCode, messageOrCode, null);
    }

    public ArubaLicensingException(Throwable cause) {
        super(cause);
        this.code = cause instanceof ArubaLicensingException ? ((ArubaLicensingException) cause).getCode() : null;
    }

    public String getCode() {
        return code;
    }
}
