/*
 * Shows a banner by alternating two MoPubView children inside one switcher view: one is visible
 * while the invisible one loads in the background. Work runs on the main thread; public calls made
 * from other threads are posted as handler messages, and loads are scheduled as delayed MSG_LOAD
 * messages that carry the child index. In precache mode a SwapTimer brings a loaded child to the
 * front on each interval; otherwise each load schedules the next load. The enabled flag, the ad
 * unit and a positive banner height gate caching and showing, and activity resume and pause attach
 * and detach the switcher.
 */
package com.lorrafen.ads.internal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.AnyThread;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorrafen.ads.BannerPosition;
import com.lorrafen.ads.BannerSwitcher;
import com.lorrafen.ads.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BannerController implements Handler.Callback {

    /**
     * Delay before retrying a failed load, used only while the app is in the foreground.
     */
    private static final long FAILED_LOAD_RETRY_MS = 10 * 1000L;

    private static final int MSG_LOAD = 0;
    private static final int MSG_CACHE = 1;
    private static final int MSG_SHOW = 2;
    private static final int MSG_HIDE = 3;

    /**
     * Delay before retrying a load requested while the MoPub SDK is not yet initialized.
     */
    private static final long notInitRetryDelay = 2000;

    private final Context context;
    private final Handler handler;
    private final AtomicBoolean enabled;
    private final BannerTracker bannerTracker;

    private String placement;

    private String adUnitId;
    private BannerSwitcher bannerSwitcher;
    private MoPubView[] bannerViews;
    /**
     * Per-child flags indexed like bannerViews; true from a successful load until the child is
     * swapped in, fails, or the cache expires.
     */
    private boolean[] bannerLoaded;

    private BannerPosition position;
    private SwapTimer swapTimer;
    private boolean appForeground;

    private Activity attachedActivity;
    private boolean isOldUser;
    /**
     * Maximum age in milliseconds that cached banners may reach across an activity stop, checked
     * in onActivityStarted.
     */
    private long expireTime;
    /**
     * elapsedRealtime of the last activity stop; 0 until the first stop.
     */
    private long stoppedAt;

    private boolean precacheMode;
    private long swapIntervalMs;
    private long loadIntervalMs;
    /**
     * Remembers a show request made before the first precache load created the swap timer, so the
     * timer starts as soon as it exists.
     */
    private boolean swapTimerPending;

    public BannerController(Context context) {
        this.context = context;
        // Main-looper handler, so every message below runs on the UI thread where the views live.
        this.handler = new Handler(Looper.getMainLooper(), this);
        this.enabled = new AtomicBoolean(false);
        this.swapTimerPending = false;
        this.bannerLoaded = new boolean[2];
        this.appForeground = false;

        this.placement = "default";
        this.position = BannerPosition.BOTTOM;
        this.bannerSwitcher = new BannerSwitcher(context);
        this.bannerSwitcher.setInAnimation(context, android.R.anim.slide_in_left);
        this.bannerSwitcher.setOutAnimation(context, android.R.anim.slide_out_right);

        this.bannerViews = new MoPubView[2];
        this.bannerViews[0] = new MoPubView(context);
        this.bannerViews[1] = new MoPubView(context);

        for (int i = 0; i < bannerViews.length; i++) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            // Auto-refresh is off on both views because this class decides when each child loads.
            this.bannerViews[i].setAutorefreshEnabled(false);
            this.bannerViews[i].setBannerAdListener(new BannerAdListener(i));

            this.bannerSwitcher.addView(this.bannerViews[i], layoutParams);
        }

        this.bannerTracker = new BannerTracker(context, this);
    }

    /**
     * MSG_LOAD carries the child index in arg1; the other messages have no arguments.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOAD:
                loadBanner(msg.arg1);
                return true;
            case MSG_CACHE:
                cacheNextBanner();
                return true;
            case MSG_SHOW:
                showBannerNow();
                return true;
            case MSG_HIDE:
                hideBannerNow();
                return true;
            default:
                return false;
        }
    }

    public void onAppForeground() {
        appForeground = true;
        bannerTracker.trackMissClick();
    }

    public void onAppBackground() {
        appForeground = false;
        bannerTracker.scheduleClickReset();
    }

    /**
     * An empty ad unit leaves every setting as it was. Cache and show run only for the first ad
     * unit while already enabled, which covers a showBanner made before any config arrived; a
     * later ad unit change is set on the views without an immediate reload.
     */
    public void updateConfig(boolean isOldUser, String adUnitId, String placement, long expireTime,
                             boolean precacheMode, long swapIntervalMs, long loadIntervalMs) {
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }

        boolean isNewId = this.adUnitId == null;

        this.isOldUser = isOldUser;
        this.adUnitId = adUnitId;
        this.placement = placement;
        this.expireTime = expireTime;
        this.precacheMode = precacheMode;
        this.swapIntervalMs = swapIntervalMs;
        this.loadIntervalMs = loadIntervalMs;

        for (MoPubView bannerView : bannerViews) {
            bannerView.setAdUnitId(adUnitId);
        }

        if (isNewId && enabled.get()) {
            cacheBanner();
            showBanner();
        }
    }

    @UiThread
    public void onActivityStarted(Activity activity) {
        // stoppedAt is set on activity stop, and 0 means there has not been a stop yet. For
        // example, with expireTime 60000 and a stop 90 s ago, both loaded flags are cleared so the
        // old ads are reloaded.
        if (adUnitId != null && stoppedAt > 0 && SystemClock.elapsedRealtime() - stoppedAt > expireTime) {
            expireCache();
        }

        if (!(bannerLoaded[0] || bannerLoaded[1])) {
            // Try to (re)cache if there is no loaded banners
            AdsLogger.logDebug(LogCategory.BANNER, "try to cache on activity start");
            cacheNextBanner();
        }
    }

    @UiThread
    private void expireCache() {
        AdsLogger.logDebug(LogCategory.BANNER, "expire");

        for (int i = 0; i < bannerLoaded.length; i++) {
            bannerLoaded[i] = false;
        }
    }

    /**
     * Pending loads are dropped while no activity is started; onActivityStarted requests a new
     * cache if nothing is loaded.
     */
    @UiThread
    public void onActivityStopped(Activity activity) {
        cancelLoadMessages();

        stoppedAt = SystemClock.elapsedRealtime();
    }

    @UiThread
    private void attachActivity(Activity activity) {
        this.attachedActivity = activity;

        for (MoPubView bannerView : bannerViews) {
            bannerView.setActivity(activity);
        }
    }

    /**
     * Full width, banner-height tall, with gravity taken from the current position, so setPosition
     * must come before attaching.
     */
    @UiThread
    private void updateLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getBannerHeight(),
                position.getPosition());

        bannerSwitcher.setLayoutParams(layoutParams);
    }

    /**
     * @return banner height in pixels; banners are not supported when it is not positive
     */
    public int getBannerHeight() {
        Resources resources = context.getResources();
        return resources.getDimensionPixelSize(R.dimen.banner_height);
    }

    private boolean isBannerSupported() {
        return getBannerHeight() > 0;
    }

    @UiThread
    private void attachToActivity() {
        // Does nothing without an activity set by onActivityResumed, or while already attached.
        if (attachedActivity != null && bannerSwitcher.getParent() == null) {
            AdsLogger.logDebug(LogCategory.BANNER, "attach to parent view");

            ViewGroup parentView = attachedActivity.findViewById(android.R.id.content);
            updateLayoutParams();

            parentView.addView(bannerSwitcher);
        } else {
            AdsLogger.logDebug(LogCategory.BANNER, "already attached to parent view");
        }
    }

    @UiThread
    private void detachFromActivity() {
        if (attachedActivity != null) {
            AdsLogger.logDebug(LogCategory.BANNER, "detach from parent view");

            ViewGroup parentView = attachedActivity.findViewById(android.R.id.content);

            parentView.removeView(bannerSwitcher);
        } else {
            AdsLogger.logDebug(LogCategory.BANNER, "already detached from parent view");
        }
    }

    /**
     * When the SDK is not ready, this marks the child unloaded and reschedules itself 2 s later
     * instead of loading, and it repeats until the SDK reports initialized.
     */
    @UiThread
    private void loadBanner(int bannerIndex) {
        if (!AdsManager.isMoPubInitialized()) {

            AdsLogger.logDebug(LogCategory.SDK, "MoPub not initialized yet. Ignore cache banner. Retry in " + TimeUnit.MILLISECONDS.toSeconds(notInitRetryDelay) + "s.");

            bannerLoaded[bannerIndex] = false;

            scheduleLoad(bannerIndex, notInitRetryDelay);

        } else {
            AdsLogger.logDebug(LogCategory.BANNER, "load # " + bannerIndex);

            bannerViews[bannerIndex].loadAd();
            bannerTracker.trackRequest();
        }
    }

    @AnyThread
    private void scheduleLoad(int bannerIndex, long delay) {
        Message message = handler.obtainMessage(MSG_LOAD, bannerIndex, 0);
        handler.sendMessageDelayed(message, delay);
    }

    @UiThread
    private void swapBanner(int index) {
        AdsLogger.logDebug(LogCategory.BANNER, "swap # " + index);

        bannerLoaded[index] = false;
        bannerSwitcher.showOnly(index, false);
        bannerTracker.trackImpression(bannerViews[index]);
    }

    /**
     * Returns true only when this call flips the flag from false to true, and only then cancels
     * pending loads; a repeat call returns false and changes nothing.
     */
    @AnyThread
    public boolean enable() {
        if (enabled.compareAndSet(false, true)) {
            AdsLogger.logDebug(LogCategory.BANNER, "enable");
            cancelLoadMessages();
            return true;
        } else {
            AdsLogger.logDebug(LogCategory.BANNER, "already enabled");
            return false;
        }
    }

    @AnyThread
    public boolean disable() {
        if (enabled.compareAndSet(true, false)) {
            AdsLogger.logDebug(LogCategory.BANNER, "disable");
            cancelLoadMessages();
            return true;
        } else {
            AdsLogger.logDebug(LogCategory.BANNER, "already disabled");
            return false;
        }
    }

    private void cancelLoadMessages() {
        handler.removeMessages(MSG_LOAD);
    }

    /**
     * Checks causes in a fixed order, so an unsupported device is reported ahead of a local
     * disable, and a local disable ahead of a missing ad unit.
     */
    private String getDisabledReason() {
        if (!isBannerSupported()) {
            return "not supported";
        }

        if (!enabled.get()) {
            return "disabled locally";
        }

        if (TextUtils.isEmpty(adUnitId)) {
            return "AD unit ID is empty";
        }

        return "unknown reason";
    }

    /**
     * Runs at once on the main thread, otherwise posts MSG_CACHE so the views are only touched
     * there; showBanner and hideBanner follow the same rule.
     */
    public void cacheBanner() {
        if (ProcessUtils.isMainThread()) {
            cacheNextBanner();
        } else {
            postCacheMessage();
        }
    }

    private void postCacheMessage() {
        handler.sendEmptyMessage(MSG_CACHE);
    }

    /**
     * Loads at most one child per call: the first one that is not loaded and is the switcher's
     * invisible child, so this path does not reload the visible child.
     */
    private void cacheNextBanner() {
        if (enabled.get() && isBannerSupported() && adUnitId != null) {
            AdsLogger.logDebug(LogCategory.BANNER, "cache");

            for (int i = 0; i < bannerViews.length; i++) {
                if (!bannerLoaded[i] && bannerSwitcher.getInvisibleChildIndex() == i) {
                    loadBanner(i);
                    return;
                }
            }
        } else {
            AdsLogger.logDebug(LogCategory.BANNER, "unable to cache: " + getDisabledReason());
        }
    }

    public void showBanner() {
        if (ProcessUtils.isMainThread()) {
            showBannerNow();
        } else {
            postShowMessage();
        }
    }

    private void postShowMessage() {
        handler.sendEmptyMessage(MSG_SHOW);
    }

    /**
     * Attaching is skipped when there is no activity or the switcher already has a parent, but the
     * swap timer is resumed either way.
     */
    private void showBannerNow() {
        if (enabled.get() && isBannerSupported() && adUnitId != null) {
            AdsLogger.logInfo(LogCategory.BANNER, "Show: " + position);

            attachToActivity();
            resumeSwapTimer();
        } else {
            AdsLogger.logWarn(LogCategory.BANNER, "Unable to show: " + getDisabledReason());
        }
    }

    public void hideBanner() {
        if (ProcessUtils.isMainThread()) {
            hideBannerNow();
        } else {
            postHideMessage();
        }
    }

    private void postHideMessage() {
        handler.sendEmptyMessage(MSG_HIDE);
    }

    private void hideBannerNow() {
        AdsLogger.logInfo(LogCategory.BANNER, "Hide");

        detachFromActivity();
        suspendSwapTimer();
    }

    /**
     * With no timer yet, clearing the pending flag cancels a show request made before the first
     * load.
     */
    @UiThread
    private void suspendSwapTimer() {
        if (swapTimer != null) {
            AdsLogger.logDebug(LogCategory.BANNER, "suspend swap timer");
            swapTimer.pause();
        } else {
            swapTimerPending = false;
        }
    }

    @UiThread
    private void resumeSwapTimer() {
        if (swapTimer != null) {
            AdsLogger.logDebug(LogCategory.BANNER, "resume swap timer");
            swapTimer.start();
        } else {
            swapTimerPending = true;
        }
    }

    @UiThread
    public void onActivityResumed(Activity activity) {
        AdsLogger.logInfo(LogCategory.BANNER, "Try to show on activity resume");
        attachActivity(activity);
        showBannerNow();
    }

    @UiThread
    public void onActivityPaused(Activity activity) {
        AdsLogger.logInfo(LogCategory.BANNER, "Try to hide on activity pause");
        hideBannerNow();
        attachActivity(null);
    }

    public void setPosition(BannerPosition position) {
        this.position = position;
    }

    public BannerPosition getPosition() {
        return position;
    }

    public String getPlacement() {
        return placement;
    }

    public String getLoadMode() {
        return precacheMode ? "precache" : "standard";
    }

    public boolean isOldUser() {
        return isOldUser;
    }

    /**
     * Used only in precache mode. On each tick with exactly one loaded child, that child is
     * swapped in and the other gets a load after loadIntervalMs; for example, flags [true, false]
     * show child 0 and schedule child 1. With both loaded, only child 0's flag is cleared, so the
     * next tick swaps in child 1 unless child 0 reloads first.
     */
    private final class SwapTimer extends PausableTimer {

        private SwapTimer(long millis) {
            super(millis);
        }

        @Override
        public boolean onTick(int count, long elapsed) {
            if (bannerLoaded[0] && bannerLoaded[1]) {
                bannerLoaded[0] = false;
            } else if (bannerLoaded[0] || bannerLoaded[1]) {
                for (int i = 0; i < bannerLoaded.length; i++) {
                    if (bannerLoaded[i]) {
                        swapBanner(i);
                    } else {
                        scheduleLoad(i, loadIntervalMs);
                    }
                }
            } else {
                AdsLogger.logDebug(LogCategory.BANNER, "swap skipped");
            }

            return false;
        }
    }

    /**
     * One listener per child, bound to its index, so load results update the matching flag.
     */
    private final class BannerAdListener extends MoPubAdListener {

        private final int bannerIndex;

        private BannerAdListener(int index) {
            this.bannerIndex = index;
        }

        @Override
        public void onBannerLoaded(MoPubView view) {
            AdsLogger.logDebug(LogCategory.BANNER, "onLoaded # " + bannerIndex);

            bannerLoaded[bannerIndex] = true;

            // In standard mode the swap timer is dropped, the loaded view counts as an impression
            // right away, and child 0 is scheduled to load again after swapIntervalMs.
            if (!precacheMode) {
                if (swapTimer != null) {
                    swapTimer.pause();
                    swapTimer = null;
                }

                scheduleLoad(0, swapIntervalMs);

                bannerTracker.trackImpression(view);
            } else {
                // In precache mode the first load creates the swap timer, which starts now only if
                // a show is pending; the load is tracked as loaded, and the impression is counted
                // later at swap time.
                if (swapTimer == null) {
                    swapTimer = new SwapTimer(swapIntervalMs);

                    if (swapTimerPending) {
                        swapTimer.start();
                    }
                }

                bannerTracker.trackLoaded(view);
            }
        }

        @Override
        public void onBannerFailed(MoPubView view, MoPubErrorCode errorCode) {
            AdsLogger.logDebug(LogCategory.BANNER, "onFailed # " + bannerIndex);

            bannerLoaded[bannerIndex] = false;

            // Retries only while the app is in the foreground; a failure in the background leaves
            // the child unloaded until the next cache request, such as on activity start.
            if (appForeground) {
                scheduleLoad(bannerIndex, FAILED_LOAD_RETRY_MS);
            }

            bannerTracker.trackFailed();
        }

        @Override
        public void onBannerClicked(MoPubView view) {
            AdsLogger.logDebug(LogCategory.BANNER, "onClicked # " + bannerIndex);
            bannerTracker.trackClick(view);
        }
    }
}
