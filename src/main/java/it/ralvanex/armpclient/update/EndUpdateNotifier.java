package it.ralvanex.armpclient.update;

/**
 * Told how an update ended: true once the updater tool has been launched; handed in by the calling application.
 */
public interface EndUpdateNotifier {

    void notify(boolean success);
}
