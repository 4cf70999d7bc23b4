package it.ralvanex.armpclient.commons;

import it.ralvanex.armpclient.exception.ArubaLicensingException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helpers shared by the licensing classes.
 */
public class LicensingCommons {

    /**
     * @return the name of this host
     */
    public static String getHostName() throws ArubaLicensingException {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            throw new ArubaLicensingException("HOSTNAME_ERROR", ex);
        }
    }
}
