/*
 * Checks LicensingTransaction one call at a time against a Recorder whose answers each test
 * chooses, asserting the method and URI hit, the JSON or bytes sent, and the error code raised.
 * Each test builds its transaction through transaction(), which starts a new server and a working
 * folder pointing at it. The server field is shared with stopServer, which closes it after every
 * test. Error answers carry errorCode and errorDescrition fields, which the assertions read back
 * as the exception's code and message.
 */
package it.ralvanex.armpclient.licensing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.armpclient.TestSupport;
import it.ralvanex.armpclient.TestSupport.Answer;
import it.ralvanex.armpclient.TestSupport.Recorder;
import it.ralvanex.armpclient.TestSupport.Request;
import it.ralvanex.armpclient.exception.ArubaLicensingException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The licensing server here always refuses: each test checks what the request carried and that
 * the refusal reaches the caller.
 */
class LicensingTransactionTest {

    /**
     * A 403 answer with code LICENSE_NOT_ACTIVE, which the tests expect to surface unchanged as
     * the exception's code.
     */
    private static final Answer REFUSAL = Answer.json(403,
            "{\"errorCode\":\"LICENSE_NOT_ACTIVE\",\"errorDescrition\":\"refused\"}");

    private Recorder server;

    /**
     * Must be called once in each test before anything touches the server field, since it both
     * creates and assigns the server that stopServer closes.
     */
    private LicensingTransaction transaction(Function<Request, Answer> answers) throws Exception {
        server = new Recorder(answers);
        return new LicensingTransaction(TestSupport.workingDir(server.url("/armp/")).toString(), null);
    }

    @AfterEach
    void stopServer() {
        server.close();
    }

    private static void assertRefused(String code, Executable call) {
        // Asserts both that the call throws ArubaLicensingException and that the exception's code
        // equals the given one.
        assertEquals(code, assertThrows(ArubaLicensingException.class, call).getCode());
    }

    @Test
    void pingSendsHostDescriptionAndFailsOnInactiveLicenceOnlyWhenAsked() throws Exception {
        LicensingTransaction transaction = transaction(r -> Answer.json(200, "{\"active\":false}"));
        // With the second argument false, an inactive answer comes back as a result; with it true,
        // the same answer becomes a LICENSE_NOT_ACTIVE exception.
        assertFalse(transaction.ping("MID-1", false).isActive());
        assertRefused("LICENSE_NOT_ACTIVE", () -> transaction.ping("MID-1", true));
        Request request = server.requests.get(0);
        // The machine id travels as a query parameter, while the host description, here with
        // runtime_type JAVA, goes in the body.
        assertEquals("/armp/ping?machine_id=MID-1", request.uri());
        assertTrue(request.text().contains("\"runtime_type\":\"JAVA\""));
    }

    @Test
    void policiesCarryMachineNameAndValueAndTheServersCodeReachesTheCaller() throws Exception {
        // Calls to query-policy get a 404 with POLICY_NOT_FOUND; every other call gets a 200 whose
        // body reports success false with its own code.
        LicensingTransaction transaction = transaction(r -> r.uri().endsWith("query-policy")
                ? Answer.json(404, "{\"errorCode\":\"POLICY_NOT_FOUND\",\"errorDescrition\":\"no policy\"}")
                : Answer.json(200, "{\"name\":\"signatures\",\"value\":\"10\",\"success\":false,"
                        + "\"errorCode\":\"POLICY_LIMIT_EXCEEDED\",\"errorDescrition\":\"limit\"}"));
        ArubaLicensingException ex = assertThrows(ArubaLicensingException.class,
                () -> transaction.queryPolicy("MID-1", "signatures"));
        assertEquals("POLICY_NOT_FOUND", ex.getCode());
        // The server's errorDescrition becomes the exception message.
        assertEquals("no policy", ex.getMessage());
        // A 200 answer is still refused when its body says success is false, and the code is taken
        // from that body.
        assertRefused("POLICY_LIMIT_EXCEEDED", () -> transaction.updatePolicy("MID-1", "signatures", 5));

        // queryPolicy sends only the machine id and the policy name.
        assertEquals("{\"machine_id\":\"MID-1\",\"name\":\"signatures\"}", server.requests.get(0).text());
        assertEquals("/armp/update-policy", server.requests.get(1).uri());
        // The value goes as a JSON number, and mode ADD is sent although the caller passed only
        // the name and 5.
        assertEquals("{\"machine_id\":\"MID-1\",\"name\":\"signatures\",\"value\":5,\"mode\":\"ADD\"}",
                server.requests.get(1).text());
    }

    /** Each exchange reaches its own endpoint with what the caller gave. */
    @Test
    void dutiesInformationAndPayloadsReachTheirOwnEndpoints() throws Exception {
        LicensingTransaction transaction = transaction(r -> REFUSAL);
        assertRefused("LICENSE_NOT_ACTIVE", transaction::getDuty);
        assertRefused("LICENSE_NOT_ACTIVE", () -> transaction.postInfo("info text"));
        assertRefused("LICENSE_NOT_ACTIVE", () -> transaction.getPayLoad("cfg a"));
        assertRefused("LICENSE_NOT_ACTIVE", () -> transaction.postPayLoad("cfg", new byte[]{1, 2, 3}));
        List<Request> requests = server.requests;
        // The payload name is form-encoded in the query string, so the space in "cfg a" becomes a
        // plus sign.
        assertEquals(List.of("GET /armp/duty", "POST /armp/info", "GET /armp/get-payload?name=cfg+a",
                "POST /armp/post-payload?name=cfg"), requests.stream().map(r -> r.method() + " " + r.uri()).toList());
        assertEquals("info text", requests.get(1).text());
        // The payload bytes are the raw request body, with no Base64 encoding.
        assertArrayEquals(new byte[]{1, 2, 3}, requests.get(3).body());
    }

    /** A refused voucher leaves MachineID.bin as it was and writes no signature. */
    @Test
    void signSendsVoucherAndMachineIdAndKeepsFilesOnRefusal() throws Exception {
        LicensingTransaction transaction = transaction(r -> REFUSAL);
        Path bin = Files.createTempFile("MachineID", ".bin");
        Files.write(bin, new byte[]{10, 20, 30});
        // The signature path is the bin path plus .sign, which the final assertion checks was
        // never created.
        assertRefused("LICENSE_NOT_ACTIVE", () -> transaction.sign("VOUCHER", bin.toString(), bin + ".sign", "host"));
        String body = server.requests.get(0).text();
        assertTrue(body.contains("\"voucher\":\"VOUCHER\""));
        // The machine-id file's bytes are sent Base64-encoded: 10, 20, 30 give the bits 000010
        // 100001 010000 011110, which encode as "ChQe".
        assertTrue(body.contains("\"machine_id\":\"" + Base64.getEncoder().encodeToString(new byte[]{10, 20, 30}) + "\""));
        assertTrue(body.contains("\"extra_info\":\"host\""));
        // The bin file must still hold its three original bytes after the refusal.
        assertArrayEquals(new byte[]{10, 20, 30}, Files.readAllBytes(bin));
        assertFalse(Files.exists(Path.of(bin + ".sign")));
    }

    @Test
    void answersThatAreNotTheServersErrorsAndUnreachableServersHaveTheirOwnCodes() throws Exception {
        // A 502 answer with a plain-text body is not the server's JSON error format, so the code
        // is SERVER_ERROR rather than anything taken from the body.
        LicensingTransaction transaction = transaction(r -> new Answer(502, "Bad gateway".getBytes(StandardCharsets.UTF_8)));
        assertRefused("SERVER_ERROR", transaction::getDuty);
        // Once the server is closed, the next connection fails, and that failure must give
        // CONNECTION_ERROR.
        server.close();
        assertRefused("CONNECTION_ERROR", transaction::getDuty);
    }
}
