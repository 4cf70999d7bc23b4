/*
 * HTTP client for the licensing server and base of the statistics and update clients, which reuse
 * its mapper, post and connect. JSON calls go post, then send, then connect: post serializes the
 * request, send reads the whole answer, and connect opens the connection, verifies the https
 * chain, writes the body and rejects any non-2xx status. The raw calls getDuty, postInfo,
 * getPayLoad and postPayLoad skip post and call send with their own content type. The only state
 * is the working directory and network settings, fixed at construction.
 */
package it.ralvanex.armpclient.licensing;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import config.LicensingDefines;
import config.LicensingProperties;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.licensing.bean.LicensingRequest;
import it.ralvanex.armpclient.licensing.bean.PingResponse;
import it.ralvanex.armpclient.licensing.bean.PolicyInstanceOverwriteMode;
import it.ralvanex.armpclient.licensing.bean.QueryPolicyResponse;
import it.ralvanex.armpclient.licensing.bean.UpdatePolicyResponse;
import it.ralvanex.armpclient.os.FingerPrint;
import it.ralvanex.armpclient.utils.LicensingUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the licensing server. The base URL is read from the settings of the working directory
 * at each call; connections go through the NetworkConfig's proxy, and on https the server's chain
 * must pass LicensingUtils.checkSSLCerts before anything is sent. An error answer becomes an
 * ArubaLicensingException with the server's code and description.
 */
public class LicensingTransaction {

    private static final Logger logger = LoggerFactory.getLogger(LicensingTransaction.class);

    /**
     * Shared by every instance and subclass; answer fields without a matching bean property are
     * skipped instead of failing, so response beans need declare only the fields they read.
     */
    protected static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String workingDir;
    /**
     * May be null, in which case connections go out with no proxy.
     */
    private final NetworkConfig networkConfig;

    public LicensingTransaction(String workingDir, NetworkConfig networkConfig) {
        this.workingDir = workingDir;
        this.networkConfig = networkConfig;
    }

    /**
     * Sends the voucher and MachineID.bin; the server's completed MachineID and its signature
     * replace machineFilePath and are written to signPath.
     */
    public void sign(String voucher, String machineFilePath, String signPath, String extraInfo) throws ArubaLicensingException {
        try {
            LicensingRequest request = new LicensingRequest();
            request.setVoucher(voucher);
            // The whole machine file is read into memory and sent as Base64 text.
            request.setMachine_id(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(machineFilePath))));
            request.setExtra_info(extraInfo);
            JsonNode answer = post(LicensingDefines.SIGN_ENDPOINT, request, JsonNode.class);
            // The machine file is rewritten before the signature is decoded, so an answer whose
            // signature is not valid Base64 leaves the new machine file in place with no new
            // signature file; either failure ends as SIGN_ERROR.
            Files.write(Paths.get(machineFilePath), Base64.getDecoder().decode(answer.path("machine_id").asText()));
            Files.write(Paths.get(signPath), Base64.getDecoder().decode(answer.path("signature").asText()));
        } catch (IOException | IllegalArgumentException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException("SIGN_ERROR", ex);
        }
    }

    /**
     * Sends this host's description; with checkLicenseActivationStatus a licence the server does
     * not report active fails with LICENSE_NOT_ACTIVE.
     */
    public PingResponse ping(String machineId, boolean checkLicenseActivationStatus) throws ArubaLicensingException {
        // The machine id travels URL-encoded in the query string, the host description in the JSON
        // body.
        PingResponse response = post(LicensingDefines.PING_ENDPOINT + "?machine_id=" + encode(machineId),
                FingerPrint.getPingRequest(), PingResponse.class);
        if (checkLicenseActivationStatus && !response.isActive()) {
            throw new ArubaLicensingException("License not active", "LICENSE_NOT_ACTIVE");
        }
        return response;
    }

    public String queryPolicy(String machineId, String policyName) throws ArubaLicensingException {
        Object request = objectMapper.createObjectNode().put("machine_id", machineId).put("name", policyName);
        return post(LicensingDefines.QUERY_POLICY_ENDPOINT, request, QueryPolicyResponse.class).getValue();
    }

    public String updatePolicy(String machineId, String policyName, long addingValue) throws ArubaLicensingException {
        // The mode is fixed to ADD; callers cannot choose another PolicyInstanceOverwriteMode
        // through this method.
        Object request = objectMapper.createObjectNode().put("machine_id", machineId).put("name", policyName)
                .put("value", addingValue).put("mode", PolicyInstanceOverwriteMode.ADD.name());
        UpdatePolicyResponse response = post(LicensingDefines.UPDATE_POLICY_ENDPOINT, request, UpdatePolicyResponse.class);
        if (!response.isSuccess()) {
            // A refusal keeps the server's code when the answer gives one and falls back to
            // POLICY_UPDATE_ERROR when it has none.
            throw new ArubaLicensingException(response.getErrorDescrition(),
                    response.getErrorCode() != null ? response.getErrorCode().name() : "POLICY_UPDATE_ERROR");
        }
        return response.getValue();
    }

    public String getDuty() throws ArubaLicensingException {
        // The answer body is decoded as UTF-8 text, not parsed as JSON.
        return new String(send(url(LicensingDefines.GET_DUTY_ENDPOINT), "GET", null, null), StandardCharsets.UTF_8);
    }

    public String postInfo(String info) throws ArubaLicensingException {
        return new String(send(url(LicensingDefines.POST_INFO_ENDPOINT), "POST", "text/plain; charset=UTF-8",
                info.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    public byte[] getPayLoad(String payloadName) throws ArubaLicensingException {
        // The payload name is URL-encoded into the query; the answer comes back as raw bytes.
        return send(url(LicensingDefines.GET_PAYLOAD_ENDPOINT + "?name=" + encode(payloadName)), "GET", null, null);
    }

    public String postPayLoad(String payloadName, byte[] payload) throws ArubaLicensingException {
        return new String(send(url(LicensingDefines.POST_PAYLOAD_ENDPOINT + "?name=" + encode(payloadName)), "POST",
                "application/octet-stream", payload), StandardCharsets.UTF_8);
    }

    /**
     * @return the server's base URL from the working directory's settings followed by endpoint
     */
    protected String url(String endpoint) throws ArubaLicensingException {
        // Plain concatenation with no slash added, so the setting and the endpoint together must
        // form the full URL.
        return LicensingProperties.getPropValues(workingDir, LicensingDefines.SERVER_URL_PROPERTY) + endpoint;
    }

    /**
     * Posts request as JSON to the endpoint and reads the JSON answer as type; an empty answer
     * gives null.
     */
    protected <T> T post(String endpoint, Object request, Class<T> type) throws ArubaLicensingException {
        try {
            byte[] answer = send(url(endpoint), "POST", "application/json", objectMapper.writeValueAsBytes(request));
            // Only a non-empty body is parsed; a body that does not fit type, malformed JSON
            // included, ends as RESPONSE_NOT_VALID.
            return answer.length == 0 ? null : objectMapper.readValue(answer, type);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException("RESPONSE_NOT_VALID", ex);
        }
    }

    /**
     * Reads the whole body into memory and closes the stream; a read failure becomes
     * CONNECTION_ERROR, the same code connect uses.
     */
    protected byte[] send(String url, String method, String contentType, byte[] body) throws ArubaLicensingException {
        HttpURLConnection con = connect(url, method, contentType, body);
        try (InputStream in = con.getInputStream()) {
            return in.readAllBytes();
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException("CONNECTION_ERROR", ex);
        }
    }

    /**
     * Opens the connection, checks the https chain, sends the body if any and returns the
     * connection once the server has answered with a 2xx status.
     */
    protected HttpURLConnection connect(String url, String method, String contentType, byte[] body) throws ArubaLicensingException {
        logger.debug(method + " " + url);
        try {
            Proxy proxy = networkConfig != null ? networkConfig.getProxy() : Proxy.NO_PROXY;
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(proxy);
            con.setRequestMethod(method);
            // Output is enabled only when there is a body, so GET calls send nothing.
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", contentType);
            }
            // Connecting first completes the TLS handshake, which getServerCertificates needs, and
            // lets the chain be checked before the body is written below.
            con.connect();
            if (con instanceof HttpsURLConnection) {
                LicensingUtils.checkSSLCerts(((HttpsURLConnection) con).getServerCertificates());
            }
            if (body != null) {
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = con.getResponseCode();
            // Integer division keeps 200 to 299: 204 passes, 302 and 404 fail, and -1, returned
            // when no valid status line is read, gives 0 and fails too.
            if (status / 100 != 2) {
                // The exception from serverError is not an IOException, so it passes the catch
                // below unchanged and keeps the server's code.
                throw serverError(con, status);
            }
            return con;
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ArubaLicensingException("CONNECTION_ERROR", ex);
        }
    }

    private static ArubaLicensingException serverError(HttpURLConnection con, int status) {
        // Any failure here, a missing or non-JSON error body included, falls back to message "HTTP
        // <status>" and code SERVER_ERROR.
        try (InputStream err = con.getErrorStream()) {
            JsonNode node = objectMapper.readTree(err);
            // Missing fields take their defaults one by one: a 404 whose JSON holds only errorCode
            // gives message "HTTP 404" with that code.
            return new ArubaLicensingException(node.path("errorDescrition").asText("HTTP " + status),
                    node.path("errorCode").asText("SERVER_ERROR"));
        } catch (Exception ex) {
            return new ArubaLicensingException("HTTP " + status, "SERVER_ERROR");
        }
    }

    private static String encode(String value) {
        // String.valueOf turns null into the text "null", so a null value is sent rather than
        // failing; spaces become + and other unsafe characters %XX in UTF-8.
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
