/*
 * Logs cross-promo analytics events for show, click, close, miss-click and status. Each event is
 * tagged with the current promo ID, app package and show count, read from CrossPromoManager. A
 * click records its time, and a miss-click is logged only within 2 seconds of that click.
 * resetClickState clears the click mark 2 seconds after it is called, on the main thread.
 */
package com.lorrafen.ads.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class CrossPromoTracker {

    /**
     * Example of the window: a click at 10,000 ms and a miss-click at 11,500 ms gives 1,500 ≤
     * 2,000, so the miss-click is logged; at 12,001 ms it is not.
     */
    private static final int MISS_CLICK_TIMEOUT_MS = 2000;

    private final Handler handler;
    private long clickedAt;
    private boolean clicked = false;

    public CrossPromoTracker() {
        // Main-looper handler, so the reset runnable runs on the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public void trackShow() {
        // Every track method reads CrossPromoManager.getInstance() without a null check, so that
        // manager must exist first.
        EventParams eventParams = new EventParams.EventParamsBuilder()
                .put(EventParam.id, CrossPromoManager.getInstance().getPromoId())
                .put(EventParam.app, CrossPromoManager.getInstance().getAppPackageName())
                .put(EventParam.count, String.valueOf(CrossPromoManager.getInstance().getCountShow()))
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_crosspromo_show, eventParams);
    }

    public void trackClick() {
        clicked = true;
        clickedAt = SystemClock.elapsedRealtime();
        EventParams eventParams = new EventParams.EventParamsBuilder()
                .put(EventParam.id, CrossPromoManager.getInstance().getPromoId())
                .put(EventParam.app, CrossPromoManager.getInstance().getAppPackageName())
                .put(EventParam.count, String.valueOf(CrossPromoManager.getInstance().getCountShow()))
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_crosspromo_click, eventParams);
    }

    public void trackClose() {
        EventParams eventParams = new EventParams.EventParamsBuilder()
                .put(EventParam.id, CrossPromoManager.getInstance().getPromoId())
                .put(EventParam.app, CrossPromoManager.getInstance().getAppPackageName())
                .put(EventParam.count, String.valueOf(CrossPromoManager.getInstance().getCountShow()))
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_crosspromo_close, eventParams);
    }

    public void trackMissClick() {
        // No miss-click is logged unless a click is still marked.
        if (!clicked) {
            return;
        }

        if (SystemClock.elapsedRealtime() - clickedAt > MISS_CLICK_TIMEOUT_MS) {
            return;
        }

        EventParams eventParams = new EventParams.EventParamsBuilder()
                .put(EventParam.id, CrossPromoManager.getInstance().getPromoId())
                .put(EventParam.app, CrossPromoManager.getInstance().getAppPackageName())
                .put(EventParam.count, String.valueOf(CrossPromoManager.getInstance().getCountShow()))
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_crosspromo_missclick, eventParams);
    }

    public void resetClickState() {
        // Does nothing unless a click is marked; removing the earlier callback first means
        // repeated calls move the reset to 2 s after the last call.
        if (clicked) {
            handler.removeCallbacks(resetClickRunnable);
            handler.postDelayed(resetClickRunnable, MISS_CLICK_TIMEOUT_MS);
        }
    }

    private final Runnable resetClickRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is what trackMissClick checks first; clickedAt is zeroed as well.
            clicked = false;
            clickedAt = 0;
        }
    };

    public void trackStatus(int statusCode, int errorCode) {
        // Adds the two codes as strings to the usual promo parameters.
        EventParams eventParams = new EventParams.EventParamsBuilder()
                .put(EventParam.id, CrossPromoManager.getInstance().getPromoId())
                .put(EventParam.app, CrossPromoManager.getInstance().getAppPackageName())
                .put(EventParam.count, String.valueOf(CrossPromoManager.getInstance().getCountShow()))
                .put(EventParam.statusCode, String.valueOf(statusCode))
                .put(EventParam.errorCode, String.valueOf(errorCode))
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_crosspromo_trackStatus, eventParams);
    }
}
