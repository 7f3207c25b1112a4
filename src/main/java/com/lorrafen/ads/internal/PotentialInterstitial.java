/*
 * Takes an interstitial slot with no ad network behind it: the readiness checks return true, and
 * each show is reported as a potential impression and then completed as a success.
 */
package com.lorrafen.ads.internal;

import android.content.Context;

/**
 * Always-ready interstitial that never loads or shows a real ad. A show only reports a potential
 * impression. Enabling, disabling, caching and loading throw UnsupportedOperationException.
 */
public final class PotentialInterstitial extends AbstractInterstitial {
    private static final String PREFIX = "[POTENTIAL] ";

    private final PotentialInterstitialReporter reporter;

    public PotentialInterstitial(Context context) {
        super();
        reporter = new PotentialInterstitialReporter(context, this);
    }


    // Interstitial API
    @Override
    protected String getLogPrefix() {
        return PREFIX;
    }

    @Override
    public void enable() {
        throw new UnsupportedOperationException("Potential interstitial is always enabled");
    }

    @Override
    protected void onCache() {
        throw new UnsupportedOperationException("Potential interstitial does not support cache");
    }

    @Override
    protected void onLoad() {
        throw new UnsupportedOperationException("Potential interstitial does not support load");
    }

    /**
     * Limits are ignored because there is no ad whose display could be held back.
     */
    @Override
    protected void applyLimit(LimitType limitType, long limitSeconds) {
        // Nothing
    }

    @Override
    public void disable() {
        throw new UnsupportedOperationException("Potential interstitial is always enabled");
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Always true, because nothing is ever preloaded.
     */
    @Override
    protected boolean isPreloadReady() {
        return true;
    }

    @Override
    protected boolean showLoadedAd() {
        // The report goes out before runSuccess, and the method returns true, so callers treat
        // every show as successful.
        reporter.report();
        runSuccess();
        return true;
    }
}
