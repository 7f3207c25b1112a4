/*
 * Sends banner analytics events and measures the time between stages: request to load or failure,
 * load to impression, and impression to click, each formatted by TimeFormatter in a fixed time
 * step. It also detects a miss click, which is the app returning to the foreground within two
 * seconds of a banner click. BannerController calls it from its load callbacks and its foreground
 * and background handlers, and it reads placement, position, mode and user type back from that
 * controller.
 */
package com.lorrafen.ads.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lorrafen.ads.internal.EventParams.EventParamsBuilder;
import com.mopub.mobileads.MoPubView;

public final class BannerTracker {

    /**
     * Window for a miss click, and also the delay before a click is forgotten after the app goes
     * to the background.
     */
    private static final int MISS_CLICK_TIMEOUT_MS = 2000;

    private final Context context;
    private final BannerController bannerController;
    private final Handler handler;
    private final AdSettings settings;

    private boolean clicked;
    private MoPubView lastClickedView;

    /**
     * elapsedRealtime stamps of the last request, load, impression and click; each event measures
     * from the previous stage's stamp, which is 0 if that stage has not happened yet.
     */
    private long requestTime;
    private long loadTime;
    private long impressionTime;

    private long clickTime;

    /**
     * Clears the click state, so a foreground return long after a click is not counted as a miss
     * click.
     */
    private final Runnable resetClickRunnable = new Runnable() {
        @Override
        public void run() {
            clickTime = 0;
            clicked = false;
            lastClickedView = null;
        }
    };

    public BannerTracker(Context context, BannerController bannerController) {
        this.context = context;
        this.bannerController = bannerController;
        this.handler = new Handler(Looper.getMainLooper());
        this.settings = AdSettings.getInstance();
        this.clicked = false;
    }

    public void trackRequest() {
        requestTime = SystemClock.elapsedRealtime();

        EventParams eventParams = new EventParamsBuilder()
                .put(EventParam.connection, DeviceUtils.getActiveNetworkTypeName(context))
                .put(EventParam.mode, bannerController.getLoadMode())
                .put(EventParam.orientation, DeviceUtils.getOrientationName(context))
                .build();

        CommonLogger.logEvent(AnalyticsEvent.ad_banner_request, eventParams);
    }

    public void trackLoaded(MoPubView view) {
        loadTime = SystemClock.elapsedRealtime();

        EventParams eventParams = new EventParamsBuilder()
                .put(EventParam.networkName, MoPubBannerUtils.getNetworkName(view))
                .put(EventParam.creativeId, view.getCreativeId())
                .put(EventParam.time_1s, TimeFormatter.formatElapsed(requestTime, loadTime, TimeStep.STEP_1S))
                .put(EventParam.connection, DeviceUtils.getActiveNetworkTypeName(context))
                .put(EventParam.mode, bannerController.getLoadMode())
                .put(EventParam.orientation, DeviceUtils.getOrientationName(context))
                .putAll(MoPubBannerUtils.getLineItemParams(view))
                .build();

        CommonLogger.logEvent(AnalyticsEvent.ad_banner_loaded, eventParams);
    }

    public void trackImpression(MoPubView view) {
        impressionTime = SystemClock.elapsedRealtime();

        EventParams eventParams = new EventParamsBuilder()
                .put(EventParam.placement, bannerController.getPlacement())
                .put(EventParam.place, bannerController.getPosition().getName())
                .put(EventParam.networkName, MoPubBannerUtils.getNetworkName(view))
                .put(EventParam.creativeId, view.getCreativeId())
                .put(EventParam.orientation, DeviceUtils.getOrientationName(context))
                .put(EventParam.mode, bannerController.getLoadMode())
                .put(EventParam.time_1s, TimeFormatter.formatElapsed(loadTime, impressionTime, TimeStep.STEP_1S))
                .putAll(MoPubBannerUtils.getLineItemParams(view))
                .build();

        CommonLogger.logEvent(AnalyticsEvent.ad_banner_impression, eventParams);

        // Old users get a second, separate event with the same parameters.
        if (bannerController.isOldUser()) {
            CommonLogger.logEvent(AnalyticsEvent.ad_banner_impression_oldUser, eventParams);
        }

        settings.incrementBannerImpressions();
    }

    /**
     * Records the click state that trackMissClick and the reset runnable rely on.
     */
    public void trackClick(MoPubView view) {
        clicked = true;
        lastClickedView = view;
        clickTime = SystemClock.elapsedRealtime();

        EventParams eventParams = new EventParamsBuilder()
                .put(EventParam.placement, bannerController.getPlacement())
                .put(EventParam.place, bannerController.getPosition().getName())
                .put(EventParam.networkName, MoPubBannerUtils.getNetworkName(view))
                .put(EventParam.creativeId, view.getCreativeId())
                .put(EventParam.orientation, DeviceUtils.getOrientationName(context))
                .put(EventParam.mode, bannerController.getLoadMode())
                .put(EventParam.time_1s, TimeFormatter.formatElapsed(impressionTime, clickTime, TimeStep.STEP_1S))
                .putAll(MoPubBannerUtils.getLineItemParams(view))
                .build();

        CommonLogger.logEvent(AnalyticsEvent.ad_banner_click, eventParams);

        if (bannerController.isOldUser()) {
            CommonLogger.logEvent(AnalyticsEvent.ad_banner_click_oldUser, eventParams);
        }

        settings.incrementBannerClicks();
    }

    /**
     * Called on foreground. Example: a click at 10000 ms and a return at 11500 ms gives 1500,
     * within 2000, so a missClick event is sent with the time in 0.1 s steps; a return at 12500 ms
     * gives 2500 and nothing is sent.
     */
    public void trackMissClick() {
        if (clicked) {
            long missClickTime = SystemClock.elapsedRealtime();
            long delayMs = missClickTime - clickTime;

            if (delayMs > MISS_CLICK_TIMEOUT_MS) {
                return;
            }

            EventParams eventParams = new EventParamsBuilder()
                    .put(EventParam.placement, bannerController.getPlacement())
                    .put(EventParam.place, bannerController.getPosition().getName())
                    .put(EventParam.orientation, DeviceUtils.getOrientationName(context))
                    .put(EventParam.networkName, MoPubBannerUtils.getNetworkName(lastClickedView))
                    .put(EventParam.creativeId, lastClickedView.getCreativeId())
                    .put(EventParam.time_01s, TimeFormatter.formatElapsed(clickTime, missClickTime, TimeStep.STEP_01S))
                    .build();

            CommonLogger.logEvent(AnalyticsEvent.ad_banner_missClick, eventParams);
        }
    }

    /**
     * Called on background; restarts the 2 s reset so only the latest background counts, and does
     * nothing when no click is recorded.
     */
    public void scheduleClickReset() {
        if (clicked) {
            handler.removeCallbacks(resetClickRunnable);
            handler.postDelayed(resetClickRunnable, MISS_CLICK_TIMEOUT_MS);
        }
    }

    public void trackFailed() {
        long failedTime = SystemClock.elapsedRealtime();

        EventParams eventParams = new EventParamsBuilder()
                .put(EventParam.time_1s, TimeFormatter.formatElapsed(requestTime, failedTime, TimeStep.STEP_1S))
                .put(EventParam.orientation, DeviceUtils.getOrientationName(context))
                .put(EventParam.connection, DeviceUtils.getActiveNetworkTypeName(context))
                .put(EventParam.mode, bannerController.getLoadMode())
                .build();

        CommonLogger.logEvent(AnalyticsEvent.ad_banner_failed, eventParams);
    }
}
