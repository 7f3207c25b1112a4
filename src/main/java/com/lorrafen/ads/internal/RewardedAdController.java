/*
 * Drives one MoPub rewarded-video ad unit: caching it, showing it on request, and reporting each
 * step to a RewardedAdAnalytics. Cache and show work is run on the main thread, directly when
 * already there or through MSG_CACHE and MSG_SHOW messages on a main-looper Handler. A static map
 * from ad unit id to controller lets the single MoPub listener route callbacks to the controller
 * that loaded that unit. A controller caches only after configure has set an ad unit id and enable
 * has been called; start and stop tie pending cache attempts and the close timer to the host
 * lifecycle.
 */
package com.lorrafen.ads.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideos;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static com.lorrafen.ads.internal.LogCategory.REWARDED;
import static com.lorrafen.ads.internal.LogCategory.SDK;

public final class RewardedAdController implements Handler.Callback {

    /**
     * Delay before retrying after a load failure, used only while resumed.
     */
    private static final long RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(10);
    /**
     * Delay between cache attempts while the MoPub SDK is not yet initialized.
     */
    private static final long INIT_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(2);

    /**
     * Starts at 1, so the first controller in the process gets id 1 and type "main"; every later
     * one is "fast".
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(1);
    /**
     * Keyed by ad unit id; the first controller to load a unit stays registered for it, so a later
     * controller loading the same unit gets no listener callbacks.
     */
    private static final Map<String, RewardedAdController> instances = new ConcurrentHashMap<>();

    private final int instanceId;
    /**
     * Bound to the main looper with this object as callback, so queued messages run in
     * handleMessage on the main thread.
     */
    private final Handler handler;

    private String logPrefix;
    private final RewardedAdAnalytics analytics;

    private String adUnitId;
    private String placement;

    private static final int MSG_CACHE = 0;
    private static final int MSG_SHOW = 1;

    private Runnable rewardCallback;
    private Runnable unavailableCallback;
    private Runnable dismissCallback;
    private Runnable enableCallback;

    private CloseTimer closeTimer;

    /**
     * compareAndSet on these makes enable, disable and the load-success check act once per state
     * change, even when called repeatedly.
     */
    private final AtomicBoolean enabled;
    private final AtomicBoolean loading;

    /**
     * Gates load-failure retries; set by start, stop, the close-timer helpers, and forced true
     * while waiting for MoPub initialization.
     */
    private boolean resumed;
    private boolean isOldUser;

    public RewardedAdController(Context context) {
        instanceId = instanceCounter.getAndIncrement();
        handler = new Handler(Looper.getMainLooper(), this);
        analytics = new RewardedAdAnalytics(context, this);

        placement = "default";
        enabled = new AtomicBoolean(false);
        resumed = false;
        loading = new AtomicBoolean(false);
    }

    private String getLogPrefix() {
        if (logPrefix == null) {
            logPrefix = "[" + instanceId + "] ";
        }
        return logPrefix;
    }

    public String getType() {
        return (instanceId == 1)
                ? "main"
                : "fast";
    }

    //region LifeCycle

    public void start() {
        resumed = true;
        // A zero-delay cache message; handleCacheMessage only logs a warning if the controller is
        // not enabled or has no ad unit id yet.
        sendCacheDelayed(0);
        resumeCloseTimer();
    }

    public void stop() {
        resumed = false;
        // Removes every queued cache message, including failure and initialization retries.
        cancelPendingCache();
        suspendCloseTimer();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CACHE: {
                handleCacheMessage();
                return true;
            }
            case MSG_SHOW: {
                handleShow();
                return true;
            }
            default: {
                return false;
            }
        }
    }
    //endregion

    //region Cache
    @AnyThread
    private void loadAd() {
        // While MoPub is not initialized, the load is rescheduled every 2 s through a cache
        // message, and resumed is set true so later failure retries run too.
        if (!AdsManager.isMoPubInitialized()) {
            AdsLogger.logDebug(SDK, "MoPub not initialized yet. Ignore cache rewarded. " +
                    "Retry in " + TimeUnit.MILLISECONDS.toSeconds(INIT_RETRY_DELAY_MS) + "s.");
            resumed = true;
            sendCacheDelayed(INIT_RETRY_DELAY_MS);
            return;
        }
        // Registration, the loading flag and the request event all happen only when the load call
        // returns true.
        if (adUnitId != null && MoPubRewardedVideos.loadRewardedVideo(adUnitId)) {
            AdsLogger.logDebug(REWARDED, getLogPrefix() + "load");
            if (!instances.containsKey(adUnitId)) {
                instances.put(adUnitId, this);
            }
            // Lets the next load success log trackCached exactly once for this request.
            loading.set(true);
            analytics.trackRequest();
        }
    }

    private void cancelPendingCache() {
        handler.removeMessages(MSG_CACHE);
    }

    /**
     * Checks run in order and the first failing one is reported; for example a disabled controller
     * with no id reports "disabled locally".
     */
    private String getUnavailableReason() {
        if (!enabled.get()) {
            return "disabled locally";
        }
        // adUnitId is only set by configure, which rejects empty strings, so this branch reports a
        // null id.
        if (TextUtils.isEmpty(adUnitId)) {
            return "AD unit ID is empty";
        }
        if (!isAdReady()) {
            return "not cached yet";
        }
        return "unknown reason";
    }

    private void tryCache() {
        // On the main thread the cache runs at once; from other threads it is queued with no
        // delay.
        if (ProcessUtils.isMainThread()) {
            handleCacheMessage();
        } else {
            sendCacheDelayed(0);
        }
    }

    /**
     * Earlier pending cache messages are not removed, so a caller wanting a single attempt cancels
     * first, as enable does.
     */
    protected final void sendCacheDelayed(long delayMs) {
        handler.sendEmptyMessageDelayed(MSG_CACHE, delayMs);
    }

    private void handleCacheMessage() {
        if (isReadyToCache()) {
            AdsLogger.logInfo(REWARDED, getLogPrefix() + "Cache");
            loadAd();
        } else {
            AdsLogger.logWarn(REWARDED, getLogPrefix() + "Unable to cache: " + getUnavailableReason());
        }
    }

    private boolean isReadyToCache() {
        return enabled.get() && adUnitId != null;
    }

    /**
     * The callback is replaced on every call, even when already enabled, and runs on each load
     * success.
     */
    public void enable(Runnable enableCallback) {
        this.enableCallback = enableCallback;
        // Only the false-to-true change clears pending caches and starts a new one; a second
        // enable just logs a warning.
        if (enabled.compareAndSet(false, true)) {
            AdsLogger.logInfo(REWARDED, getLogPrefix() + "Enable");
            cancelPendingCache();
            tryCache();
        } else {
            AdsLogger.logWarn(REWARDED, getLogPrefix() + "Already enabled");
        }
    }

    public void disable() {
        // Clears queued cache attempts but leaves an in-flight load and a showing ad alone.
        if (enabled.compareAndSet(true, false)) {
            AdsLogger.logInfo(REWARDED, getLogPrefix() + "Disable");
            cancelPendingCache();
        } else {
            AdsLogger.logWarn(REWARDED, getLogPrefix() + "Already disabled");
        }
    }

    @UiThread
    public boolean isAdReady() {
        return adUnitId != null && MoPubRewardedVideos.hasRewardedVideo(adUnitId);
    }

    @UiThread
    public boolean isLoading() {
        return loading.get();
    }
    //endregion

    //region Show

    public void show(final String placement, final Runnable rewardCallback, final Runnable dismissCallback, Runnable unavailableCallback) {
        this.placement = placement;
        this.rewardCallback = rewardCallback;
        this.dismissCallback = dismissCallback;
        this.unavailableCallback = unavailableCallback;
        if (ProcessUtils.isMainThread()) {
            handleShow();
        } else {
            sendShowMessage();
        }
    }

    private void sendShowMessage() {
        handler.sendEmptyMessage(MSG_SHOW);
    }

    /**
     * Outcomes: enabled with an id and a cached ad plays it; enabled but not cached runs the
     * unavailable callback if one is set; every other case, including a null unavailable callback,
     * runs the dismiss callback. For example, a disabled controller logs "disabled locally" and
     * dismisses.
     */
    private void handleShow() {
        if (isReadyToCache()) {
            AdsLogger.logInfo(REWARDED, getLogPrefix() + "Show");
            if (isPreloadReady()) {
                playAd();
                return;
            } else {
                AdsLogger.logWarn(REWARDED, getLogPrefix() + "Unable to show: " + getUnavailableReason());
                if (runUnavailableCallback()) {
                    return;
                }
            }
        }
        AdsLogger.logWarn(REWARDED, getLogPrefix() + "Unable to show: " + getUnavailableReason());
        runDismissCallback();
    }

    /**
     * Not a pure check: it always logs the needed event, and the needed-cached event when the ad
     * is ready.
     */
    private boolean isPreloadReady() {
        analytics.trackNeeded();
        if (isAdReady()) {
            analytics.trackNeededCached();
            return true;
        }
        return false;
    }

    private void playAd() {
        MoPubRewardedVideos.showRewardedVideo(adUnitId);
        // The ad counts as closed once the client activity is back and no rewarded video is showing
        closeTimer = new CloseTimer(500L, new ActivityCallback() {
            @Override
            public void onActivityAvailable(Activity activity) {
                onAdClosed();
            }
        });
        closeTimer.startAfter(1000L);
    }

    private boolean runUnavailableCallback() {
        // The view-failed event is logged even when no unavailable callback was given.
        analytics.trackNeededViewFailed();
        if (unavailableCallback != null) {
            unavailableCallback.run();
            return true;
        }
        return false;
    }

    private void runDismissCallback() {
        if (dismissCallback != null) {
            dismissCallback.run();
        }
    }

    private void runEnableCallback() {
        if (enableCallback != null) {
            enableCallback.run();
        }
    }

    @UiThread
    private void onAdClosed() {
        AdsLogger.logDebug(REWARDED, getLogPrefix() + "close");
        cancelCloseTimer();
        runDismissCallback();
        handleCacheMessage();
    }
    //endregion

    //region CloseTimer
    @UiThread
    private void resumeCloseTimer() {
        // Restarts a paused close timer when the host comes back while an ad is still being
        // watched.
        resumed = true;
        if (closeTimer != null) {
            AdsLogger.logDebug(REWARDED, getLogPrefix() + "resume close timer");
            closeTimer.start();
        }
    }

    @UiThread
    private void suspendCloseTimer() {
        resumed = false;
        if (closeTimer != null) {
            AdsLogger.logDebug(REWARDED, getLogPrefix() + "suspend close timer");
            closeTimer.pause();
        }
    }

    @UiThread
    private void cancelCloseTimer() {
        if (closeTimer != null) {
            // Cleared after pausing so a later resumeCloseTimer does not restart a finished timer.
            closeTimer.pause();
            closeTimer = null;
        }
    }
    //endregion

    //region Params

    public String getNetworkName() {
        // Looked up by the current ad unit id, which stays null until configure succeeds.
        return RewardedVideoNetworks.getNetworkName(adUnitId);
    }

    public String getCreativeId() {
        return RewardedVideoNetworks.getCreativeId(adUnitId);
    }

    public Map<String, String> getAdParams() {
        return RewardedVideoNetworks.getLineItems(adUnitId);
    }

    public String getPlacement() {
        return placement;
    }

    public boolean isOldUser() {
        return isOldUser;
    }
    //endregion

    //region Events

    private static final class RewardedVideoListener extends MoPubAdListener {

        @Override
        public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
            final RewardedAdController controller = findByAdUnit(adUnitId);
            if (controller == null) {
                return;
            }
            AdsLogger.logDebug(REWARDED, controller.getLogPrefix() + "onLoadSuccess");
            // Runs before the loading check, so the enable callback fires on every load success
            // for this unit.
            controller.runEnableCallback();
            // compareAndSet logs trackCached only for a load started by loadAd and only once.
            if (controller.loading.compareAndSet(true, false)) {
                controller.analytics.trackCached();
            }
        }

        @Override
        public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            final RewardedAdController controller = findByAdUnit(adUnitId);
            if (controller == null) {
                return;
            }
            AdsLogger.logDebug(REWARDED, controller.getLogPrefix() + "onLoadFailure");
            controller.loading.set(false);
            // After stop no retry is scheduled, so caching waits for the next start.
            if (controller.resumed) {
                controller.sendCacheDelayed(RETRY_DELAY_MS);
            }
            // EXPIRED loads are reported as expired; every other error code as failed.
            switch (errorCode) {
                case EXPIRED: {
                    controller.analytics.trackExpired();
                    break;
                }
                default: {
                    controller.analytics.trackFailed();
                    break;
                }
            }
        }

        @Override
        public void onRewardedVideoStarted(@NonNull String adUnitId) {
            // Runs before the lookup, so screen time is reported even when no controller matches.
            AnalyticsEvents.reportScreenTime(null);
            final RewardedAdController controller = findByAdUnit(adUnitId);
            if (controller == null) {
                return;
            }
            AdsLogger.logDebug(REWARDED, controller.getLogPrefix() + "onStarted");
            controller.analytics.trackImpression();
        }

        @Override
        public void onRewardedVideoClicked(@NonNull String adUnitId) {
            final RewardedAdController controller = findByAdUnit(adUnitId);
            if (controller == null) {
                return;
            }
            AdsLogger.logDebug(REWARDED, controller.getLogPrefix() + "onClicked");
            controller.analytics.trackClick();
        }

        @Override
        public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
            final Iterator<String> iterator = adUnitIds.iterator();
            // Only the first id in the set is used; an empty set gives null and the lookup logs a
            // warning.
            final RewardedAdController controller = findByAdUnit(iterator.hasNext() ? iterator.next() : null);
            if (controller == null) {
                return;
            }
            AdsLogger.logDebug(REWARDED, controller.getLogPrefix() + "onCompleted");
            // The reward callback runs before the finished event is logged.
            if (controller.rewardCallback != null) {
                controller.rewardCallback.run();
            }
            controller.analytics.trackFinished();
        }

        @Override
        public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            final RewardedAdController controller = findByAdUnit(adUnitId);
            if (controller == null) {
                return;
            }
            AdsLogger.logDebug(REWARDED, controller.getLogPrefix() + "onPlaybackError");
            // Other playback errors are only logged.
            if (errorCode == MoPubErrorCode.EXPIRED) {
                controller.analytics.trackExpired();
            }
        }
    }

    @Nullable
    private static RewardedAdController findByAdUnit(String adUnitId) {
        // Null is filtered here because ConcurrentHashMap does not accept null keys and would
        // throw.
        final RewardedAdController controller = adUnitId != null ? instances.get(adUnitId) : null;
        if (controller == null) {
            AdsLogger.logWarn(REWARDED, "Unable to get rewarded video for: " + adUnitId);
        }
        return controller;
    }

    public static void init(Activity activity) {
        MoPub.onCreate(activity);
        // The listener set here is the only route in this class from MoPub callbacks to
        // controllers.
        MoPubRewardedVideos.setRewardedVideoListener(new RewardedVideoListener());
    }

    /**
     * These lifecycle methods pass the host activity's events straight to MoPub.
     */
    public static void onStart(Activity activity) {
        MoPub.onStart(activity);
    }

    public static void onResume(Activity activity) {
        MoPub.onResume(activity);
    }

    public static void onPause(Activity activity) {
        MoPub.onPause(activity);
    }

    public static void onStop(Activity activity) {
        MoPub.onStop(activity);
    }

    public static void onDestroy(Activity activity) {
        MoPub.onDestroy(activity);
    }
    //endregion

    public void configure(boolean isOldUser, String adUnitId) {
        // An empty id is ignored, keeping the previous id and old-user flag.
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }
        // Only the first successful configure can start a cache; for example configure(false, "a")
        // while enabled loads "a", and a later configure with "b" just replaces the id without a
        // new load.
        final boolean updateLoading = this.adUnitId == null;
        this.isOldUser = isOldUser;
        this.adUnitId = adUnitId;
        if (updateLoading && enabled.get()) {
            tryCache();
        }
    }
}
