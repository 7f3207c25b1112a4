package com.lorrafen.ads;

/**
 * Receives the user's answer to the terms and notice that initialization has completed.
 */
public interface OnGDPRRespondCallback {

    void onRejectTerms();

    void onConsentTerms();

    /**
     * Will be called when initialization complete
     */
    void onInitComplete();
}
