/*
 * Drives AnalyticsCollector end to end against a recording server. Records are cached in a file
 * whose content is not plain text, sent in the background with the machine id, and the cache is
 * cut back to a single header line after a send. The static block shortens the cache's startup
 * delay and period, so sends happen within the few seconds the test waits. A second test runs a
 * caller in a child JVM to check where a bare cache file name ends up and that the process still
 * exits.
 */
package it.ralvanex.armpclient.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.ralvanex.armpclient.TestSupport;
import it.ralvanex.armpclient.TestSupport.Answer;
import it.ralvanex.armpclient.TestSupport.Recorder;
import it.ralvanex.armpclient.analytics.data.StatTypes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AnalyticsCollectorTest {

    static {
        // Set in a static initializer so the values are in place before any test in this class
        // first uses the collector.
        System.setProperty("armp.stats.cache.startup", "0");
        System.setProperty("armp.stats.cache.period", "1");
    }

    @Test
    void statisticsAreCachedEncryptedSentWithTheMachineIdAndReset() throws Exception {
        Path home = Files.createTempDirectory("home");
        System.setProperty("user.home", home.toString());
        Path cache = home.resolve("stats.db");
        Map<String, List<String>> cacheWhenSent = new ConcurrentHashMap<>();
        try (Recorder server = new Recorder(r -> {
            // The handler copies the cache file's lines at the moment each request arrives, keyed
            // by request body, so the test can later check what was on disk during the send.
            cacheWhenSent.put(r.text(), readLines(cache));
            return Answer.json(200, "{}");
        })) {
            Path workingDir = TestSupport.workingDir(server.url("/armp/"));
            // A cache path inside a folder that does not exist makes inizialize throw IOException
            // rather than create the folder.
            assertThrows(IOException.class, () -> AnalyticsCollector.inizialize(home.resolve("no/stats.db").toString(),
                    workingDir.toString(), null, "MID-1"));
            AnalyticsCollector.inizialize(cache.toString(), workingDir.toString(), null, "MID-1");
            AnalyticsCollector collector = AnalyticsCollector.getInstance();
            // A count of 3 must arrive as a single general_data entry with count 3.
            assertTrue(collector.addGeneralData(StatTypes.SIGNATURE, 3));
            assertTrue(collector.addCardData("3B:FF:18", "SN-42", new Date(0)));

            // General data and card data go out as two separate requests to /armp/stats; the json
            // helper picks each one by the field it carries.
            assertTrue(TestSupport.await(() -> server.requests.size() == 2));
            JsonNode card = json("/armp/stats", server, "card_data");
            assertEquals("MID-1", card.get("machine_id").asText());
            assertEquals("MID-1", card.get("card_data").get(0).get("machineId").asText());
            assertEquals("3B:FF:18", card.get("card_data").get(0).get("atr").asText());
            JsonNode general = json("/armp/stats", server, "general_data").get("general_data").get(0);
            assertEquals("SIGNATURE", general.get("type").asText());
            assertEquals(3, general.get("count").asInt());

            // while sent, the cache held the header and the records, none of them in plain text
            for (List<String> lines : cacheWhenSent.values()) {
                // At least two lines: the header and at least one record.
                assertTrue(lines.size() >= 2);
                // The (?s) flag lets the dot cross line breaks, so the match fails if the ATR, the
                // serial, the stat type name or a year starting with 20 appears anywhere in the
                // file.
                assertFalse(String.join("\n", lines).matches("(?s).*(3B:FF:18|SN-42|SIGNATURE|20\\d\\d-).*"));
            }
            // After a successful send, the cache shrinks back to its single header line.
            assertTrue(TestSupport.await(() -> readLines(cache).size() == 1));

            // without a machine id nothing is sent, and the cache is reset all the same
            AnalyticsCollector.inizialize(cache.toString(), workingDir.toString(), null, null);
            assertTrue(collector.addGeneralData(StatTypes.VERIFICATION));
            // With a null machine id, the VERIFICATION record is dropped rather than sent, so
            // after MID-1 is restored the request count stays at 2 and the cache at one line.
            Thread.sleep(2500);
            AnalyticsCollector.inizialize(cache.toString(), workingDir.toString(), null, "MID-1");
            Thread.sleep(2500);
            assertEquals(2, server.requests.size());
            assertEquals(1, readLines(cache).size());

            // a send that fails on a mistyped port does not stop the later ones
            Files.writeString(workingDir.resolve("smfld.xorg"), "armp.server.url=http://127.0.0.1:99999/armp/\n");
            assertTrue(collector.addGeneralData(StatTypes.VERIFICATION));
            Thread.sleep(2500);
            Files.writeString(workingDir.resolve("smfld.xorg"), "armp.server.url=" + server.url("/armp/") + "\n");
            assertTrue(collector.addGeneralData(StatTypes.VERIFICATION));
            // A third request arriving shows that the failed send did not stop the later ones.
            assertTrue(TestSupport.await(() -> server.requests.size() == 3));
        }
    }

    /** A short-lived calling program that keeps its cache under a bare file name. */
    public static class ShortLivedCaller {
        public static void main(String[] args) throws Exception {
            // The bare name stats.db resolves against the child's working directory, which the
            // test sets to its temp folder.
            AnalyticsCollector.inizialize("stats.db", ".", null, null);
            AnalyticsCollector.getInstance().addGeneralData(StatTypes.SIGNATURE);
            // The child does not run the outer class's static block, so the shortened cache
            // timings are not set in this process.
            Thread.sleep(1500);
        }
    }

    @Test
    void aShortLivedCallerKeepsItsCacheInItsFolderAndEnds() throws Exception {
        Path dir = Files.createTempDirectory("caller");
        // Starts a separate JVM with this class path, with both user.home and the working
        // directory set to the new temp folder.
        Process caller = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"), ShortLivedCaller.class.getName())
                .directory(dir.toFile()).inheritIO().start();
        try {
            // The child must exit on its own within 20 seconds, so passing means nothing the
            // collector started kept the JVM running after main returned.
            assertTrue(caller.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, caller.exitValue());
            // The cache was created in the child's folder with two lines: the header and one
            // record.
            assertEquals(2, readLines(dir.resolve("stats.db")).size());
        } finally {
            // Kills a hung child so it does not outlive the test; for a process that has already
            // exited, it has no effect.
            caller.destroyForcibly();
        }
    }

    /**
     * Returns the first recorded request to the given URI whose JSON body has the field. Every
     * recorded body is parsed along the way, so a body that is not JSON makes readTree throw.
     */
    private static JsonNode json(String uri, Recorder server, String field) throws IOException {
        for (TestSupport.Request request : server.requests) {
            JsonNode node = new ObjectMapper().readTree(request.body());
            if (request.uri().equals(uri) && node.has(field)) {
                return node;
            }
        }
        throw new AssertionError("no " + field + " sent");
    }

    /**
     * A missing or unreadable file reads as an empty list, so await loops can poll before the file
     * exists.
     */
    private static List<String> readLines(Path file) {
        try {
            return Files.readAllLines(file);
        } catch (IOException ex) {
            return List.of();
        }
    }
}
