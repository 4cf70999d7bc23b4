package it.ralvanex.armpclient.update;

/**
 * Shows the progress of an update; handed in by the calling application.
 */
public interface ProgressIndicator {

    void setMinimum(int minimum);

    void setMaximum(int maximum);

    void setValue(double value);

    void setState(String state);
}
