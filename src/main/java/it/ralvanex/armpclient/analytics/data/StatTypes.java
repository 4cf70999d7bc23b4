package it.ralvanex.armpclient.analytics.data;

/**
 * Events an application counts with AnalyticsCollector.addGeneralData.
 */
public enum StatTypes {
    APPLICATION_START,
    SIGNATURE,
    VERIFICATION,
    CARD_READ
}
