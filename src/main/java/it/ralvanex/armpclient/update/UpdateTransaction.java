/*
 * Update-server calls built on LicensingTransaction, so the base URL, proxy, https chain check and
 * error mapping are the same. The JSON calls getUpdate, startUpdate, endUpdate and getManifestUrl
 * go through post with an endpoint. Downloads instead take a full URL, call connect directly and
 * stream the body to disk rather than reading it into memory.
 */
package it.ralvanex.armpclient.update;

import config.UpdateDefines;
import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.ralvanex.armpclient.exception.ArubaLicensingException;
import it.ralvanex.armpclient.licensing.LicensingTransaction;
import it.ralvanex.armpclient.update.bean.EndUpdateRequest;
import it.ralvanex.armpclient.update.bean.GetManifestUrlRequest;
import it.ralvanex.armpclient.update.bean.GetManifestUrlResponse;
import it.ralvanex.armpclient.update.bean.GetUpdateRequest;
import it.ralvanex.armpclient.update.bean.GetUpdateResponse;
import it.ralvanex.armpclient.update.bean.StartUpdateRequest;
import it.ralvanex.armpclient.update.bean.StartUpdateResponse;
import it.ralvanex.armpclient.update.bean.manifest.ProductManifest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Path;

/**
 * Client of the update server, reached like the licensing server from the application folder's
 * settings.
 */
public class UpdateTransaction extends LicensingTransaction {

    public UpdateTransaction(String applicationFolder, NetworkConfig networkConfig) {
        super(applicationFolder, networkConfig);
    }

    public GetUpdateResponse getUpdate(GetUpdateRequest request) throws ArubaLicensingException {
        return post(UpdateDefines.GET_UPDATE_ENDPOINT, request, GetUpdateResponse.class);
    }

    public StartUpdateResponse startUpdate(StartUpdateRequest request) throws ArubaLicensingException {
        return post(UpdateDefines.START_UPDATE, request, StartUpdateResponse.class);
    }

    public void endUpdate(EndUpdateRequest request) throws ArubaLicensingException {
        // The answer is parsed and dropped; only an exception signals failure.
        post(UpdateDefines.END_UPDATE, request, Object.class);
    }

    public GetManifestUrlResponse getManifestUrl(GetManifestUrlRequest request) throws ArubaLicensingException {
        return post(UpdateDefines.GET_MANIFEST_URL_ENDPOINT, request, GetManifestUrlResponse.class);
    }

    /**
     * Downloads the manifest into the folder under fileName (a leading "/" is ignored) and its
     * detached CMS signature, url + ".p7m", beside it as the same name + ".p7m".
     */
    public File downloadManifest(String url, String fileName, Path folder, ProgressIndicator progress) throws ArubaLicensingException {
        File manifest = new File(folder.toFile(), fileName);
        // Both downloads share the progress indicator, so it runs from 0 to 100 once for the
        // manifest and again for the signature.
        downloadFile(url, manifest, progress);
        downloadFile(url + ".p7m", new File(manifest + ".p7m"), progress);
        return manifest;
    }

    public ProductManifest readManifestFile(File manifest) throws IOException {
        // Uses the shared mapper, so unknown manifest fields are ignored; I/O and parse errors
        // come out as IOException, not ArubaLicensingException.
        return objectMapper.readValue(manifest, ProductManifest.class);
    }

    /**
     * Saves url into file; the progress indicator follows the bytes, from 0 to 100.
     */
    public void downloadFile(String url, File file, ProgressIndicator progress) throws ArubaLicensingException {
        // The URL is used as given, not joined to the configured base, so it must be absolute;
        // connection failures and non-2xx answers already arrive as ArubaLicensingException from
        // connect.
        HttpURLConnection con = connect(url, "GET", null, null);
        // This is -1 when the server sends no length; the loop below then never reports progress.
        long length = con.getContentLengthLong();
        try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                if (progress != null && length > 0) {
                    // Computed in double, so there is no integer division or long overflow: 8192
                    // of 32768 bytes gives 25.0.
                    progress.setValue(100.0 * done / length);
                }
            }
        } catch (IOException ex) {
            throw new ArubaLicensingException("DOWNLOAD_ERROR", ex);
        }
    }
}
