package com.lorrafen.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.lorrafen.ads.internal.AdsLogger;
import com.lorrafen.ads.internal.AdsManager;
import com.lorrafen.ads.internal.AnalyticsEvents;
import com.lorrafen.ads.internal.AppBackgroundHandler;
import com.lorrafen.ads.internal.AppTimeManager;
import com.lorrafen.ads.internal.AdSettings;
import com.lorrafen.ads.internal.CommonLogger;
import com.lorrafen.ads.internal.ConfigManager;
import com.lorrafen.ads.internal.VersionedAdSettings;
import com.lorrafen.ads.internal.CrossPromoManager;
import com.lorrafen.ads.internal.DeviceUtils;
import com.lorrafen.ads.internal.EventsSettings;
import com.lorrafen.ads.internal.LogCategory;
import com.lorrafen.ads.internal.MoPubManager;
import com.lorrafen.ads.internal.ScreenshotObserver;
import com.lorrafen.ads.internal.SessionEventManager;
import com.lorrafen.ads.internal.SessionManager;
import com.lorrafen.ads.internal.TermsManager;
import com.lorrafen.ads.internal.ViewCoordinator;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.GooglePlayAdsRouter;
import com.smaato.soma.SOMA;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Static entry point to the ad SDK. Setup runs in two phases: modules that are needed before terms
 * consent, then the main setup once the user has responded.
 */
public final class EBAds {

	/**
	 * This initializer appears before the static block, so it captures the handler that was
	 * installed before this class replaces it.
	 */
	private static final Thread.UncaughtExceptionHandler defaultUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();

    static {
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
    }

    private static class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // The instance is null until mainInit has run, for example before consent. The crash
            // is still forwarded below.
            if (SessionEventManager.getInstance() != null) { //possibly initialization error
                SessionEventManager.getInstance().onCrash(t, e);
            }
            // Chaining keeps the earlier handler's behaviour. If there was no earlier handler, the
            // crash is only recorded.
            if (defaultUncaughtHandler != null) {
				defaultUncaughtHandler.uncaughtException(t, e);
			}
        }
    }

	private EBAds(){}

    private static final AtomicBoolean initStarted = new AtomicBoolean(false);
	private static WeakReference<Application> appRef;
    private static String defaultAdUnitId;

    //------------------------------------------------------------------------
    // Public methods.
    //------------------------------------------------------------------------

	/**
	 * Initialize AD module.
     * If the user has already responded to the terms, runs the main initialization,
     * otherwise it is run once the terms are consented.
	 */
	@UiThread
	public static void init(Application application, final OnGDPRRespondCallback callback) {

        // Returns silently in the ":Metrica" process, for a null application, or on a repeated
        // call. Throws when no default ad unit id was set.
        if (!checkInitPreconditions(application)) return;

        initModules(application);

		// With an earlier answer, main setup runs now, before the caller is told. Otherwise
		// termsCallback performs main setup when consent arrives.
		if (TermsManager.getInstance().hasUserResponded()) {
            mainInit();
            callback.onConsentTerms();
        } else {
            TermsManager.getInstance().addCallback(termsCallback);
            TermsManager.getInstance().addCallback(callback);
        }
    }

    private static boolean checkInitPreconditions(Application application) {
        if (application == null) {
            AdsLogger.logError(LogCategory.SDK, "Failed to init AD module: Application is null");
            return false;
        }

        // Checked before initStarted is set, so the SDK stays completely uninitialized in that
        // process.
        if (isYandexMetricaProcess(application)) return false;

        // Only the first caller proceeds, even when calls run concurrently. The flag is set before
        // the ad unit check, so a call that throws here still blocks later init calls.
        if (initStarted.getAndSet(true)) {
            AdsLogger.logWarn(LogCategory.SDK, "AD module is already initialized: Ignoring");
            return false;
        }

        // setDefaultAdUnitId must be called before init, because initModules passes this id to
        // MoPubManager.init.
        if (TextUtils.isEmpty(defaultAdUnitId)) {
            final String errorText = "Failed to start initialization. " +
                    "Default AdUnitId is empty. " +
                    "You need to call setDefaultAdUnitId method before call init()";
            AdsLogger.logError(LogCategory.SDK, errorText);
            throw new IllegalStateException(errorText);
        }
        return true;
    }

    private static void initModules(Application application) {
        // Held weakly. mainInit throws if the application has been collected by the time consent
        // arrives.
        appRef = new WeakReference<>(application);

        AdSettings.init(application);
        VersionedAdSettings.init(application);
        AppBackgroundHandler.init(application);
        SessionManager.init();
        AppTimeManager.init();
        ViewCoordinator.init();
        MoPubManager.init(application, defaultAdUnitId);

        // Must be ready before init() asks hasUserResponded.
        TermsManager.initialize(application);
    }

    /**
     * Runs only after the user has responded to the terms. notifyInitComplete is called only after
     * every module above has started.
     */
    private static void mainInit() {
        AdsLogger.logDebug(LogCategory.SDK, "Main init");

        final Application application = appRef.get();
        if (application == null) {
            throw new IllegalStateException("Application is null on mainInit");
        }

        CrossPromoManager.init(application);
        SessionEventManager.attach(application);
        EventsSettings.init(application);
        ScreenshotObserver.install(application);
        ConfigManager.init(application);
        AdsManager.init(application);
        SOMA.init(application);
        MoPubLog.setSdkHandlerLevel(Level.OFF);

        TermsManager.getInstance().notifyInitComplete();
        AdsLogger.logWarn(LogCategory.SDK, "AD module is successfully initialized.");
    }

	/**
	 * You need to call this method before call init()
	 * @param defaultAdUnitId default mopub ad unit id
	 */
	public static void setDefaultAdUnitId(String defaultAdUnitId) {
        EBAds.defaultAdUnitId = defaultAdUnitId;
    }

    /**
     * Indicates if Terms of service are accepted by user
     * @return true is terms accepted, false otherwise
     */
	public static boolean isTermsConsented() {
        // Returns false before init instead of throwing.
        if (TermsManager.getInstance() == null) {
            return false;
        }
        return TermsManager.getInstance().hasUserResponded();
    }

    @UiThread
	public static void showTermsDialog(Activity activity, OnGDPRRespondCallback callback) {
        AdsLogger.logInfo(LogCategory.TERMS, "Show TermsDialog");
        if (TermsManager.getInstance() == null) {
            throw new IllegalStateException("TermsManager is not initialized in App.onCreate()");
        }
        TermsManager.getInstance().showGdpr(activity, callback);
    }

    @UiThread
    public static void showDebugTermsDialog(Activity activity) {
        TermsManager.getInstance().showTermsDialogWithoutCallbacks(activity);
    }

    @UiThread
    public static void showDebugRateUsDialog(Activity activity) {
        AdsManager.getInstance().tryShowRateDialog(100L);
    }

    //------------------------------------------------------------------------
    // Utility methods.
    //------------------------------------------------------------------------

    public static boolean isYandexMetricaProcess(final Application app) {
        final String currentProcessName = DeviceUtils.getCurrentProcessName(app);
        AdsLogger.logInfo(LogCategory.APP, "Current process name: " + currentProcessName);
        // Matches a process name ending in ":Metrica", e.g. "com.example:Metrica".
        if (currentProcessName.endsWith(":Metrica")) {
            AdsLogger.logInfo(LogCategory.APP, "Yandex Metrica process detected");
            return true;
        }
        return false;
    }

    /**
     * Set SDK support property for partner.
     * Only works after EBAds.init() was called.
     * @param partner partner name
     * @param isSdkSupported whether the partner SDK is supported
     */
    @AnyThread
    public static void setPartnerData(final String partner, final boolean isSdkSupported) {
        // This only checks that init started, not that main setup ran.
        if (initStarted.get()) {
            ConfigManager.getInstance().setPartnerData(partner, isSdkSupported);
            AdsLogger.logInfo(LogCategory.SDK, "Set partner data to complete.");
        } else {
            AdsLogger.logError(LogCategory.SDK, "Please call EBAds.init() first.");
        }
    }

    @AnyThread
    public static void setAdListener(@Nullable final AdListener listener) {
		CommonLogger.setListener(listener);
	}

    @AnyThread
    public static void sendAdjustId(AdjustIdGetter adjustIdGetter) {
		ConfigManager.getInstance().sendAdjustId(adjustIdGetter);
	}

    /**
     * Returns the value associated with the given key if it is present in extendedParams
     * or default value otherwise
     * @param <T> generic type to return
     * @return value
     * @throws ClassCastException if expected type T does not match provided generic type
     */
    @AnyThread
    @NonNull
    public static <T> T getExtendedParam(final String key, final T defaultValue) throws ClassCastException {
        return ConfigManager.getInstance().getValueOrDefault(key, defaultValue);
    }

    /**
     * Returns the value associated with the given key if it is present in extendedParams
     * or null otherwise
     * @param clazz generic type to return
     * @param <T> generic type to return
     * @return value or null
     * @throws ClassCastException if expected type T does not match provided generic type
     */
    @AnyThread
    @Nullable
    public static <T> T getExtendedParam(final String key, final Class<T> clazz) throws ClassCastException {
	    // Class.cast returns null for a missing value and throws ClassCastException when the
	    // stored type differs.
	    return clazz.cast(ConfigManager.getInstance().getValue(key));
    }

    @AnyThread
    public static void sendPurchase(final String productId, String purchaseData) {
        ConfigManager.getInstance().verifyPurchase(productId, purchaseData);
    }

    /**
     * Verifies the purchase and reports the result to the given listener.
     */
    @AnyThread
    public static void verifyPurchase(final String productId, String purchaseData, PurchaseListener purchaseListener) {
        ConfigManager.getInstance().verifyPurchase(productId, purchaseData, purchaseListener);
    }

    /**
     * Registers a config listener.
     */
    @AnyThread
    public static void registerConfigListener(ConfigListener listener) {
        ConfigManager.getInstance().addConfigListener(listener);
    }

    @AnyThread
    public static void unregisterConfigListener(ConfigListener listener) {
        ConfigManager.getInstance().removeConfigListener(listener);
    }

    /**
     * Mute AD audio
     */
    public static void setMuted(boolean isMuted) {
        GooglePlayAdsRouter.setMuted(isMuted);
    }

    @AnyThread
    public static Context getAppContext() {
        return AdsManager.getInstance().getContext();
    }

    /**
     * Used to track time staying on each application page.
     *
     * @param appScreen your application page
     */
    @AnyThread
    public static void setAppScreen(String appScreen) {
        AnalyticsEvents.reportScreenTime(appScreen);
    }

    /**
     * Returns current value of A/B test group name as a string.
     *
     * @param abTestName The name of AB Test.
     */
    @AnyThread
    public static String getAbTestGroup(final String abTestName) {
        return ConfigManager.getInstance().getAbTestGroup(abTestName);
    }

    /**
     * Sets the value for abTestName locally.
     */
    @SuppressWarnings("unchecked")
    @AnyThread
    public static void applyAbTestGroup(final String abTestName, final String value) {
        ConfigManager.getInstance().setLocalValue(abTestName, value);
    }

    //------------------------------------------------------------------------
    // Activity lifecycle.
    //------------------------------------------------------------------------

    @UiThread
    public static void onCreate(final Activity activity) {
        AdsManager.getInstance().onActivityCreated(activity);
    }

    @UiThread
    public static void onDestroy(final Activity activity) {
        AdsManager.getInstance().onActivityDestroyed(activity);
    }

    @UiThread
    public static void onStart(final Activity activity) {
        AdsManager.getInstance().onActivityStarted(activity);
    }

    @UiThread
    public static void onStop(final Activity activity) {
        AdsManager.getInstance().onActivityStopped(activity);
    }

    @UiThread
    public static void onResume(final Activity activity) {
        AdsManager.getInstance().onActivityResumed(activity);
    }

    @UiThread
    public static void onPause(final Activity activity) {
        AdsManager.getInstance().onActivityPaused(activity);
    }

	//------------------------------------------------------------------------
	// Ad methods.
	//------------------------------------------------------------------------
	// Cross promo

    /**
     * Try to show cross promo ad with a delay
     */
    @UiThread
    public static void showCrossPromoAd(Activity activity) {
        // The delay is 1000 ms.
        CrossPromoManager.getInstance().showWithDelay(activity, 1000);
	}

	// Banner

    /**
     * Show banner
     *
     * @param position - Banner position @see {@link BannerPosition}
     */
    @AnyThread
	public static void showBannerAd(BannerPosition position) {
		AdsManager.getInstance().showBanner(position);
	}

    @AnyThread
    public static void hideBannerAd() {
		AdsManager.getInstance().hideBanner();
	}

    @AnyThread
	public static int getBannerHeight() {
		return AdsManager.getInstance().getBannerHeight();
	}

	// Interstitial

    @AnyThread
	public static void enableInterstitialAd() {
		AdsManager.getInstance().resumeInterstitialLoading();
	}

    @AnyThread
    @Deprecated
	public static void showInterstitialAd(final String adUnitId, final boolean checkRate, final Runnable onCloseCallback) {
		AdsManager.getInstance().showInterstitialWithRateCheck(adUnitId, checkRate, onCloseCallback);
	}

    /**
     * Show Interstitial delayed
     * Interstitial ad
     *
     * @param adUnitId - Ad unit id
     * @param delay - Delay in milliseconds before show
     * @param onCloseCallback - Callback on ad closed
     */
    @AnyThread
	public static void showInterstitialAd(final String adUnitId, final int delay, final Runnable onCloseCallback) {
		// The delay is in milliseconds.
		AdsManager.getInstance().showInterstitialAfter(adUnitId, delay, onCloseCallback);
	}

    @AnyThread
	public static void disableInterstitialAd() {
		AdsManager.getInstance().pauseInterstitialLoading();
	}

	// RewardedVideo

    @AnyThread
    public static void enableRewardedVideoAd(final Runnable callback) {
		AdsManager.getInstance().startRewardedLoading(callback);
	}

    @AnyThread
	public static void disableRewardedVideoAd() {
		AdsManager.getInstance().stopRewardedLoading();
	}

    @UiThread
	public static boolean isRewardedVideoAdCached() {
		return AdsManager.getInstance().isRewardedAvailable();
	}

    @UiThread
    public static boolean isRewardedVideoAdLoading() {
        return AdsManager.getInstance().isRewardedLoading();
    }

    @UiThread
    public static boolean isRewardedVideoAdCachedOrLoading() {
        // True while an ad is cached or a load is in progress.
        return AdsManager.getInstance().isRewardedAvailable() || AdsManager.getInstance().isRewardedLoading();
    }

    @AnyThread
    public static void showRewardedVideoAd(final String slotId, final Runnable onReward, final Runnable onClose) {
		AdsManager.getInstance().showRewarded(slotId, onReward, onClose);
	}

    //------------------------------------------------------------------------
    // GDPR Callback
    //------------------------------------------------------------------------
    private static OnGDPRRespondCallback termsCallback = new OnGDPRRespondCallback() {
        @Override
        public void onConsentTerms() {
            mainInit();
            SessionEventManager.getInstance().onConsentGiven();
        }

        @Override
        public void onRejectTerms() {
            AdsLogger.logInfo(LogCategory.SDK, "Failed to init. Terms rejected");
        }

        @Override
        public void onInitComplete() {
        }
    };
}
