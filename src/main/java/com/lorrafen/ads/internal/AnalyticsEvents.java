/*
 * Static reporters that build EventParams and send named analytics events through CommonLogger.
 * Two pieces of shared state, the current screen id and the time of the last screen change, are
 * held in atomics and changed only from synchronized methods, so screen-time reports see a
 * consistent pair. Background and threshold reports read and update counters in AdSettings, so
 * AdSettings.init must have run first. Durations are measured with SystemClock.elapsedRealtime and
 * passed to TimeFormatter with a step size.
 */
package com.lorrafen.ads.internal;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Report events to InHouse analytics.
 */
public final class AnalyticsEvents {

    /**
     * A screen shown for 1000 ms or less produces no screen-time event.
     */
    private static final long SCREEN_TIMEOUT_MS = 1000;

    /**
     * Starts at 0, but the first change has no previous screen, so no event is built from this
     * initial value.
     */
    private static final AtomicLong lastScreenChangeTime = new AtomicLong();
    private static final AtomicReference<String> currentScreen = new AtomicReference<>();

    private AnalyticsEvents() {

    }

    /**
     * {@link AnalyticsEvent#ad_config_loaded}
     */
    public static void reportConfigLoaded(long startTimeMs) {
        // startTimeMs must also come from SystemClock.elapsedRealtime, or the elapsed value means
        // nothing.
        final long endTimeMs = SystemClock.elapsedRealtime();

        EventParams args = new EventParams.EventParamsBuilder()
                .put(EventParam.time_05s, TimeFormatter.formatElapsed(startTimeMs, endTimeMs, TimeStep.STEP_05S))
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_config_loaded, args);
    }

    /**
     * {@link AnalyticsEvent#ad_firebase_config_loaded}
     */
    public static void reportFirebaseConfigLoaded(long startTimeMs) {
        final long endTimeMs = SystemClock.elapsedRealtime();

        EventParams args = new EventParams.EventParamsBuilder()
                .put(EventParam.time_05s, TimeFormatter.formatElapsed(startTimeMs, endTimeMs, TimeStep.STEP_05S))
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_firebase_config_loaded, args);
    }

    /**
     * {@link AnalyticsEvent#ad_start_session}
     */
    public static void reportSessionStart(int sessionCount) {
        // A session count of 1 is reported as launch and any other count as altTab, while time is
        // sent as "0" every time.
        EventParams args = new EventParams.EventParamsBuilder()
                .put(EventParam.type, sessionCount == 1 ? "launch" : "altTab")
                .put(EventParam.time_1s, "0")
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_start_session, args);
    }

    /**
     * {@link AnalyticsEvent#ad_app_inBackground}
     */
    public static synchronized void reportAppInBackground() {
        final AdSettings settings = AdSettings.getInstance();

        final long nowMs = SystemClock.elapsedRealtime();
        final long foregroundTimeMs = AppTimeManager.getInstance().getLastForegroundTime();
        // With no foreground time recorded, the start is taken as now, so the duration is 0 rather
        // than the time since boot.
        final long lastForegroundMs = foregroundTimeMs == 0 ? SystemClock.elapsedRealtime() : foregroundTimeMs;
        final long appSessionDurationMs = nowMs - lastForegroundMs;

        // The duration is added to the persisted total before the event is logged, and
        // reportFireAverages reads that total.
        settings.addAppTime(appSessionDurationMs);

        final EventParams args = new EventParams.EventParamsBuilder()
                .put(EventParam.time_1s, TimeFormatter.formatElapsed(lastForegroundMs, nowMs, TimeStep.STEP_1S))
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_app_inBackground, args);
    }

    /**
     * {@link AnalyticsEvent#ad_screen_time}
     */
    public static synchronized void reportScreenTime(String screenId) {
        // The new screen is stored before the duplicate check. Repeating the current screen
        // returns without touching the timer, so the screen keeps timing from its first report.
        final String prevScreenId = currentScreen.getAndSet(screenId);
        if (TextUtils.equals(prevScreenId, screenId)) {
            return;
        }

        final long nowTimeMs = SystemClock.elapsedRealtime();
        // The change time is reset on every real change, even when no event follows.
        final long lastTimeMs = lastScreenChangeTime.getAndSet(nowTimeMs);

        // Logs the previous screen's duration. If menu was set at 5000 ms and the change comes at
        // 5800 ms, that is 800 and no event; at 7000 ms it is 2000, and an event is logged for
        // menu. A null or empty previous screen, as after reportScreenTime(null) on background,
        // logs nothing.
        if (nowTimeMs - lastTimeMs > SCREEN_TIMEOUT_MS && !TextUtils.isEmpty(prevScreenId)) {
            EventParams args = new EventParams.EventParamsBuilder()
                    .put(EventParam.time_1s, TimeFormatter.formatElapsed(
                            lastTimeMs, nowTimeMs, TimeStep.STEP_1S))
                    .put(EventParam.screen, prevScreenId)
                    .build();
            CommonLogger.logEvent(AnalyticsEvent.ad_screen_time, args);
        }
    }

    /**
     * {@link AnalyticsEvent#ad_fire_avg_time_7d}
     * {@link AnalyticsEvent#ad_fire_avg_impression_7d}
     * {@link AnalyticsEvent#ad_fire_avg_click_7d}
     * {@link AnalyticsEvent#ad_fire_avg_banner_impression_7d}
     */
    public static synchronized void reportFireAverages() {
        final AdSettings settings = AdSettings.getInstance();
        final FireAverages fireAverages = settings.getConfig().getAds1().getAnalyticsConfig();

        // Thresholds apply only in the first 7 days after install, and without a stored install
        // time nothing is reported.
        if (!settings.isInstalledWithin(7, TimeUnit.DAYS)) {
            return;
        }

        // Fire avg time
        final int fireAvgTime = fireAverages.getFireAvgTime7d();
        // Truncates to whole seconds, so 59999 ms counts as 59 s against the threshold.
        final long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(settings.getTotalAppTime());
        if (totalSeconds >= fireAvgTime) {
            // The enabled flag in EventsSettings marks this event as already sent, so it is logged
            // once and then skipped while the flag stays set; the three checks below follow the
            // same pattern.
            if (!EventsSettings.getInstance().isEnabled(AnalyticsEvent.ad_fire_avg_time_7d)) {
                EventParams args = new EventParams.EventParamsBuilder()
                        .put(EventParam.n, String.valueOf(fireAvgTime))
                        .build();
                CommonLogger.logEvent(AnalyticsEvent.ad_fire_avg_time_7d, args);
                EventsSettings.getInstance().enable(AnalyticsEvent.ad_fire_avg_time_7d);
            }
        }

        // Fire avg impression
        final int fireAvgImpression = fireAverages.getFireAvgImpression7d();
        final int impressionCount = settings.getInterstitialImpressions();
        if (impressionCount >= fireAvgImpression) {
            if (!EventsSettings.getInstance().isEnabled(AnalyticsEvent.ad_fire_avg_impression_7d)) {
                EventParams args = new EventParams.EventParamsBuilder()
                        .put(EventParam.n, String.valueOf(fireAvgImpression))
                        .build();
                CommonLogger.logEvent(AnalyticsEvent.ad_fire_avg_impression_7d, args);
                EventsSettings.getInstance().enable(AnalyticsEvent.ad_fire_avg_impression_7d);
            }
        }

        // Fire avg click
        final int fireAvgClick = fireAverages.getFireAvgClick7d();
        // Banner and interstitial clicks count together against one threshold.
        if (settings.getBannerClicks() + settings.getInterstitialClicks() >= fireAvgClick) {
            if (!EventsSettings.getInstance().isEnabled(AnalyticsEvent.ad_fire_avg_click_7d)) {
                EventParams args = new EventParams.EventParamsBuilder()
                        .put(EventParam.n, String.valueOf(fireAvgClick))
                        .build();
                CommonLogger.logEvent(AnalyticsEvent.ad_fire_avg_click_7d, args);
                EventsSettings.getInstance().enable(AnalyticsEvent.ad_fire_avg_click_7d);
            }
        }

        // Fire avg banner impression
        final int fireAvgBannerImpression = fireAverages.getFireAvgBannerImpression7d();
        if (settings.getBannerImpressions() >= fireAvgBannerImpression) {
            if (!EventsSettings.getInstance().isEnabled(AnalyticsEvent.ad_fire_avg_banner_impression_7d)) {
                EventParams args = new EventParams.EventParamsBuilder()
                        .put(EventParam.n, String.valueOf(fireAvgBannerImpression))
                        .build();
                CommonLogger.logEvent(AnalyticsEvent.ad_fire_avg_banner_impression_7d, args);
                EventsSettings.getInstance().enable(AnalyticsEvent.ad_fire_avg_banner_impression_7d);
            }
        }
    }

    /**
     * {@link AnalyticsEvent#ad_ping_10_min}
     */
    public static synchronized void reportPing() {
        // The screen may be null before any screen was reported or after background cleared it.
        final String screenId = currentScreen.get();

        EventParams args = new EventParams.EventParamsBuilder()
                .put(EventParam.screen, screenId)
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_ping_10_min, args);
    }
}
