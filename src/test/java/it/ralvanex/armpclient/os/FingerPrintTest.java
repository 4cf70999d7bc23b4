/*
 * Checks that FingerPrint gives the same values when read twice and fills PingRequest from the
 * running JVM and host. It also checks that the reported disk space follows the folder of the
 * machine bin path and is absent when no path is set.
 */
package it.ralvanex.armpclient.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.armpclient.licensing.bean.PingRequest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class FingerPrintTest {

    @Test
    void fingerprintIsStableAndFillsThePingRequest() throws Exception {
        FingerPrint first = new FingerPrint();
        first.initFingerPrint();
        FingerPrint second = new FingerPrint();
        second.initFingerPrint();
        assertNotNull(first.getCpuID());
        assertNotNull(first.getBaseID());
        // Two separate instances must produce equal toString output, so the fingerprint does not
        // change between readings.
        assertEquals(first.toString(), second.toString());

        PingRequest ping = FingerPrint.getPingRequest();
        // Expects LINUX, so this assertion holds only when the test runs on a Linux host.
        assertEquals("LINUX", ping.getOperating_system_type());
        assertEquals(System.getProperty("java.version"), ping.getRuntime_version());
        assertTrue(ping.getMemory() > 0);
    }

    @Test
    void machineBinPathGivesTheFreeDiskSpaceInMiB() throws Exception {
        Path bin = Files.createTempFile("MachineID", ".bin");
        FingerPrint.setMachineBinPath(bin.toString());
        // Dividing bytes by 1048576 (1024 × 1024) gives MiB; the tolerance of 1 allows for free
        // space changing between the two readings.
        long free = new File(bin.toString()).getFreeSpace() / 1048576L;
        assertTrue(Math.abs(FingerPrint.getPingRequest().getDisk_space() - free) <= 1);

        FingerPrint.setMachineBinPath(bin + ".missing");
        assertNotNull(FingerPrint.getPingRequest().getDisk_space());
        // With no path set, disk space is left null rather than read from some default folder.
        FingerPrint.setMachineBinPath(null);
        assertNull(FingerPrint.getPingRequest().getDisk_space());
    }
}
