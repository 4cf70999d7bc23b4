package it.ralvanex.armpclient.update;

/**
 * Asked before a downloaded update is handed to the updater tool; handed in by the calling application.
 */
public interface ApplyUpdateGate {

    boolean canApply();
}
