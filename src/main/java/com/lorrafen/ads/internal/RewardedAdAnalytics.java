/*
 * Turns rewarded-ad lifecycle steps into analytics events logged through CommonLogger. It stamps
 * elapsed realtime at request, cache and impression, and later events report the interval from one
 * of these stamps through formatElapsed at second, minute or hour steps. Ad details such as
 * network, creative id, placement, type and ad params are read from the RewardedAdController each
 * time an event is built. Load-side events measure from the request stamp, click from the
 * impression stamp, and the show-side, finished and expired events from the cache stamp.
 */
package com.lorrafen.ads.internal;

import android.content.Context;
import android.os.SystemClock;

import static com.lorrafen.ads.internal.AnalyticsEvent.ad_rewarded_cached;
import static com.lorrafen.ads.internal.AnalyticsEvent.ad_rewarded_click;
import static com.lorrafen.ads.internal.AnalyticsEvent.ad_rewarded_click_oldUser;
import static com.lorrafen.ads.internal.AnalyticsEvent.ad_rewarded_expired;
import static com.lorrafen.ads.internal.AnalyticsEvent.ad_rewarded_failed;
import static com.lorrafen.ads.internal.AnalyticsEvent.ad_rewarded_finished;
import static com.lorrafen.ads.internal.AnalyticsEvent.ad_rewarded_impression;
import static com.lorrafen.ads.internal.AnalyticsEvent.ad_rewarded_impression_oldUser;
import static com.lorrafen.ads.internal.AnalyticsEvent.ad_rewarded_needed;
import static com.lorrafen.ads.internal.AnalyticsEvent.ad_rewarded_needed_cached;
import static com.lorrafen.ads.internal.AnalyticsEvent.ad_rewarded_needed_viewFailed;
import static com.lorrafen.ads.internal.AnalyticsEvent.ad_rewarded_request;
import static com.lorrafen.ads.internal.EventParam.connection;
import static com.lorrafen.ads.internal.EventParam.creativeId;
import static com.lorrafen.ads.internal.EventParam.orientation;
import static com.lorrafen.ads.internal.EventParam.placement;
import static com.lorrafen.ads.internal.EventParam.time_1h;
import static com.lorrafen.ads.internal.EventParam.time_1m;
import static com.lorrafen.ads.internal.EventParam.time_1s;
import static com.lorrafen.ads.internal.EventParam.type;
import static com.lorrafen.ads.internal.TimeFormatter.formatElapsed;
import static com.lorrafen.ads.internal.TimeStep.STEP_1H;
import static com.lorrafen.ads.internal.TimeStep.STEP_1M;
import static com.lorrafen.ads.internal.TimeStep.STEP_1S;

public final class RewardedAdAnalytics {

    private final Context context;
    /**
     * Queried on every event rather than copied, so each event carries the controller's current ad
     * unit, placement and type at the moment it is logged.
     */
    private final RewardedAdController controller;

    /**
     * Each time is zero until its event first fires. An interval from an unset time is reported
     * as 0.
     */
    private long requestTime;
    private long cacheTime;
    private long impressionTime;
    /**
     * Never reset in this class, so it counts all cache events over this object's lifetime.
     */
    private int cachedCount;

    public RewardedAdAnalytics(final Context context, final RewardedAdController controller) {
        this.context = context;
        this.controller = controller;
        this.cachedCount = 0;
    }

    //region Requests
    public void trackRequest() {
        // Start point for the load time reported by trackCached and trackFailed; each new request
        // overwrites it.
        requestTime = SystemClock.elapsedRealtime();
        final EventParams eventParams = new EventParams.EventParamsBuilder()
                .put(connection, DeviceUtils.getActiveNetworkTypeName(context))
                .put(EventParam.type, controller.getType())
                .put(orientation, DeviceUtils.getOrientationName(context))
                .build();
        CommonLogger.logEvent(ad_rewarded_request, eventParams);
    }

    public void trackCached() {
        // Start point for impression, needed, finished and expired intervals; a new cached ad
        // moves it forward.
        cacheTime = SystemClock.elapsedRealtime();
        final EventParams eventParams = new EventParams.EventParamsBuilder()
                .put(type, controller.getType())
                .put(EventParam.networkName, controller.getNetworkName())
                .put(creativeId, controller.getCreativeId())
                .put(orientation, DeviceUtils.getOrientationName(context))
                .put(time_1s, formatElapsed(requestTime, cacheTime, STEP_1S))
                .put(EventParam.count, String.valueOf(++cachedCount))
                .putAll(controller.getAdParams())
                .build();
        CommonLogger.logEvent(ad_rewarded_cached, eventParams);
    }

    public void trackImpression() {
        // Start point for trackClick; a later impression replaces it.
        impressionTime = SystemClock.elapsedRealtime();
        final EventParams eventParams = new EventParams.EventParamsBuilder()
                .put(EventParam.networkName, controller.getNetworkName())
                .put(creativeId, controller.getCreativeId())
                .put(orientation, DeviceUtils.getOrientationName(context))
                .put(time_1s, formatElapsed(cacheTime, impressionTime, STEP_1S))
                .put(time_1m, formatElapsed(cacheTime, impressionTime, STEP_1M))
                .put(time_1h, formatElapsed(cacheTime, impressionTime, STEP_1H))
                .put(placement, controller.getPlacement())
                .put(type, controller.getType())
                .putAll(controller.getAdParams())
                .build();
        CommonLogger.logEvent(ad_rewarded_impression, eventParams);
        // Old users get a second event with the same params in addition to the general one, so the
        // general event still counts them.
        if (controller.isOldUser()) {
            CommonLogger.logEvent(ad_rewarded_impression_oldUser, eventParams);
        }
    }

    public void trackClick() {
        // Not stored, so repeated clicks on one impression each measure from the same impression
        // stamp.
        final long clickTime = SystemClock.elapsedRealtime();
        final EventParams eventParams = new EventParams.EventParamsBuilder()
                .put(placement, controller.getPlacement())
                .put(EventParam.networkName, controller.getNetworkName())
                .put(creativeId, controller.getCreativeId())
                .put(orientation, DeviceUtils.getOrientationName(context))
                .put(type, controller.getType())
                .put(time_1s, formatElapsed(impressionTime, clickTime, STEP_1S))
                .putAll(controller.getAdParams())
                .build();
        CommonLogger.logEvent(ad_rewarded_click, eventParams);
        if (controller.isOldUser()) {
            CommonLogger.logEvent(ad_rewarded_click_oldUser, eventParams);
        }
    }
    //endregion

    //region Show
    public void trackNeeded() {
        // The controller calls this on every show attempt before it knows whether an ad is ready,
        // so it counts all demand whatever the outcome.
        final long timestamp = SystemClock.elapsedRealtime();
        final EventParams params = new EventParams.EventParamsBuilder()
                .put(placement, controller.getPlacement())
                .put(type, controller.getType())
                .put(orientation, DeviceUtils.getOrientationName(context))
                .put(time_1s, formatElapsed(cacheTime, timestamp, STEP_1S))
                .put(time_1m, formatElapsed(cacheTime, timestamp, STEP_1M))
                .put(time_1h, formatElapsed(cacheTime, timestamp, STEP_1H))
                .build();
        CommonLogger.logEvent(ad_rewarded_needed, params);
    }

    /**
     * Sent only when an ad was ready at show time; its interval fields match trackNeeded so the
     * two can be compared.
     */
    public void trackNeededCached() {
        final long timestamp = SystemClock.elapsedRealtime();
        final EventParams params = new EventParams.EventParamsBuilder()
                .put(placement, controller.getPlacement())
                .put(orientation, DeviceUtils.getOrientationName(context))
                .put(time_1s, formatElapsed(cacheTime, timestamp, STEP_1S))
                .put(time_1m, formatElapsed(cacheTime, timestamp, STEP_1M))
                .put(time_1h, formatElapsed(cacheTime, timestamp, STEP_1H))
                .put(type, controller.getType())
                .build();
        CommonLogger.logEvent(ad_rewarded_needed_cached, params);
    }

    /**
     * Sent when a show found no ready ad; unlike trackNeeded it adds network name and creative id.
     */
    public void trackNeededViewFailed() {
        final long timestamp = SystemClock.elapsedRealtime();
        final EventParams params = new EventParams.EventParamsBuilder()
                .put(placement, controller.getPlacement())
                .put(orientation, DeviceUtils.getOrientationName(context))
                .put(EventParam.networkName, controller.getNetworkName())
                .put(time_1s, formatElapsed(cacheTime, timestamp, STEP_1S))
                .put(time_1m, formatElapsed(cacheTime, timestamp, STEP_1M))
                .put(time_1h, formatElapsed(cacheTime, timestamp, STEP_1H))
                .put(creativeId, controller.getCreativeId())
                .put(type, controller.getType())
                .build();
        CommonLogger.logEvent(ad_rewarded_needed_viewFailed, params);
    }
    //endregion

    public void trackFinished() {
        // Measures from the cache stamp, not from the impression, so the value includes the wait
        // before the ad was shown.
        final long timestamp = SystemClock.elapsedRealtime();
        final EventParams eventParams = new EventParams.EventParamsBuilder()
                .put(placement, controller.getPlacement())
                .put(type, controller.getType())
                .put(EventParam.networkName, controller.getNetworkName())
                .put(creativeId, controller.getCreativeId())
                .put(orientation, DeviceUtils.getOrientationName(context))
                .put(time_1s, formatElapsed(cacheTime, timestamp, STEP_1S))
                .build();
        CommonLogger.logEvent(ad_rewarded_finished, eventParams);
    }

    public void trackExpired() {
        // The controller calls this for EXPIRED errors on both load and playback, so the interval
        // reads as how long the cached ad lived.
        final long timestamp = SystemClock.elapsedRealtime();
        final EventParams params = new EventParams.EventParamsBuilder()
                .put(EventParam.networkName, controller.getNetworkName())
                .put(type, controller.getType())
                .put(time_1s, formatElapsed(cacheTime, timestamp, STEP_1S))
                .build();
        CommonLogger.logEvent(ad_rewarded_expired, params);
    }

    public void trackFailed() {
        // Measures from the request stamp, the load time until failure, and adds the connection
        // type like trackRequest does.
        final long timestamp = SystemClock.elapsedRealtime();
        final EventParams eventParams = new EventParams.EventParamsBuilder()
                .put(orientation, DeviceUtils.getOrientationName(context))
                .put(time_1s, formatElapsed(requestTime, timestamp, STEP_1S))
                .put(connection, DeviceUtils.getActiveNetworkTypeName(context))
                .put(type, controller.getType())
                .build();
        CommonLogger.logEvent(ad_rewarded_failed, eventParams);
    }
}
