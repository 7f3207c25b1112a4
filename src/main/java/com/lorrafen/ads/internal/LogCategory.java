package com.lorrafen.ads.internal;

/**
 * Manage category of logging in library.
 */
public enum  LogCategory {
    // General library logs
    SDK,
    // Logging banner's events
    BANNER,
    // Logging interstitial events
    INTER,
    // Logging rewarded video events
    REWARDED,
    // Logging for HTTP requests
    HTTP,
    // General logs for handling app events and states
    APP,
    // Logs for Cross promo
    CROSS_PROMO,
    // Logs for interacting with GDPR and other legal staff
    TERMS;

    private final String prefix;

    LogCategory() {
        // Built once per constant from its name, e.g. BANNER gives "[BANNER] ", with a trailing
        // space so text can follow directly.
        this.prefix = "[" + name() + "] ";
    }

    public String getPrefix() {
        return prefix;
    }

}
