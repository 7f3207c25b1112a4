/*
 * Starts the MoPub SDK once the app comes to the foreground and tracks its progress in a
 * process-wide state value. init builds the single instance and registers it with
 * AppBackgroundHandler, so each foreground event calls onAppForeground, which calls initSdk with
 * the started activity unless the SDK is already initialized or initializing. initSdk sets
 * INITIALIZING and passes this object as the SDK's initialization listener, so
 * onInitializationFinished later sets INITIALIZED. An exception sets ERROR instead, and the next
 * foreground event retries. isInitialized, isReady and isError read the same state.
 */
package com.lorrafen.ads.internal;

import static com.lorrafen.ads.internal.LogCategory.SDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.GooglePlayServicesBanner;
import com.mopub.mobileads.GooglePlayServicesInterstitial;
import com.mopub.mobileads.GooglePlayServicesRewardedVideo;
import com.mopub.mobileads.MoPubConversionTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MoPubManager implements AppBackgroundHandler.AppBackgroundListener, SdkInitializationListener {
    /**
     * Set by the first init call; getInstance returns null until then.
     */
    private static MoPubManager instance;
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZING = 1;
    private static final int STATE_INITIALIZED = 2;
    private static final int STATE_ERROR = -1;

    // Rewarded video networks initialized together with the SDK
    private static final List<String> REWARDED_NETWORKS = new ArrayList<>(Arrays.asList(
            "com.mopub.mobileads.AdColonyRewardedVideo",
            "com.mopub.mobileads.AppLovinRewardedVideo",
            "com.mopub.mobileads.FacebookRewardedVideo",
            "com.mopub.mobileads.GooglePlayServicesRewardedVideo",
            "com.mopub.mobileads.InneractiveRewardedVideo",
            "com.mopub.mobileads.SmaatoRewardedVideo",
            "com.mopub.mobileads.UnityRewardedVideo",
            "com.mopub.mobileads.VungleRewardedVideo"));

    /**
     * Static, so it is shared by every MoPubManager and is reset to IDLE by each constructor call;
     * setState is the only other writer and also logs the change.
     */
    private static int state;

    /**
     * Only the first call creates the instance, so the application and ad unit ID passed then stay
     * in effect and later calls do nothing.
     */
    public static void init(Application application, String adUnitId) {
        if (instance == null) {
            instance = new MoPubManager(application, adUnitId);
            if (!Preconditions.checkNotNull(AppBackgroundHandler.getInstance(), "AppBackgroundHandler is null. Ignore init MoPub")) {
                instance.setState(STATE_ERROR);
                return;
            }
            // From here on, foreground events drive initialization; nothing else in this class
            // calls initSdk.
            AppBackgroundHandler.getInstance().addListener(getInstance());
        }
    }

    public static MoPubManager getInstance() {
        return instance;
    }

    private final Context context;
    private final String adUnitId;

    public MoPubManager(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
        state = STATE_IDLE;
    }

    /**
     * The state moves to INITIALIZING before the SDK call, so a foreground event that arrives
     * meanwhile does not start a second initialization.
     */
    private void initSdk(Activity activity) {
        AdsLogger.logInfo(SDK, "MoPub. Initialization start");
        setState(STATE_INITIALIZING);
        final Bundle adMobArgs = new Bundle();
        // When the stored region value is anything other than -1, it is passed to AdMob as the
        // "npa" string; otherwise the bundle stays empty.
        if (TermsPreferences.getInstance().getEuRegion() != -1) {
            AdsLogger.logInfo(SDK, "MoPub. AdMob npa flag: " + TermsPreferences.getInstance().getEuRegion());
            adMobArgs.putString("npa", String.valueOf(TermsPreferences.getInstance().getEuRegion()));
        }
        try {
            // The configuration uses the ad unit ID from init and the listed rewarded networks,
            // and one AdMob bundle is shared by the banner, interstitial and rewarded video
            // mediation settings.
            SdkConfiguration.Builder builder = new SdkConfiguration.Builder(adUnitId)
                            .withNetworksToInit(REWARDED_NETWORKS);
            // Passing this as the listener makes the SDK call onInitializationFinished when it is
            // done.
            MoPub.initializeSdk(activity,
                    builder.withMediationSettings(
                            new GooglePlayServicesBanner.GooglePlayServicesMediationSettings(
                                    adMobArgs),
                            new GooglePlayServicesInterstitial.GooglePlayServicesMediationSettings(
                                    adMobArgs),
                            new GooglePlayServicesRewardedVideo.GooglePlayServicesMediationSettings(
                                    adMobArgs))
                            .build(),
                    this);
        } catch (Exception e) {
            // Any exception while building the configuration or starting the SDK ends in ERROR,
            // which onAppForeground treats as retryable.
            AdsLogger.logInfo(SDK, "MoPub. Initialization error: " + e.getLocalizedMessage());
            e.printStackTrace();
            setState(STATE_ERROR);
        }
    }

    @Override
    public void onInitializationFinished() {
        AdsLogger.logInfo(SDK, "MoPub. initialization finished");
        // The state is set first, so isInitialized is already true while consent changes are
        // subscribed and the app open is reported.
        setState(STATE_INITIALIZED);

        TermsManager.getInstance().subscribeMoPubConsentChanges();
        new MoPubConversionTracker(context).reportAppOpen();
    }

    public boolean isInitialized() {
        return state == STATE_INITIALIZED;
    }

    /**
     * Same check as isInitialized.
     */
    public boolean isReady() {
        return state == STATE_INITIALIZED;
    }

    public boolean isError() {
        return state == STATE_ERROR;
    }

    private void setState(int state) {
        MoPubManager.state = state;
        AdsLogger.logDebug(SDK, "MoPub. state: " + getStateName());
    }

    /**
     * Used only for the log line in setState; any value outside the four states logs as UNKNOWN.
     */
    private String getStateName() {
        switch (state) {
            case STATE_IDLE:
                return "IDLE";
            case STATE_INITIALIZING:
                return "INITIALIZING";
            case STATE_INITIALIZED:
                return "INITIALIZED";
            case STATE_ERROR:
                return "ERROR";
        }
        return "UNKNOWN";
    }

    @Override
    public void onAppBackground() {

    }

    /**
     * Initialization is attempted on every foreground unless the state is INITIALIZED or
     * INITIALIZING, so both IDLE and ERROR retry. The activity must be non-null and not
     * finishing, and from API 17, where isDestroyed exists, not destroyed.
     */
    @Override
    public void onAppForeground() {
        if (isInitialized() || state == STATE_INITIALIZING) {
            AdsLogger.logDebug(SDK, "MoPub. is already " + (isInitialized() ? "initialized" : "initializing"));
        } else {
            if (isError()) AdsLogger.logDebug(SDK, "Attemt to init MoPub after error");
            // The activity comes from AppBackgroundHandler, and the checks below make sure it is
            // still alive before it is handed to the SDK.
            Activity activity = AppBackgroundHandler.getInstance().getStartedActivity();
            if (activity == null)
                AdsLogger.logError(SDK, "Mopub. Activity is null. Ignore MoPub init");
            else if (activity.isFinishing())
                AdsLogger.logError(SDK, "Mopub. Activity is finishing. Ignore MoPub init");
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
                AdsLogger.logError(SDK, "Mopub. Activity is destroyed. Ignore MoPub init");
            else initSdk(activity);

        }
    }
}
