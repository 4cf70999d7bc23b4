package config;

import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.utils.LicensingUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Classe utilizzata per la lettura del file di properties
 */
public class LicensingProperties {
    
    /**
     * Funzione utilizzata per estrarre il valore della chiave indicata
     * @param workingDir directory in cui cercare il file di properties esterno
     * @param keyProperty chiave di cui ottenere il valore
     * @return restituisce il valore della coppia chiave valore
     * @throws ArubaLicensingException se il file di properties non è leggibile
     */
    public static String getPropValues(String workingDir, String keyProperty) throws ArubaLicensingException { 
        InputStream inputStream = null;
        String result = null;
        String propFileName;
        
        try {
            Properties prop = new Properties();
            propFileName = workingDir + File.separator + LicensingDefines.EXTERNAL_PROPERTIES_FILE_NAME;
            
            // An empty workingDir skips the external file and uses the bundled resource; a null
            // workingDir throws NullPointerException, which the catch below does not wrap.
            if (!workingDir.isEmpty() && Files.exists(Paths.get(propFileName))) { 
                inputStream = new FileInputStream(propFileName);
            } else {
                propFileName = "it/ralvanex/licensing/conf/licensing.properties";
                inputStream = LicensingUtils.resourceInputStream(propFileName);
            }
            
            if (inputStream != null) prop.load(inputStream);
            else {
                // This is caught just below and rewrapped as PROPERTIES_NOT_FOUND, so callers see
                // it only as the cause.
                throw new ArubaLicensingException("Property file '" + propFileName + "' not found in the classpath", "PROPERTIES_NOT_FOUND");
            }
            
            // Gives null when the key is missing; an external file replaces the bundled properties
            // entirely instead of overlaying them.
            result = prop.getProperty(keyProperty);
        } catch (IOException | ArubaLicensingException e ) { throw new ArubaLicensingException("PROPERTIES_NOT_FOUND", e); } 
        finally {try {
            // A failure while closing is also reported as PROPERTIES_NOT_FOUND.
            if (inputStream != null) { inputStream.close(); }} catch (IOException ex) { throw new ArubaLicensingException("PROPERTIES_NOT_FOUND", ex); }
        }
        
        return result;
    }
}
