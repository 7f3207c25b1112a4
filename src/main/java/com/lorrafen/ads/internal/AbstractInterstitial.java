package com.lorrafen.ads.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for interstitials
 */
public abstract class AbstractInterstitial implements Handler.Callback {

    /**
     * Message codes for the main-thread handler; handleMessage shows which method each one
     * triggers.
     */
    private static final int MSG_UNLOCK = 0;
    private static final int MSG_LOAD = 1;
    private static final int MSG_CACHE = 2;
    private static final int MSG_SHOW_REQUEST = 3;

    /**
     * Cleared by markShown and set back by MSG_UNLOCK after limitMillis, so shows are spaced by at
     * least that time.
     */
    private boolean canShow = true;

    /**
     * Bound to the main looper, so every posted step runs on the main thread whatever thread
     * posted it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private String placement = "default";
    private Runnable successAction;
    private Runnable fallbackAction;
    private long limitMillis;

    protected AbstractInterstitial() {
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Unknown codes return false so the Handler's own handling applies.
        switch (msg.what) {
            case MSG_UNLOCK:
                canShow = true;
                return true;
            case MSG_LOAD:
                onLoad();
                return true;
            case MSG_CACHE:
                onCache();
                return true;
            case MSG_SHOW_REQUEST:
                tryShow();
                return true;
        }
        return false;
    }

    protected abstract String getLogPrefix();

    protected abstract void applyLimit(LimitType type, long limitSeconds);

    /**
     * Enable interstitial ad
     */
    public abstract void enable();

    /**
     * Disable interstitial ad
     */
    public abstract void disable();

    /**
     * Called on the main thread to cache the ad
     */
    protected abstract void onCache();

    /**
     * Called on the main thread to load the ad
     */
    protected abstract void onLoad();

    /**
     * Returns true if the ad is enabled and can be cached and shown
     */
    public abstract boolean isReady();

    /**
     * Returns true if the preloaded ad can be shown
     */
    protected abstract boolean isPreloadReady();

    /**
     * Shows the preloaded ad and returns true if it was shown
     */
    protected abstract boolean showLoadedAd();

    /**
     * Set interstitial time limiter.
     *
     * @param timeMillis time limit to set
     */
    public final void setLimitMillis(long timeMillis) {
        limitMillis = timeMillis;
    }

    public final long getLimitMillis() {
        return limitMillis;
    }

    protected String getBlockReason() {
        if (!canShow) {
            return "show time limited";
        }
        return "unknown reason";
    }

    /**
     * Enqueue cache operation or run it immediately if in main thread
     */
    public final void cache() {
        // On the main thread the ad is cached synchronously; elsewhere it is posted with zero
        // delay.
        if (ProcessUtils.isMainThread()) {
            onCache();
        } else {
            postCacheDelayed(0);
        }
    }

    /**
     * Enqueue cache operation to be executed after the delay
     *
     * @param delayMillis delay in milliseconds to post operation to handler
     */
    protected final void postCacheDelayed(long delayMillis) {
        handler.sendEmptyMessageDelayed(MSG_CACHE, delayMillis);
    }

    /**
     * Cancel the cache operation queued by postCacheDelayed, if one exists
     */
    protected final void cancelPendingCache() {
        handler.removeMessages(MSG_CACHE);
    }

    /**
     * Placement that was used for the last show request
     */
    public String getPlacement() {
        return placement;
    }

    /**
     * Request to show ad at given placement with success/fallback callbacks
     *
     * @param placement placement where show needs to be performed
     * @param success   action to run when the ad is not ready or is limited
     * @param fallback  action to run when the ready ad cannot be shown
     */
    public final void requestShow(String placement, Runnable success, Runnable fallback) {
        // The callbacks and placement are read when tryShow runs, so a second request before a
        // posted check runs replaces those of the first.
        this.placement = placement;
        successAction = success;
        fallbackAction = fallback;
        if (ProcessUtils.isMainThread()) {
            tryShow();
        } else {
            postShowCheck();
        }
    }

    private void postShowCheck() {
        handler.sendEmptyMessage(MSG_SHOW_REQUEST);
    }

    private void tryShow() {
        // Limits are checked, and applyLimit called, only for a ready ad; an ad that isn't ready
        // goes straight to the success action.
        if (isReady() && !applyLimits()) {
            AdsLogger.logInfo(LogCategory.INTER, getLogPrefix() +
                    "Show");
            if (isPreloadReady() && showLoadedAd()) {
                // A show starts the time limit and runs neither callback.
                markShown();
                return;
            } else {
                AdsLogger.logWarn(LogCategory.INTER, getLogPrefix() +
                        "Unable to show: " + getBlockReason());
                // Without a fallback this falls through, logs again and runs the success action.
                if (runFallback()) {
                    return;
                }
            }
        }
        AdsLogger.logWarn(LogCategory.INTER, getLogPrefix() +
                "Unable to show: " + getBlockReason());
        runSuccess();
    }

    private void markShown() {
        canShow = false;
        // A limit of 0 unlocks on the next pass of the main loop.
        handler.sendEmptyMessageDelayed(MSG_UNLOCK, limitMillis);
    }

    /**
     * Run fallback action if provided
     *
     * @return True if callback was fired
     */
    private boolean runFallback() {
        if (fallbackAction != null) {
            fallbackAction.run();
            return true;
        }
        return false;
    }

    /**
     * Run success action if provided
     */
    protected void runSuccess() {
        if (successAction != null) {
            successAction.run();
        }
    }

    /**
     * @return True if any limiters applied to this ad unit
     */
    private boolean applyLimits() {
        // Only the TIME limit is ever added here.
        HashMap<LimitType, Long> limiters = new HashMap<>();

        if (!canShow) {
            // Passed in whole seconds: 60000 ms gives 60 and 1500 ms gives 1.
            limiters.put(LimitType.TIME, limitMillis / 1000L);
        }

        if (!limiters.isEmpty()) {
            AdsLogger.logInfo(LogCategory.INTER, getLogPrefix() +
                    "Show limited with: " + limiters);
            for (Map.Entry<LimitType, Long> entry : limiters.entrySet()) {
                applyLimit(entry.getKey(), entry.getValue());
            }
            return true;
        }

        return false;
    }
}
