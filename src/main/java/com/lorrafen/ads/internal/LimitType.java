package com.lorrafen.ads.internal;

/**
 * Interstitial show limit type
 */
public enum LimitType {
    /**
     * AbstractInterstitial.applyLimits only ever produces TIME.
     */
    RATE, CROSS_PROMO, UPDATE, TIME
}
