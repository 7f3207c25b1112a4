/*
 * Logs one potential-interstitial analytics event per call, built from the owning interstitial's
 * placement, its limit in whole seconds and the current device orientation.
 */
package com.lorrafen.ads.internal;

import android.content.Context;

public final class PotentialInterstitialReporter {
    private final Context context;
    private final PotentialInterstitial potentialInterstitial;

    PotentialInterstitialReporter(Context context, PotentialInterstitial potentialInterstitial) {
        this.context = context;
        this.potentialInterstitial = potentialInterstitial;
    }

    public void report() {
        // time_1s uses integer division, so a limit of 2500 ms is sent as "2".
        EventParams eventParams = new EventParams.EventParamsBuilder()
                .put(EventParam.placement, potentialInterstitial.getPlacement())
                .put(EventParam.time_1s, String.valueOf(potentialInterstitial.getLimitMillis() / 1000L))
                .put(EventParam.orientation, DeviceUtils.getOrientationName(context))
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_interstitial_potential, eventParams);
    }
}
