/*
 * Tests the Updater end to end against a local HTTP server that serves a fresh temporary data
 * folder. Before each test, two signed products are published into that folder: app 1.1.0 in
 * release, which depends on tool 1.0.0 in tools, a package holding a shell script that writes its
 * arguments into args.txt. A test learns what the Updater handed to the tool by reading that file.
 * The helper update() records every state the Updater reports and waits for its end result, so the
 * last recorded state shows where an update stopped.
 */
package it.ralvanex.armpclient.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import it.ralvanex.armpclient.TestSupport;
import it.ralvanex.armpclient.protobuf.MachineIDProto;
import it.ralvanex.armpclient.update.bean.Classifier;
import it.ralvanex.armpclient.update.bean.EndUpdateRequest;
import it.ralvanex.armpclient.update.bean.StartUpdateRequest;
import it.ralvanex.armpclient.update.bean.UpdateType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the update server stand-in of stubs/ answering from the signed manifests and
 * packages that the test publishes.
 */
class UpdaterTest {

    /**
     * Signing key pair and its self-signed certificate, made once for the whole class; every
     * manifest signature in every test uses them.
     */
    private static KeyPair key;
    private static X509Certificate cert;

    /**
     * A new server is started for each test and stopped after it.
     */
    private HttpServer server;
    /**
     * Folder the server serves files from; tests edit files in it to change what the server
     * offers.
     */
    private Path data;
    /**
     * Working folder whose settings name this test's server URL.
     */
    private Path app;
    /**
     * File that the tool's script writes its command line into; it exists only if the tool was
     * run.
     */
    private Path args;
    /**
     * Every state the Updater reported, in order; the last element tells where the update ended.
     */
    private final List<String> states = new ArrayList<>();

    @BeforeAll
    static void makeSigner() throws Exception {
        key = TestSupport.keyPair();
        cert = TestSupport.selfSigned("CN=Update signer", key);
    }

    @BeforeEach
    void publish() throws Exception {
        // A fresh folder per test keeps one test's edits to published files from reaching the
        // next.
        data = Files.createTempDirectory("updates");
        // Port 0 takes a free port, so the port is read back from the server when building the URL
        // below.
        server = standin.ArmpServerStandIn.start(0, data);
        // The URL ends in /armp/, and the server picks the endpoint from the last path segment.
        app = TestSupport.workingDir("http://127.0.0.1:" + server.getAddress().getPort() + "/armp/");
        // args.txt sits inside the data folder, so every test has its own copy and a missing file
        // means the tool never ran.
        args = data.resolve("args.txt");
        // Offers app 1.1.0 as a Desktop artifact, with a non-optional dependency on tool 1.0.0 for
        // linux.
        publish("release", "app", "1.1.0", "Desktop", zip("app.jar", "new app"),
                "[{\"name\":\"tool\",\"classifier\":\"linux\",\"version\":\"1.0.0\",\"optional\":false}]");
        // The tool is published as an UpdaterTool in its own folder. The server leaves UpdaterTool
        // manifests out of get_update answers, but finds a dependency manifest by name in any
        // folder.
        publish("tools", "tool", "1.0.0", "UpdaterTool", zip("tool.sh", "#!/bin/sh\necho \"$@\" > \"" + args + "\"\n"), "[]");
    }

    @AfterEach
    void stop() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Writes three files that share the name name-linux-version. For example, publish("tools",
     * "tool", "1.0.0", ...) gives tools/tool-linux-1.0.0.apkg,
     * tools/tool-linux-1.0.0-Manifest.json and tools/tool-linux-1.0.0-Manifest.json.p7m. The
     * classifier is always linux, to match the Classifier.LINUX that update() passes.
     */
    private void publish(String folder, String name, String version, String type, byte[] apkg, String dependencies)
            throws Exception {
        Path dir = Files.createDirectories(data.resolve(folder));
        String file = name + "-linux-" + version;
        Files.write(dir.resolve(file + ".apkg"), apkg);
        // apkgHash is the Base64 SHA-256 of the exact package bytes, which ties the package to the
        // signed manifest. The dependencies text is inserted raw, so it must already be a JSON
        // array.
        String manifest = "{\"name\":\"" + name + "\",\"version\":\"" + version + "\",\"classifier\":\"linux\","
                + "\"artifactType\":\"" + type + "\",\"apkgHash\":\"" + Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(apkg)) + "\",\"moduleFiles\":[],\"dependencies\":" + dependencies + "}";
        Files.writeString(dir.resolve(file + "-Manifest.json"), manifest);
        // The signature covers this exact manifest string. Rewriting the manifest file later
        // without signing again makes verification fail, which the last test relies on.
        Files.write(dir.resolve(file + "-Manifest.json.p7m"), sign(manifest));
    }

    /**
     * Builds CMS SignedData with one SHA256withRSA signer and that signer's certificate included.
     * Passing false to generate leaves the content out, so the .p7m is detached and only verifies
     * against the separate manifest file.
     */
    private static byte[] sign(String content) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate()), cert));
        generator.addCertificate(new JcaX509CertificateHolder(cert));
        return generator.generate(new CMSProcessableByteArray(content.getBytes(StandardCharsets.UTF_8)), false).getEncoded();
    }

    /**
     * A one-entry zip archive built in memory.
     */
    private static byte[] zip(String entry, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        // The try block has already closed the zip stream, which writes the archive's central
        // directory; reading the bytes inside the block would give an incomplete archive.
        return bytes.toByteArray();
    }

    /** Runs an Updater built as ARMPClient builds it and returns its end notification. */
    private boolean update(String version, DownloadUpdateGate gate) throws Exception {
        // Completed by the Updater's end callback with its success flag.
        CompletableFuture<Boolean> end = new CompletableFuture<>();
        // Only setState is recorded; the minimum, maximum and value calls are ignored.
        ProgressIndicator progress = new ProgressIndicator() {
            public void setMinimum(int minimum) {
            }

            public void setMaximum(int maximum) {
            }

            public void setValue(double value) {
            }

            public void setState(String state) {
                states.add(state);
            }
        };
        // The same indicator is passed for both progress parameters, so states from either end up
        // in one list.
        new Updater(MachineIDProto.MachineID.newBuilder().setIdentifier("MID-1").build(), app.toString(), gate,
                () -> true, version, Classifier.LINUX, UpdateType.RELEASE, null, progress, progress, end::complete, null)
                .start();
        // Waits at most 30 seconds, so a hung update fails the test with a TimeoutException
        // instead of blocking the build.
        return end.get(30, TimeUnit.SECONDS);
    }

    /**
     * Opens an update session directly. The server keeps a single open session and refuses any
     * other start while one is open.
     */
    private String openSession() throws Exception {
        return new UpdateTransaction(app.toString(), null).startUpdate(new StartUpdateRequest()).getSessionId();
    }

    @Test
    void newerVersionIsDownloadedAndHandedToTheUpdaterTool() throws Exception {
        // An existing manifest in the working folder, which the expected command line names after
        // -remove.
        Files.writeString(app.resolve("old-linux-1.0.0-Manifest.json"), "{}");
        // a finished update's marker whose folder is already gone is cleared
        Files.writeString(app.resolve("update.tmp"), "%done%" + data.resolve("gone") + "\n");
        // The gate answers yes, so the download goes ahead.
        assertTrue(update("1.0.0", () -> true));
        // Polls until the tool's script has written its arguments.
        assertTrue(TestSupport.await(() -> Files.exists(args)));
        String line = Files.readString(args).trim();
        // Canonical paths are compared because a temporary folder reached through a symbolic link
        // would otherwise give a different string.
        String tmpFile = app.toFile().getCanonicalPath() + "/update.tmp";
        // Expected command line: -install <working folder> -apkgs <absolute path of the downloaded
        // package> -remove <old manifest> -pid <this JVM's pid> -tmpFile <update.tmp>.
        assertTrue(line.startsWith("-install " + app.toFile().getCanonicalPath() + " -apkgs /"), line);
        assertTrue(line.endsWith("/app-linux-1.1.0.apkg -remove old-linux-1.0.0-Manifest.json -pid "
                + ProcessHandle.current().pid() + " -tmpFile " + tmpFile), line);
        // update.tmp now names the download folder under java.io.tmpdir; the resume test below
        // writes the same kind of entry by hand.
        assertTrue(Files.readString(Path.of(tmpFile)).startsWith(System.getProperty("java.io.tmpdir")));
        assertEquals("Launch updater", states.get(states.size() - 1));
    }

    @Test
    void downloadedUpdateIsResumedFromUpdateTmpWithoutANewSession() throws Exception {
        // A folder that stands for an earlier download. Its package bytes cannot match the hash in
        // the signed manifest.
        Path downloaded = Files.createTempDirectory("apkg_up");
        Files.writeString(downloaded.resolve("app-linux-1.1.0.apkg"), "cut short");
        // update.tmp naming that folder makes the Updater resume from it instead of starting over.
        Files.writeString(app.resolve("update.tmp"), downloaded + "\n");
        // A session is already open, and a fresh update would be refused for that. The update
        // still succeeds, which shows that resuming does not ask for a session.
        openSession();
        // A gate that says no stops a fresh update, as the next test shows; success here means
        // resuming does not consult the gate.
        assertTrue(update("1.0.0", () -> false));
        assertTrue(TestSupport.await(() -> Files.exists(args)));
        // the damaged kept package is fetched again and handed over once
        String line = Files.readString(args);
        // The trailing space keeps the match from hitting a longer name that merely starts with
        // this path.
        String apkg = downloaded.toFile().getCanonicalPath() + "/app-linux-1.1.0.apkg ";
        assertTrue(line.contains(" -apkgs " + apkg), line);
        // The first and last positions are equal, so the package is named exactly once.
        assertEquals(line.indexOf(apkg), line.lastIndexOf(apkg), line);
    }

    @Test
    void updateEndsWithoutTheToolWhenNothingNewRefusedDeniedOrUnsigned() throws Exception {
        // The server offers only versions strictly above the current one, and 1.1.0 is the newest
        // published, so nothing is found.
        assertFalse(update("1.1.0", null));
        assertEquals("No update found", states.get(states.size() - 1));

        // another session is open: refused and rescheduled
        String session = openSession();
        // The refusal is reported as a false end result, not as an exception.
        assertFalse(update("1.0.0", null));
        assertEquals("Session not available. Try later", states.get(states.size() - 1));
        // Closes the session by its id; the server clears it only when the id matches, so the
        // later steps can open one again.
        new UpdateTransaction(app.toString(), null).endUpdate(endRequest(session));

        // the download gate says no, and the session is closed again
        assertFalse(update("1.0.0", () -> false));
        assertEquals("Stop update", states.get(states.size() - 1));
        // Opening a session now succeeds, which shows that the Updater ended its own session after
        // the gate refused.
        String reopened = openSession();
        assertNotNull(reopened);
        new UpdateTransaction(app.toString(), null).endUpdate(endRequest(reopened));

        // the module is installed at that version
        Files.copy(data.resolve("release/app-linux-1.1.0-Manifest.json"), app.resolve("app-linux-1.1.0-Manifest.json"));
        // The current version is still given as 1.0.0, but the manifest in the working folder
        // shows 1.1.0 already installed.
        assertFalse(update("1.0.0", null));
        assertEquals("No updated module found", states.get(states.size() - 1));

        // the signature holds no signer
        Files.delete(app.resolve("app-linux-1.1.0-Manifest.json"));
        Path signature = data.resolve("release/app-linux-1.1.0-Manifest.json.p7m");
        byte[] signed = Files.readAllBytes(signature);
        CMSSignedDataGenerator noSigner = new CMSSignedDataGenerator();
        noSigner.addCertificate(new JcaX509CertificateHolder(cert));
        // A detached CMS structure with a certificate but no signer info, over empty content.
        Files.write(signature, noSigner.generate(new CMSProcessableByteArray(new byte[0]), false).getEncoded());
        assertFalse(update("1.0.0", null));
        assertEquals("Downlaod update metadata", states.get(states.size() - 1));
        // The real signature is restored, so the next step differs from a good update in one way
        // only.
        Files.write(signature, signed);

        // the package does not match the hash of its signed manifest
        Files.write(data.resolve("release/app-linux-1.1.0.apkg"), zip("app.jar", "forged"));
        assertFalse(update("1.0.0", null));
        assertEquals("Download updated module", states.get(states.size() - 1));

        // a dependency's manifest does not match its signature
        Files.writeString(data.resolve("tools/tool-linux-1.0.0-Manifest.json"), "{\"name\":\"tool\"}");
        assertFalse(update("1.0.0", null));
        assertEquals("Downlaod update metadata", states.get(states.size() - 1));

        // the manifest does not match its signature
        Files.writeString(data.resolve("release/app-linux-1.1.0-Manifest.json"), "{\"name\":\"app\"}");
        assertFalse(update("1.0.0", null));
        assertEquals("Downlaod update metadata", states.get(states.size() - 1));
        // None of the refused or failed updates ran the tool.
        assertFalse(Files.exists(args));
    }

    private static EndUpdateRequest endRequest(String session) {
        EndUpdateRequest request = new EndUpdateRequest();
        request.setSessionId(session);
        return request;
    }
}
