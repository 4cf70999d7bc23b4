/*
 * Stand-in for the licensing server, which cannot be had here: licensing, update and statistics
 * endpoints on 127.0.0.1 only, with JDK and library classes alone. As any licence stand-in, it refuses
 * every licensing request. Updates are answered from a data folder:
 *   DATA/<updateType>/name-classifier-version-Manifest.json  products offered by get_update
 *   DATA/.../name-classifier-version-Manifest.json           dependencies found by get_manifest_url, in any folder
 * each with its detached CMS signature (.p7m) and its package (.apkg) beside it, served as files.
 * Statistics records are appended to DATA/stats.log. Every request is printed.
 *
 * Usage: java -cp "target/classes:DEPENDENCIES" standin.ArmpServerStandIn PORT DATA_FOLDER (see README)
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import config.LicensingDefines;
import config.UpdateDefines;
import it.ralvanex.armpclient.update.ManifestComparator;
import it.ralvanex.armpclient.update.UpdaterUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

public class ArmpServerStandIn {

    private static final String FILES = "/files/";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path data;
    private String openSession;

    private ArmpServerStandIn(Path data) {
        this.data = data.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/armp/");
    }

    /**
     * Starts the stand-in on 127.0.0.1; port 0 takes a free one.
     */
    public static HttpServer start(int port, Path data) throws IOException {
        ArmpServerStandIn standIn = new ArmpServerStandIn(Files.createDirectories(data));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                standIn.handle(exchange);
            } catch (RuntimeException ex) {
                error(exchange, 500, "INTERNAL_ERROR", ex.toString());
            }
        });
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + FILES;
        if (path.startsWith(FILES)) {
            Path file = data.resolve(path.substring(FILES.length())).normalize();
            if (file.startsWith(data) && Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            } else {
                error(exchange, 404, "NOT_FOUND", path);
            }
        } else if (endpoint.equals(UpdateDefines.GET_UPDATE_ENDPOINT)) {
            JsonNode request = MAPPER.readTree(body);
            String classifier = request.path("classifier").asText();
            long requested = version(request.path("majorVersion").asText() + "." + request.path("minorVersion").asText() + "."
                    + request.path("bugfixVersion").asText());
            Path folder = data.resolve(request.path("updateType").asText());
            Optional<Path> newest = Optional.empty();
            if (Files.isDirectory(folder)) {
                try (Stream<Path> files = Files.list(folder)) {
                    newest = files.filter(f -> versionOf(f, classifier) > requested && !isUpdaterTool(f))
                            .max(Comparator.comparingLong(f -> versionOf(f, classifier)));
                }
            }
            reply(exchange, 200, newest.map(f -> "{\"updateFound\":true,\"manifestUrl\":\"" + fileUrl(base, f) + "\"}")
                    .orElse("{\"updateFound\":false}"));
        } else if (endpoint.equals(UpdateDefines.GET_MANIFEST_URL_ENDPOINT)) {
            JsonNode request = MAPPER.readTree(body);
            String type = request.path("versionType").asText();
            String name = request.path("productName").asText() + "-" + request.path("classifier").asText() + "-"
                    + request.path("major").asText() + "." + request.path("minor").asText() + "."
                    + request.path("bugfix").asText() + (type.isEmpty() ? "" : "-" + type) + ManifestComparator.MANIFEST_SUFFIX;
            Optional<Path> found;
            try (Stream<Path> files = Files.walk(data)) {
                found = files.filter(f -> f.getFileName().toString().equals(name)).findFirst();
            }
            if (found.isPresent()) {
                reply(exchange, 200, "{\"manifestUrl\":\"" + fileUrl(base, found.get()) + "\"}");
            } else {
                error(exchange, 404, "NOT_FOUND", name);
            }
        } else if (endpoint.equals(UpdateDefines.START_UPDATE)) {
            if (openSession != null) {
                reply(exchange, 200, "{\"canUpdate\":false}");
            } else {
                openSession = UUID.randomUUID().toString();
                reply(exchange, 200, "{\"canUpdate\":true,\"sessionId\":\"" + openSession + "\"}");
            }
        } else if (endpoint.equals(UpdateDefines.END_UPDATE)) {
            if (MAPPER.readTree(body).path("sessionId").asText().equals(openSession)) {
                openSession = null;
            }
            reply(exchange, 200, "{}");
        } else if (endpoint.equals(LicensingDefines.STATS_ENDPOINT)) {
            Files.writeString(data.resolve("stats.log"), body + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            reply(exchange, 200, "{}");
        } else {
            error(exchange, 403, "LICENSE_NOT_ACTIVE", "Refused by the licensing server stand-in");
        }
    }

    /**
     * The URL under which a file of the data folder is served.
     */
    private String fileUrl(String base, Path file) {
        return base + data.relativize(file).toString().replace('\\', '/');
    }

    /**
     * The version of a manifest named name-classifier-version-Manifest.json, or -1.
     */
    private static long versionOf(Path manifest, String classifier) {
        String name = manifest.getFileName().toString();
        int at = name.indexOf("-" + classifier + "-");
        if (at < 0 || !name.endsWith(ManifestComparator.MANIFEST_SUFFIX)) {
            return -1;
        }
        return version(name.substring(at + classifier.length() + 2, name.length() - ManifestComparator.MANIFEST_SUFFIX.length()));
    }

    /**
     * major.minor.bugfix as one comparable number; a version type after '-' is left out.
     */
    private static long version(String version) {
        String[] parts = UpdaterUtils.splitVersion(version);
        return Long.parseLong(parts[0]) * 1_000_000_000L + Long.parseLong(parts[1]) * 1_000_000L + Long.parseLong(parts[2]);
    }

    private static boolean isUpdaterTool(Path manifest) {
        try {
            return MAPPER.readTree(manifest.toFile()).path("artifactType").asText().equals("UpdaterTool");
        } catch (IOException ex) {
            return true;
        }
    }

    /**
     * An error answer as the client reads it: the server's code and description.
     */
    private static void error(HttpExchange exchange, int status, String code, String description) throws IOException {
        reply(exchange, status, MAPPER.createObjectNode().put("errorCode", code).put("errorDescrition", description).toString());
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
