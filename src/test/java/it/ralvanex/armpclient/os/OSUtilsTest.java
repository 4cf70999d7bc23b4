/*
 * Exercises OSUtils on a Unix-like host: the file-backed registry under the user's home, OS family
 * detection from os.name, the local IP and process id, and launching an external executable. The
 * tests that change user.home or os.name restore them in finally, because other code in the same
 * JVM reads those system properties.
 */
package it.ralvanex.armpclient.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.armpclient.TestSupport;
import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.os.OSUtils.OSType;
import it.ralvanex.armpclient.os.OSUtils.RegistryRoot;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class OSUtilsTest {

    /** On Unix the registry is agilib.conf under the user's home. */
    @Test
    void registryValueIsWrittenAndReadBackFromTheUsersConfFile() throws Exception {
        String home = System.getProperty("user.home");
        Path tmpHome = Files.createTempDirectory("home");
        System.setProperty("user.home", tmpHome.toString());
        try {
            // Reading before anything is written fails with REGISTRY_ROOT_NOT_VALID instead of
            // returning null.
            assertEquals("REGISTRY_ROOT_NOT_VALID", assertThrows(ArubaLicensingException.class,
                    () -> OSUtils.readRegistry(RegistryRoot.CURRENT_USER, "SOFTWARE\\Test", "Key")).getCode());
            OSUtils.writeRegistry(RegistryRoot.CURRENT_USER, "SOFTWARE\\Test", "Key", "value 1");
            // The backslash path SOFTWARE\Test becomes nested folders under .agilibJava, with
            // agilib.conf in the innermost one.
            assertTrue(Files.exists(tmpHome.resolve(".agilibJava/SOFTWARE/Test/agilib.conf")));
            assertEquals("value 1", OSUtils.readRegistry(RegistryRoot.CURRENT_USER, "SOFTWARE\\Test", "Key"));
            // A key that is absent from an existing file reads as null.
            assertNull(OSUtils.readRegistry(RegistryRoot.CURRENT_USER, "SOFTWARE\\Test", "Other"));
            // a second key is kept beside the first
            OSUtils.writeRegistry(RegistryRoot.CURRENT_USER, "SOFTWARE\\Test", "Other", "value 2");
            // Writing Other must keep the earlier Key entry in the same file.
            assertEquals("value 1", OSUtils.readRegistry(RegistryRoot.CURRENT_USER, "SOFTWARE\\Test", "Key"));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void checkOsTellsTheFamilyFromTheOsName() {
        String name = System.getProperty("os.name");
        try {
            // Windows and Mac are told apart by name, Linux and AIX both fall in the Unix family,
            // and SunOS is reported as Unsupported.
            String[][] cases = {{"Windows 11", "Windows"}, {"Mac OS X", "Mac"}, {"Linux", "Unix"}, {"AIX", "Unix"},
                    {"SunOS", "Unsupported"}};
            for (String[] c : cases) {
                System.setProperty("os.name", c[0]);
                assertEquals(OSType.valueOf(c[1]), OSUtils.checkOS());
            }
            System.setProperty("os.name", "FreeBSD");
            // On an os.name outside the supported families, registry calls throw
            // UNSUPPORTED_OPERATING_SYSTEM.
            assertEquals("UNSUPPORTED_OPERATING_SYSTEM", assertThrows(ArubaLicensingException.class,
                    () -> OSUtils.readRegistry(RegistryRoot.CURRENT_USER, "A", "B")).getCode());
        } finally {
            System.setProperty("os.name", name);
        }
    }

    @Test
    void ipAndPidAreThisMachines() {
        InetAddress ip = OSUtils.getIP();
        // getIP may return null; when it returns an address, that address must be neither loopback
        // nor IPv6.
        if (ip != null) {
            assertFalse(ip.isLoopbackAddress());
            assertFalse(ip instanceof Inet6Address);
        }
        assertEquals(ProcessHandle.current().pid(), OSUtils.getCurrentProcessPid());
    }

    @Test
    void launchStartsTheExecutableWithItsParameters() throws Exception {
        Path dir = Files.createTempDirectory("launch");
        Path tool = dir.resolve("tool.sh");
        Files.writeString(tool, "#!/bin/sh\necho \"$@\" > \"" + dir.resolve("args.txt") + "\"\n");
        // Setting the interrupt flag first checks that launch still starts the process from an
        // interrupted thread.
        Thread.currentThread().interrupt(); // as the update retry's thread, interrupted by its shutdown
        try {
            assertTrue(OSUtils.launch(tool.toString(), new String[]{"-a", "b c"}));
        } finally {
            // Thread.interrupted clears the flag so it does not carry over to later code on this
            // thread.
            Thread.interrupted();
        }
        // launch can return before the script has run, so the test polls first for the file and
        // then for its full content.
        assertTrue(TestSupport.await(() -> Files.exists(dir.resolve("args.txt"))));
        // "b c" is passed as one argument, but echo joins its arguments with spaces, so the line
        // reads "-a b c".
        assertTrue(TestSupport.await(() -> readQuietly(dir.resolve("args.txt")).equals("-a b c\n")));
        // A missing executable makes launch return false rather than throw.
        assertFalse(OSUtils.launch(dir.resolve("missing").toString(), new String[0]));
    }

    /**
     * Any read error, such as a file not yet written, gives an empty string, so the await loop
     * keeps polling.
     */
    private static String readQuietly(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception ex) {
            return "";
        }
    }
}
