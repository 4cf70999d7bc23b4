package it.ralvanex.armpclient.update;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File and version helpers of the updater.
 */
public class UpdaterUtils {

    private static final Logger logger = LoggerFactory.getLogger(UpdaterUtils.class);

    /**
     * @return true when a file can be created in the folder
     */
    public static boolean canWrite(File folder) {
        try {
            Files.delete(Files.createTempFile(folder.toPath(), "write", ".tmp"));
            return true;
        } catch (IOException | RuntimeException ex) {
            logger.info("Folder not writable: " + folder);
            return false;
        }
    }

    /**
     * @return true when the file is gone
     */
    public static boolean deleteFile(Path path) {
        try {
            Files.deleteIfExists(path);
            return true;
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Splits "1.4.2" or "1.4.2-SNAPSHOT" into major, minor, bugfix and version type; the type is
     * empty when the version has none.
     */
    public static String[] splitVersion(String version) {
        String[] typeSplit = version.split("-", 2);
        String[] numbers = typeSplit[0].split("\\.");
        return new String[]{numbers[0], numbers[1], numbers[2], typeSplit.length > 1 ? typeSplit[1] : ""};
    }
}
