/*
 * Turns session and foreground/background callbacks into analytics reports, and runs a 10-minute
 * ping while the app is in the foreground. attach creates the single instance and registers it
 * with SessionManager and AppBackgroundHandler, so both must be initialized before it is called.
 * On background it closes the current screen time, records foreground time, checks the 7-day
 * thresholds and stops the ping.
 */
package com.lorrafen.ads.internal;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class SessionEventManager implements SessionManager.SessionCallback, AppBackgroundHandler.AppBackgroundListener {

    private static SessionEventManager instance;

    private static final int LONG_DELAY_MS = 120000;
    private static final int SHORT_DELAY_MS = 30 * 1000;

    private boolean firstLaunch = true;
    private Disposable pingSubscription;
    private final Handler handler = new Handler();
    private static long lastEventTime;

    /**
     * The instance is stored before registration. If either manager is missing, the error is
     * logged, and later attach calls do nothing because the instance already exists.
     */
    public static void attach(Application app) {
        if (instance == null) {
            instance = new SessionEventManager(app.getApplicationContext());

            if (SessionManager.getInstance() == null) {
                AdsLogger.logError(LogCategory.SDK, "SessionEventManager. Failed to attach listener. SessionManager not initialized");
                return;
            }
            //noinspection ConstantConditions
            SessionManager.getInstance().addListener(instance);

            if (AppBackgroundHandler.getInstance() == null) {
                AdsLogger.logError(LogCategory.SDK, "SessionEventManager. Failed to attach listener. AppBackgroundHandler not initialized");
                return;
            }
            //noinspection ConstantConditions
            AppBackgroundHandler.getInstance().addListener(instance);

            AdsLogger.logInfo(LogCategory.SDK, "SessionEventManager initialized");
        }
    }

    public static SessionEventManager getInstance() {
        return instance;
    }

    @Override
    public void onSessionStarted(int sessionCount) {
        AnalyticsEvents.reportSessionStart(sessionCount);
    }

    @Override
    public void onSessionEnded(int sessionCount) {

    }

    @Override
    public void onAppBackground() {
        // Order matters: passing null closes the current screen's time, then foreground time is
        // added to the total before reportFireAverages reads it.
        AnalyticsEvents.reportScreenTime(null);
        AnalyticsEvents.reportAppInBackground();
        AnalyticsEvents.reportFireAverages();
        stopPingTimer();
    }

    @Override
    public void onAppForeground() {
        startPingTimer();
    }

    public SessionEventManager(Context context) {

    }

    public void onConsentGiven() {
        AdsLogger.logDebug(LogCategory.SDK, "OnAfterConsent method called");
        // Replays a foreground and a session start with count 1, so the ping starts and the
        // session is reported as launch.
        getInstance().onAppForeground();
        getInstance().onSessionStarted(1);
    }

    public void onCrash(Thread thread, Throwable ex) {
        // Records screen and foreground time as background does, but does not check thresholds or
        // stop the ping.
        AnalyticsEvents.reportScreenTime(null);
        AnalyticsEvents.reportAppInBackground();
    }

    private void startPingTimer() {
        // A live subscription is kept, so repeated foreground calls do not start a second ping.
        if (pingSubscription != null && !pingSubscription.isDisposed()) {
            AdsLogger.logInfo(LogCategory.SDK, "Ping 10 min already scheduled. Ignore");
            return;
        }
        AdsLogger.logInfo(LogCategory.SDK, "Start ping 10");

        // interval first emits after 10 minutes and then every 10 minutes, on RxJava's default
        // computation scheduler.
        pingSubscription = Observable.interval(10, TimeUnit.MINUTES)
                .subscribe(SessionEventManager::onPingTick, Throwable::printStackTrace);
    }

    private static void onPingTick(Long i) throws Exception {
        AnalyticsEvents.reportPing();
    }

    private void stopPingTimer() {
        if (pingSubscription == null) return;
        // The disposed subscription stays in the field, and startPingTimer sees isDisposed and
        // creates a new one.
        if (!pingSubscription.isDisposed()) {
            pingSubscription.dispose();
        }
    }
}
