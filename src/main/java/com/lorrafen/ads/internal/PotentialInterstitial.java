package com.lorrafen.ads.internal;

import android.content.Context;

/**
 * Always-ready interstitial that never loads or shows a real ad. A show only reports a potential
 * impression. Loading, caching and destroying throw UnsupportedOperationException.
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
    public void loadAd() {
        throw new UnsupportedOperationException("Potential interstitial is always enabled");
    }

    @Override
    protected void onShowAd() {
        throw new UnsupportedOperationException("Potential interstitial does not support cache");
    }

    @Override
    protected void onReloadNeeded() {
        throw new UnsupportedOperationException("Potential interstitial does not support load");
    }

    @Override
    protected void applyLimit(LimitType limitType, long limitMs) {
        // Nothing
    }

    @Override
    public void destroyAd() {
        throw new UnsupportedOperationException("Potential interstitial is always enabled");
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    protected boolean isPreloadReady() {
        return true;
    }

    /**
     * Reports the potential show and completes it through runSuccess. Always returns true.
     */
    @Override
    protected boolean isConnected() {
        reporter.report();
        runSuccess();
        return true;
    }
}
