package it.ralvanex.armpclient;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Helpers of the tests: a recording HTTP server on 127.0.0.1, working folders pointed at it, keys
 * and certificates.
 */
public final class TestSupport {

    public static final long DAY = 86_400_000L;

    /** A request received by a Recorder. */
    public record Request(String method, String uri, byte[] body) {
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** An answer of a Recorder. */
    public record Answer(int status, byte[] body) {
        public static Answer json(int status, String json) {
            return new Answer(status, json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** HTTP server on 127.0.0.1 that keeps every request and answers with the given function. */
    public static final class Recorder implements AutoCloseable {
        public final List<Request> requests = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        public Recorder(Function<Request, Answer> answers) throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                        exchange.getRequestBody().readAllBytes());
                requests.add(request);
                Answer answer = answers.apply(request);
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(answer.status(), answer.body().length == 0 ? -1 : answer.body().length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer.body());
                }
            });
            server.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    /**
     * A new working folder whose smfld.xorg points the library at baseUrl.
     */
    public static Path workingDir(String baseUrl) throws IOException {
        Path dir = Files.createTempDirectory("armp");
        Files.writeString(dir.resolve("smfld.xorg"), "armp.server.url=" + baseUrl + "\n");
        return dir;
    }

    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * A certificate of subject for key, issued by issuer and signed with signer, valid from
     * notBefore for days days, with the given extensions (pairs of Extension oid and encodable
     * value).
     */
    public static X509Certificate certificate(String subject, KeyPair key, String issuer, PrivateKey signer,
            Date notBefore, int days, Object... extensions) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name(issuer),
                BigInteger.valueOf(System.nanoTime()), notBefore, new Date(notBefore.getTime() + days * DAY),
                name(subject), key.getPublic());
        for (int i = 0; i < extensions.length; i += 2) {
            builder.addExtension((ASN1ObjectIdentifier) extensions[i], false, (ASN1Encodable) extensions[i + 1]);
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    /** The name as Java writes it, most specific part first. */
    private static X500Name name(String dn) {
        return X500Name.getInstance(new X500Principal(dn).getEncoded());
    }

    /** A self-signed certificate valid from yesterday for a year. */
    public static X509Certificate selfSigned(String subject, KeyPair key) throws Exception {
        return certificate(subject, key, subject, key.getPrivate(), new Date(System.currentTimeMillis() - DAY), 365);
    }

    /** Waits up to 20 seconds for the condition. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    private TestSupport() {
    }
}
