package it.ralvanex.armpclient.update;

/**
 * Asked before an update is downloaded; handed in by the calling application.
 */
public interface DownloadUpdateGate {

    boolean canDownload();
}
