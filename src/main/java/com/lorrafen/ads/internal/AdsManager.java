/*
 * Acts as the single entry point for ads: init builds one instance, which creates a banner
 * controller, two interstitial and two rewarded controllers, a potential-interstitial handler and
 * a rate popup. It pushes the remote ad config into all of them at construction and again on every
 * config change. App foreground and background events, and the activity callbacks its caller
 * forwards, are passed on to those controllers. The public show methods read the volatile config
 * to decide whether a placement is enabled, and a primary controller's fallback runnable hands
 * each request on to the secondary one.
 */
package com.lorrafen.ads.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.AnyThread;
import android.support.annotation.UiThread;

import com.lorrafen.ads.BannerPosition;

@SuppressLint("StaticFieldLeak")
public final class AdsManager implements AdSettings.ConfigChangeListener, AppBackgroundHandler.AppBackgroundListener {

    /**
     * Set once by init and returned by getInstance; stays null until init runs.
     */
    private static AdsManager instance;
    /**
     * Holds the ads section of the remote config; volatile so showBanner and the show methods see
     * the value replaced by onConfigChanged on another thread.
     */
    private volatile AdsConfig config;
    private BannerController bannerManager;
    private InterstitialAd primaryInterstitial;
    private InterstitialAd secondaryInterstitial;
    private PotentialInterstitial potentialInterstitial;
    private RewardedAdController primaryRewarded;
    private RewardedAdController secondaryRewarded;

    private AdSettings settings;
    private VersionedAdSettings versionedSettings;
    private RatePopup rateDialogHandler;
    private Context appContext;

    /**
     * Builds the instance only on the first call; later calls do nothing, even with another
     * context. AppBackgroundHandler.init must run first, otherwise the instance is still created
     * but never gets foreground or background events, and only an error is logged.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);

            if (AppBackgroundHandler.getInstance() == null) {
                AdsLogger.logError(LogCategory.SDK, "AdsManager." +
                        " Failed to attach listener. AppBackgroundHandler not initialized");
            } else {
                AppBackgroundHandler.getInstance().addListener(instance);
                AdsLogger.logInfo(LogCategory.SDK, "AdsManager initialized");
            }
        }
    }

    public static synchronized AdsManager getInstance() {
        return instance;
    }

    private AdsManager() {
    }

    public static boolean isMoPubInitialized() {
        AdsLogger.logDebug(LogCategory.SDK, "AdsManager. MoPub state initialized: " + MoPubManager.getInstance().isInitialized());
        return MoPubManager.getInstance().isInitialized();
    }

    /**
     * Keeps the application context rather than the passed one, so the long-lived singleton does
     * not hold an activity. AdSettings must already exist, since this registers itself as its
     * config listener before anything else.
     */
    public AdsManager(Context context) {
        appContext = context.getApplicationContext();

        settings = AdSettings.getInstance();
        settings.setConfigListener(this);

        // An empty stored config is taken as a first run, so the current wall-clock time is saved
        // as the install time.
        if (settings.isConfigEmpty()) {
            settings.setNewInstallTime(System.currentTimeMillis());
        }

        versionedSettings = new VersionedAdSettings(appContext);
        config = settings.getConfig().getAds1();

        bannerManager = new BannerController(appContext);

        primaryInterstitial = new InterstitialAd(appContext);
        secondaryInterstitial = new InterstitialAd(appContext);
        potentialInterstitial = new PotentialInterstitial(appContext);

        rateDialogHandler = new RatePopup(appContext);

        primaryRewarded = new RewardedAdController(appContext);
        secondaryRewarded = new RewardedAdController(appContext);

        // Runs after every controller exists, because applyConfig calls into each of them.
        applyConfig(settings.getConfig());
    }

    @Override
    public void onConfigChanged() {
        // Replaces the cached ads section first, so show calls made after this point check
        // placements against the new config, then reconfigures the controllers.
        config = settings.getConfig().getAds1();
        applyConfig(settings.getConfig());
    }

    /**
     * Passes the same old-user flag to the banner and all four ad controllers; the two
     * interstitials share one delay but get separate ad units, and the two rewarded controllers
     * also get separate ad units.
     */
    private void applyConfig(RemoteConfig remoteConfig) {
        AdsConfig adsConfig = remoteConfig.getAds1();

        bannerManager.updateConfig(
                remoteConfig.isOldUser(),
                adsConfig.getBannerAdUnit(),
                adsConfig.getBannerPlacement(),
                adsConfig.getBannerExpirationMillis(),
                adsConfig.isPrecacheEnabled(),
                adsConfig.getPrecacheShowTimeMillis(),
                adsConfig.getPrecacheLoadTimeMillis());

        primaryInterstitial.configure(remoteConfig.isOldUser(), adsConfig.getInterstitialAdUnit(), adsConfig.getInterstitialDelayMillis());
        secondaryInterstitial.configure(remoteConfig.isOldUser(), adsConfig.getFastInterstitialAdUnit(), adsConfig.getInterstitialDelayMillis());
        primaryRewarded.configure(remoteConfig.isOldUser(), adsConfig.getRewardedAdUnit());
        secondaryRewarded.configure(remoteConfig.isOldUser(), adsConfig.getFastRewardedAdUnit());

        potentialInterstitial.setLimitMillis(adsConfig.getInterstitialPotentialDelayMillis());

        rateDialogHandler.setConfig(remoteConfig.getRate());
    }

    /**
     * Called when the last started activity stops: interstitials are paused, rewarded controllers
     * stopped and cross-promo events stopped; onAppForeground undoes each step in the same order.
     */
    @Override
    public void onAppBackground() {
        bannerManager.onAppBackground();
        primaryInterstitial.pause();
        secondaryInterstitial.pause();
        primaryRewarded.stop();
        secondaryRewarded.stop();

        CrossPromoManager.getInstance().stopEvents();
    }

    @Override
    public void onAppForeground() {
        bannerManager.onAppForeground();
        primaryInterstitial.resume();
        secondaryInterstitial.resume();
        primaryRewarded.start();
        secondaryRewarded.start();

        CrossPromoManager.getInstance().startEvents();
    }

    /**
     * These activity callbacks are not registered here; the caller must invoke them from the
     * matching lifecycle methods on the UI thread, and the banner only hears start, resume, pause
     * and stop.
     */
    @UiThread
    public void onActivityCreated(Activity activity) {
        RewardedAdController.init(activity);
    }

    @UiThread
    public void onActivityStarted(Activity activity) {
        RewardedAdController.onStart(activity);
        bannerManager.onActivityStarted(activity);
    }

    @UiThread
    public void onActivityResumed(Activity activity) {
        RewardedAdController.onResume(activity);
        bannerManager.onActivityResumed(activity);
    }

    @UiThread
    public void onActivityPaused(Activity activity) {
        RewardedAdController.onPause(activity);
        bannerManager.onActivityPaused(activity);
    }

    @UiThread
    public void onActivityStopped(Activity activity) {
        RewardedAdController.onStop(activity);
        bannerManager.onActivityStopped(activity);
    }

    @UiThread
    public void onActivityDestroyed(Activity activity) {
        RewardedAdController.onDestroy(activity);
    }

    /**
     * Hides only when this call actually switches the banner from enabled to disabled, so a second
     * hide does nothing.
     */
    @AnyThread
    public synchronized void hideBanner() {
        if (bannerManager.disable()) {
            bannerManager.hideBanner();
        }
    }

    /**
     * Requires the server flag; a banner that is already enabled is not repositioned or shown
     * again, so changing the position needs hideBanner first. The position is set before the show
     * step, which lays out the view with it.
     */
    @AnyThread
    public synchronized void showBanner(BannerPosition position) {
        if (config.isBannerEnabled()) {
            if (bannerManager.enable()) {
                bannerManager.setPosition(position);
                bannerManager.cacheBanner();
                bannerManager.showBanner();
            }
        } else {
            AdsLogger.logWarn(LogCategory.BANNER, "Unable to show: disabled on server");
        }
    }

    @AnyThread
    public synchronized void resumeInterstitialLoading() {
        primaryInterstitial.enable();
        secondaryInterstitial.enable();
    }

    @AnyThread
    public synchronized void pauseInterstitialLoading() {
        primaryInterstitial.disable();
        secondaryInterstitial.disable();
    }

    /**
     * With checkRate true, every call counts towards the rate dialog; when the dialog is due it is
     * shown at once and the callback runs immediately instead of any interstitial.
     */
    @Deprecated
    @AnyThread
    public synchronized void showInterstitialWithRateCheck(final String placement,
                                                           final boolean checkRate,
                                                           final Runnable callback) {
        if (checkRate && tryShowRateDialog(0)) {
            AdsLogger.logWarn(LogCategory.INTER, "Unable to show because of rate dialog");
            runCallback(callback);
        } else {
            showInterstitialNow(placement, callback);
        }
    }

    /**
     * A negative delay skips the rate check and its counters altogether. Otherwise the rate dialog
     * is tried first; for example, with 1500 and a due dialog, the dialog is scheduled 1500 ms
     * later, the callback runs now, and no interstitial is shown.
     */
    @AnyThread
    public synchronized void showInterstitialAfter(final String placement,
                                                   final long minDelayMillis,
                                                   final Runnable callback) {
        if (minDelayMillis < 0 || !tryShowRateDialog(minDelayMillis)) {
            showInterstitialNow(placement, callback);
        } else {
            AdsLogger.logWarn(LogCategory.INTER, "Unable to show due to rate dialog");
            runCallback(callback);
        }
    }

    /**
     * Regular placements are checked before potential ones, so a placement listed in both goes to
     * the primary interstitial. In each branch the callback is either handed to the chosen
     * controller or run here.
     */
    private void showInterstitialNow(final String placement, final Runnable callback) {
        if (config.getInterstitialPlacements().has(placement)) {
            // The runnable is the primary's fallback: it asks the secondary with the same
            // placement and callback, and passes null so the chain stops there.
            primaryInterstitial.requestShow(placement, callback, new Runnable() {
                @Override
                public void run() {
                    secondaryInterstitial.requestShow(placement, callback, null);
                }
            });
        } else if (config.getInterstitialPotentialPlacements().has(placement)) {
            potentialInterstitial.requestShow(placement, callback, null);
        } else {
            AdsLogger.logWarn(LogCategory.INTER, "Unable to show: placement " + placement + " disabled on server");
            runCallback(callback);
        }
    }

    private void runCallback(Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Both counters grow on every call, whether or not the dialog appears, but only the versioned
     * settings decide if it is due. Returns true when the dialog was scheduled, which the show
     * methods take as a reason to skip the interstitial.
     */
    public boolean tryShowRateDialog(long delayMillis) {
        settings.incrementRateCount();
        versionedSettings.incrementRateCount();

        if (versionedSettings.shouldShowRateDialog() && rateDialogHandler != null) {
            rateDialogHandler.showDelayed(delayMillis);
            return true;
        }

        return false;
    }

    /**
     * The same load callback is registered with both controllers.
     */
    @AnyThread
    public synchronized void startRewardedLoading(final Runnable onLoaded) {
        primaryRewarded.enable(onLoaded);
        secondaryRewarded.enable(onLoaded);
    }

    @AnyThread
    public synchronized void stopRewardedLoading() {
        primaryRewarded.disable();
        secondaryRewarded.disable();
    }

    /**
     * True when either controller has an ad ready, matching showRewarded, which can fall back from
     * the primary to the secondary.
     */
    @UiThread
    public synchronized boolean isRewardedAvailable() {
        return primaryRewarded.isAdReady() || secondaryRewarded.isAdReady();
    }

    @UiThread
    public synchronized boolean isRewardedLoading() {
        return primaryRewarded.isLoading() || secondaryRewarded.isLoading();
    }

    @AnyThread
    public synchronized void showRewarded(final String placement,
                                          final Runnable onReward,
                                          final Runnable onClose) {
        // The same chain as interstitials: the secondary gets the same arguments from the
        // primary's runnable, and a placement that is not enabled runs onClose at once.
        if (config.getRewardedPlacements().has(placement)) {
            primaryRewarded.show(placement, onReward, onClose, new Runnable() {
                @Override
                public void run() {
                    secondaryRewarded.show(placement, onReward, onClose, null);
                }
            });
        } else {
            AdsLogger.logWarn(LogCategory.REWARDED, "Unable to show: placement " + placement + " disabled on server");
            runCallback(onClose);
        }
    }

    public Context getContext() {
        return appContext;
    }

    /**
     * Delegates to the banner controller's dimension lookup, so the value is in pixels and is not
     * positive when banners are unsupported.
     */
    @AnyThread
    public int getBannerHeight() {
        return bannerManager.getBannerHeight();
    }

}
