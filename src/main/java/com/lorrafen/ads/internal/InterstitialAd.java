package com.lorrafen.ads.internal;

import static com.lorrafen.ads.internal.LogCategory.INTER;
import static com.lorrafen.ads.internal.LogCategory.SDK;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MoPub-backed interstitial. enable and disable toggle the enabled flag. Caching waits for an
 * activity through a 500 ms PausableTimer. After a successful show, the next available activity
 * counts as dismissal, and the following ad is preloaded.
 */
public final class InterstitialAd extends AbstractInterstitial {
    private static final long RETRY_DELAY_MS = 10000;
    private static final long INIT_RETRY_DELAY_MS = 2000;

    // Used as IDs of instances
    private static final AtomicInteger ID_COUNTER = new AtomicInteger(1);

    private final InterstitialAdTracker eventHandler;
    /**
     * IDs start at 1 per process, so the first instance created is the one getType reports
     * as "main".
     */
    private final int instanceId = ID_COUNTER.getAndIncrement();
    private final AtomicBoolean enabled = new AtomicBoolean(false);
    /**
     * True allows a new cache cycle. onCache clears it; load failure, dismissal and enabling set
     * it again.
     */
    private boolean needsLoad = true;
    private String logPrefix;
    /**
     * Set by resume and cleared by pause. Load failures schedule a retry only while it is
     * true.
     */
    private boolean resumed = false;

    private boolean isOldUser;
    private String adUnitId;
    private MoPubInterstitial interstitial;
    private boolean showSucceeded;

    private PausableTimer dismissTimer;
    private PausableTimer createTimer;

    public InterstitialAd(Context context) {
        super();
        eventHandler = new InterstitialAdTracker(context, this);
    }

    public void configure(boolean isOldUser, String adUnitId, long limitMs) {
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }
        // An empty ID is ignored entirely. The first valid ID on an already enabled ad starts
        // caching at once; later calls only replace the ID, limit and isOldUser.
        boolean firstAdUnit = this.adUnitId == null;
        this.isOldUser = isOldUser;
        this.adUnitId = adUnitId;
        setLimitMillis(limitMs);
        if (interstitial != null) {
            // An existing interstitial keeps its view, so the new ID takes effect on its next
            // load.
            interstitial.getView().setAdUnitId(adUnitId);
        }
        if (firstAdUnit && enabled.get()) {
            cache();
        }
    }

    @Override
    protected void applyLimit(LimitType limitType, long limitSeconds) {
        eventHandler.trackLimited(limitType, limitSeconds);
    }

    @Override
    protected String getLogPrefix() {
        if (logPrefix == null) {
            logPrefix = "[" + instanceId + "] ";
        }
        return logPrefix;
    }

    public String getType() {
        // 1 is always the main instance
        return instanceId == 1 ? "main" : "fast";
    }

    public void resume() {
        eventHandler.trackMissClick();
        // Set before reloading, so failures of the load started here schedule a retry.
        resumed = true;
        onLoad();
        resumeTimers();
    }

    public void pause() {
        // Reverses resume: stops failure retries and pauses both timers until resume restarts
        // them.
        eventHandler.scheduleReset();
        resumed = false;
        cancelPendingCache();
        suspendTimers();
    }

    @UiThread
    private void resumeTimers() {
        if (dismissTimer != null) {
            AdsLogger.logDebug(INTER, getLogPrefix() + "resume dismiss timer");
            dismissTimer.start();
        }
        if (createTimer != null) {
            AdsLogger.logDebug(INTER, getLogPrefix() + "resume create timer");
            createTimer.start();
        }
    }

    @UiThread
    private void suspendTimers() {
        if (dismissTimer != null) {
            AdsLogger.logDebug(INTER, getLogPrefix() + "suspend dismiss timer");
            dismissTimer.pause();
        }
        if (createTimer != null) {
            AdsLogger.logDebug(INTER, getLogPrefix() + "suspend create timer");
            createTimer.pause();
        }
    }

    @UiThread
    private void cancelDismissTimer() {
        if (dismissTimer != null) {
            // Nulled after pausing, so resumeTimers cannot restart a cancelled timer.
            dismissTimer.pause();
            dismissTimer = null;
        }
    }

    @UiThread
    private void cancelCreateTimer() {
        if (createTimer != null) {
            createTimer.pause();
            createTimer = null;
        }
    }

    @UiThread
    private void createInterstitial(Activity activity) {
        AdsLogger.logDebug(INTER, getLogPrefix() + "create");
        cancelCreateTimer();
        // The previous interstitial is destroyed before a new one is created for the activity.
        if (interstitial != null) {
            interstitial.destroy();
        }
        if (activity != null) {
            interstitial = new MoPubInterstitial(activity, adUnitId);
            interstitial.setInterstitialAdListener(new InterstitialListener());
        }
    }

    @UiThread
    @Override
    protected void onLoad() {
        // Until MoPub is initialized, caching is retried every 2 s (INIT_RETRY_DELAY_MS). needsLoad
        // is set so that retry starts a cache cycle.
        if (!AdsManager.isMoPubInitialized()) {
            AdsLogger.logDebug(SDK, "MoPub not initialized yet. Ignore cache interstitial. Retry in "
                    + TimeUnit.MILLISECONDS.toSeconds(INIT_RETRY_DELAY_MS) + "s.");
            needsLoad = true;
            postCacheDelayed(INIT_RETRY_DELAY_MS);
            return;
        }
        // Requests only when nothing is ready, so an already cached ad is not loaded again.
        if (interstitial != null && !interstitial.isReady()) {
            AdsLogger.logDebug(INTER, getLogPrefix() + "load");
            interstitial.load();
            eventHandler.trackRequest();
        }
    }

    @Override
    public boolean isReady() {
        // Means enabled with an ad unit ID, not that an ad is cached; isLoaded checks caching.
        return enabled.get() && !TextUtils.isEmpty(adUnitId);
    }

    @Override
    public void enable() {
        // compareAndSet makes repeated calls harmless. Only the false-to-true change starts
        // caching.
        if (enabled.compareAndSet(false, true)) {
            AdsLogger.logInfo(INTER, getLogPrefix() + "Enable");
            needsLoad = true;
            cancelPendingCache();
            cache();
        } else {
            AdsLogger.logWarn(INTER, getLogPrefix() + "Already enabled");
        }
    }

    @Override
    public void disable() {
        if (enabled.compareAndSet(true, false)) {
            AdsLogger.logInfo(INTER, getLogPrefix() + "Disable");
            needsLoad = false;
            cancelPendingCache();
        } else {
            AdsLogger.logWarn(INTER, getLogPrefix() + "Already disabled");
        }
    }

    /**
     * Returns the first reason that applies, in this order, and falls back to the base class when
     * none does.
     */
    @Override
    protected String getBlockReason() {
        if (!enabled.get()) {
            return "disabled locally";
        }
        if (TextUtils.isEmpty(adUnitId)) {
            return "AD unit ID is empty";
        }
        if (!needsLoad) {
            return "already loading or loaded";
        }
        if (!isLoaded()) {
            return "not cached";
        }
        if (!showSucceeded) {
            return "show failed";
        }
        return super.getBlockReason();
    }

    @UiThread
    @Override
    protected void onCache() {
        // Clearing needsLoad stops a second cache cycle while one is pending or an ad is loaded.
        if (isReady() && needsLoad) {
            AdsLogger.logDebug(INTER, getLogPrefix() + "cache");
            needsLoad = false;
            // Creation runs in the callback once an activity is available. The pause and resume
            // methods pause and resume this timer.
            createTimer = new ClientActivityTask(500, new ActivityCallback() {
                @Override
                public void onActivityAvailable(Activity activity) {
                    createInterstitial(activity);
                    onLoad();
                }
            });
            createTimer.start();
        } else {
            AdsLogger.logDebug(INTER, getLogPrefix() + "unable to cache: " + getBlockReason());
        }
    }

    public boolean isDismissPending() {
        // A non-null dismissTimer means a shown ad has not yet been treated as dismissed.
        return dismissTimer != null;
    }

    private boolean isLoaded() {
        return interstitial != null && interstitial.isReady();
    }

    @Override
    protected boolean isPreloadReady() {
        // trackNeeded counts every request; trackNeededCached counts only those with an ad already
        // cached.
        eventHandler.trackNeeded();
        if (isLoaded()) {
            eventHandler.trackNeededCached();
            return true;
        }
        return false;
    }

    @UiThread
    @Override
    protected boolean showLoadedAd() {
        // The result is kept for getBlockReason, which reports "show failed" when it is false.
        showSucceeded = interstitial.show();
        if (showSucceeded) {
            dismissTimer = new ClientActivityTask(500, new ActivityCallback() {
                @Override
                public void onActivityAvailable(Activity activity) {
                    onDismissed();
                }
            });
            // Started 1000 ms after the show. When an activity is available, the ad counts as
            // dismissed.
            dismissTimer.startAfter(1000);
        }
        return showSucceeded;
    }

    @UiThread
    private void onDismissed() {
        AdsLogger.logDebug(INTER, getLogPrefix() + "dismiss");
        // The timer is cleared first, so isDismissPending is false from here on. needsLoad is set
        // before onCache so the preload can start.
        cancelDismissTimer();
        runSuccess();
        needsLoad = true;
        onCache(); // Preload next ad
    }

    public boolean isOldUser() {
        return isOldUser;
    }

    private final class InterstitialListener extends MoPubAdListener {
        @Override
        public void onInterstitialClicked(MoPubInterstitial mpi) {
            AdsLogger.logDebug(INTER, getLogPrefix() + "onClicked");
            eventHandler.trackClick(mpi);
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial mpi) {
            AdsLogger.logDebug(INTER, getLogPrefix() + "onShown");
            AnalyticsEvents.reportScreenTime(null);
            eventHandler.trackImpression(mpi);
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial mpi) {
            AdsLogger.logDebug(INTER, getLogPrefix() + "onLoaded");
            eventHandler.trackCached(mpi);
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial mpi, MoPubErrorCode errorCode) {
            AdsLogger.logDebug(INTER, getLogPrefix() + "onFailed");
            // Any failure allows a new cache cycle. A retry after 10 s (RETRY_DELAY_MS) is
            // scheduled only while resumed.
            needsLoad = true;
            switch (errorCode) {
                // Expired ads are tracked separately from other failures.
                case EXPIRED:
                    eventHandler.trackExpired(mpi);
                    break;
                default:
                    eventHandler.trackFailed();
                    break;
            }
            if (resumed) {
                postCacheDelayed(RETRY_DELAY_MS);
            }
        }
    }
}
