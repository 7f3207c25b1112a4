/*
 * Logs rate-popup analytics. trackEvent adds the rate count, the app version name, the rate config
 * version and two view counts: one from AdSettings and one from VersionedAdSettings. trackLimited
 * logs a limited-interstitial event with reason RATE.
 */
package com.lorrafen.ads.internal;

import android.content.Context;

public final class RateAnalytics {
    private final Context context;
    private final AdSettings settings;
    private final VersionedAdSettings storage;

    RateAnalytics(Context context) {
        this.context = context;
        this.settings = AdSettings.getInstance();
        this.storage = new VersionedAdSettings(context);
    }

    public void trackEvent(AnalyticsEvent event) {
        // The config is read on each call, so an updated rate section shows up in the next event.
        final RateConfig config = settings.getConfig().getRate();
        CommonLogger.logEvent(event,
                new EventParams.EventParamsBuilder()
                        .put(EventParam.count, String.valueOf(settings.getRateCount()))
                        .put(EventParam.ver, DeviceUtils.getAppVersionName(context))
                        .put(EventParam.id, String.valueOf(config.getVer()))
                        .put(EventParam.viewCount, String.valueOf(settings.getRateViewCount()))
                        .put(EventParam.viewCount_ver, String.valueOf(storage.getRateViewCount()))
                        .build());
    }

    public void trackLimited() {
        final EventParams params = new EventParams.EventParamsBuilder()
                .put(EventParam.reason, LimitType.RATE.name())
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_interstitial_limited, params);
    }
}
