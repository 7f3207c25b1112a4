/*
 * Logs an analytics event for each stage of an interstitial: request, cache, impression, click,
 * miss-click, need, limit, expiry and failure. Each track method builds an EventParams payload and
 * hands it to CommonLogger. The payload draws on the wrapped InterstitialAd and device state. When
 * an interstitial is passed in, it also carries that ad's network label, creative id and line
 * items. Times recorded at earlier stages feed the durations of later ones, so the expected call
 * order is trackRequest, trackCached, trackImpression, trackClick. trackClick, trackMissClick and
 * the main-thread reset share the click state.
 */
package com.lorrafen.ads.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mopub.mobileads.MoPubInterstitial;

/**
 * Class InterstitialAdTracker tracks events related to the {@link MoPubInterstitial}
 * and logs them as analytics events.
 */

public final class InterstitialAdTracker {

    /**
     * Length of the window after scheduleReset during which trackMissClick still reports the last
     * click.
     */
    private static final int missClickDelayMs = 2000;
    /**
     * Clears the click flag and its interstitial together, which ends the miss-click window.
     */
    private final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            clicked = false;
            interstitial = null;
        }
    };
    private final AdSettings settings;
    private final Handler mainHandler;
    private final InterstitialAd interstitialAd;
    private final Context context;
    /**
     * Held from trackClick until the reset runs, only to fill the miss-click payload.
     */
    private MoPubInterstitial interstitial;
    private boolean clicked;
    /**
     * Timestamps use elapsedRealtime, which keeps counting during sleep and ignores wall-clock
     * changes. Each stays 0 until its track method first runs, and a duration based on an
     * untracked step is reported as 0.
     */
    private long requestTime;
    private long cacheTime;
    private long impressionTime;
    private long clickTime;

    /**
     * Fetches AdSettings.getInstance() once and keeps it for the impression and click counters.
     */
    public InterstitialAdTracker(Context context, InterstitialAd interstitialAd) {
        this.context = context;
        this.interstitialAd = interstitialAd;
        // Bound to the main looper regardless of which thread constructs the interstitialAd.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.settings = AdSettings.getInstance();
        clicked = false;
    }

    /**
     * Starts the clock that trackCached and trackFailed measure from.
     */
    public void trackRequest() {
        requestTime = SystemClock.elapsedRealtime();
        EventParams payload = new EventParams.EventParamsBuilder()
                .put(EventParam.type, interstitialAd.getType())
                .put(EventParam.connection, DeviceUtils.getActiveNetworkTypeName(context))
                .put(EventParam.orientation, DeviceUtils.getOrientationName(context))
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_interstitial_request, payload);
    }

    /**
     * Sets the cache time that the impression, need, need-cached and expiry durations count from.
     * Its own time_1s spans request to cache.
     */
    public void trackCached(MoPubInterstitial interstitial) {
        cacheTime = SystemClock.elapsedRealtime();
        EventParams payload = new EventParams.EventParamsBuilder()
                .put(EventParam.networkName, AdNetworkResolver.resolveNetworkName(interstitial))
                .put(EventParam.creativeId, interstitial.getView().getCreativeId())
                .put(EventParam.orientation, DeviceUtils.getOrientationName(context))
                .put(EventParam.type, interstitialAd.getType())
                .put(EventParam.time_1s, TimeFormatter.formatElapsed(requestTime, cacheTime, TimeStep.STEP_1S))
                .put(EventParam.connection, DeviceUtils.getActiveNetworkTypeName(context))
                .putAll(AdNetworkResolver.buildLineItemParams(interstitial))
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_interstitial_cached, payload);
    }

    public void trackImpression(MoPubInterstitial interstitial) {
        // Counts the impression in AdSettings before the event is logged.
        settings.incrementInterstitialImpressions();
        impressionTime = SystemClock.elapsedRealtime();
        EventParams payload = new EventParams.EventParamsBuilder()
                .put(EventParam.networkName, AdNetworkResolver.resolveNetworkName(interstitial))
                .put(EventParam.creativeId, interstitial.getView().getCreativeId())
                .put(EventParam.placement, interstitialAd.getPlacement())
                .put(EventParam.orientation, DeviceUtils.getOrientationName(context))
                .put(EventParam.time_1s, TimeFormatter.formatElapsed(cacheTime, impressionTime, TimeStep.STEP_1S))
                .put(EventParam.time_1m, TimeFormatter.formatElapsed(cacheTime, impressionTime, TimeStep.STEP_1M))
                .put(EventParam.time_1h, TimeFormatter.formatElapsed(cacheTime, impressionTime, TimeStep.STEP_1H))
                .put(EventParam.type, interstitialAd.getType())
                .putAll(AdNetworkResolver.buildLineItemParams(interstitial))
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_interstitial_impression, payload);
        // For an old user, the same payload is logged a second time under the oldUser event.
        if (interstitialAd.isOldUser()) {
            CommonLogger.logEvent(AnalyticsEvent.ad_interstitial_impression_oldUser, payload);
        }
    }

    /**
     * Besides logging, this arms the miss-click window: clicked and the interstitial stay set
     * until the reset posted by scheduleReset runs. Unlike impressions, the click count is
     * incremented after the events are logged.
     */
    public void trackClick(MoPubInterstitial interstitial) {
        clicked = true;
        this.interstitial = interstitial;
        clickTime = SystemClock.elapsedRealtime();
        EventParams payload = new EventParams.EventParamsBuilder()
                .put(EventParam.networkName, AdNetworkResolver.resolveNetworkName(interstitial))
                .put(EventParam.creativeId, interstitial.getView().getCreativeId())
                .put(EventParam.orientation, DeviceUtils.getOrientationName(context))
                .put(EventParam.placement, interstitialAd.getPlacement())
                .put(EventParam.type, interstitialAd.getType())
                .put(EventParam.time_1s, TimeFormatter.formatElapsed(impressionTime, clickTime, TimeStep.STEP_1S))
                .putAll(AdNetworkResolver.buildLineItemParams(interstitial))
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_interstitial_click, payload);
        if (interstitialAd.isOldUser()) {
            CommonLogger.logEvent(AnalyticsEvent.ad_interstitial_click_oldUser, payload);
        }
        settings.incrementInterstitialClicks();
    }

    /**
     * Logs only while a click is armed, with the time since that click. Example: trackClick, then
     * scheduleReset, then trackMissClick 800 ms later logs one event. After 2000 ms the reset has
     * cleared clicked and nothing is logged. Without a scheduleReset, clicked stays true, and
     * every later call logs against the last click.
     */
    public void trackMissClick() {
        if (clicked) {
            long missClickTime = SystemClock.elapsedRealtime();
            EventParams payload = new EventParams.EventParamsBuilder()
                    .put(EventParam.orientation, DeviceUtils.getOrientationName(context))
                    .put(EventParam.type, interstitialAd.getType())
                    .put(EventParam.placement, interstitialAd.getPlacement())
                    .put(EventParam.networkName, AdNetworkResolver.resolveNetworkName(interstitial))
                    .put(EventParam.creativeId, interstitial.getView().getCreativeId())
                    .put(EventParam.time_01s, TimeFormatter.formatElapsed(clickTime, missClickTime, TimeStep.STEP_01S))
                    .build();
            CommonLogger.logEvent(AnalyticsEvent.ad_interstitial_missClick, payload);
        }
    }

    /**
     * Does nothing before any click.
     */
    public void scheduleReset() {
        if (clicked) {
            // Posts only after a click. A reset still pending from an earlier call is replaced.
            mainHandler.removeCallbacks(resetRunnable);
            mainHandler.postDelayed(resetRunnable, missClickDelayMs);
        }
    }

    /**
     * Reports the time since the ad was cached in three time fields, without network or type
     * fields.
     */
    public void trackNeeded() {
        long currentTime = SystemClock.elapsedRealtime();
        EventParams payload = new EventParams.EventParamsBuilder()
                .put(EventParam.placement, interstitialAd.getPlacement())
                .put(EventParam.orientation, DeviceUtils.getOrientationName(context))
                .put(EventParam.time_1s, TimeFormatter.formatElapsed(cacheTime, currentTime, TimeStep.STEP_1S))
                .put(EventParam.time_1m, TimeFormatter.formatElapsed(cacheTime, currentTime, TimeStep.STEP_1M))
                .put(EventParam.time_1h, TimeFormatter.formatElapsed(cacheTime, currentTime, TimeStep.STEP_1H))
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_interstitial_needed, payload);
    }

    /**
     * Same timing as trackNeeded, plus the ad type.
     */
    public void trackNeededCached() {
        long currentTime = SystemClock.elapsedRealtime();
        EventParams payload = new EventParams.EventParamsBuilder()
                .put(EventParam.placement, interstitialAd.getPlacement())
                .put(EventParam.orientation, DeviceUtils.getOrientationName(context))
                .put(EventParam.time_1s, TimeFormatter.formatElapsed(cacheTime, currentTime, TimeStep.STEP_1S))
                .put(EventParam.time_1m, TimeFormatter.formatElapsed(cacheTime, currentTime, TimeStep.STEP_1M))
                .put(EventParam.time_1h, TimeFormatter.formatElapsed(cacheTime, currentTime, TimeStep.STEP_1H))
                .put(EventParam.type, interstitialAd.getType())
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_interstitial_needed_cached, payload);
    }

    /**
     * limitTime is written as given rather than through TimeFormatter, so its unit and rounding
     * are up to the caller. The reason field holds the LimitType constant's name.
     */
    public void trackLimited(LimitType limitType, long limitTime) {
        EventParams payload = new EventParams.EventParamsBuilder()
                .put(EventParam.reason, limitType.name())
                .put(EventParam.time_1s, String.valueOf(limitTime))
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_interstitial_limited, payload);
    }

    /**
     * Measures how long the ad sat cached before this call.
     */
    public void trackExpired(MoPubInterstitial interstitial) {
        long currentTime = SystemClock.elapsedRealtime();
        EventParams payload = new EventParams.EventParamsBuilder()
                .put(EventParam.networkName, AdNetworkResolver.resolveNetworkName(interstitial))
                .put(EventParam.type, interstitialAd.getType())
                .put(EventParam.time_1s, TimeFormatter.formatElapsed(cacheTime, currentTime, TimeStep.STEP_1S))
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_interstitial_expired, payload);
    }

    /**
     * Measures from the last trackRequest, and records connection and orientation as they are at
     * failure time.
     */
    public void trackFailed() {
        long currentTime = SystemClock.elapsedRealtime();
        EventParams payload = new EventParams.EventParamsBuilder()
                .put(EventParam.orientation, DeviceUtils.getOrientationName(context))
                .put(EventParam.connection, DeviceUtils.getActiveNetworkTypeName(context))
                .put(EventParam.time_1s, TimeFormatter.formatElapsed(requestTime, currentTime, TimeStep.STEP_1S))
                .put(EventParam.type, interstitialAd.getType())
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_interstitial_failed, payload);
    }
}
