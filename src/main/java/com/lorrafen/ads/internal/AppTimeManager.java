/*
 * Records when the app last came to the foreground, in memory, and when it last went to the
 * background, in AdSettings. Both use the elapsedRealtime clock, so they are unaffected by
 * wall-clock changes and can be compared with later elapsedRealtime readings. init creates one
 * instance and subscribes it to AppBackgroundHandler and then to SessionManager; the session
 * callbacks are empty.
 */
package com.lorrafen.ads.internal;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

public class AppTimeManager implements SessionManager.SessionCallback, AppBackgroundHandler.AppBackgroundListener {

    /**
     * Static, so any constructor call also sets it; it starts at creation time, so
     * getLastForegroundTime has a value before the first foreground event.
     */
    private static final AtomicLong lastForegroundTime = new AtomicLong();
    private static AppTimeManager instance;
    private AdSettings settingsManager = AdSettings.getInstance();

    public static void init() {
        if (instance == null) {
            instance = new AppTimeManager();

            // SessionManager is only tried after AppBackgroundHandler is found; if that handler is
            // missing, neither listener is added.
            if (AppBackgroundHandler.getInstance() == null) {
                AdsLogger.logError(LogCategory.SDK, "AppTimeManager." +
                        " Failed to attach listener. AppBackgroundHandler not initialized");
            } else {
                AppBackgroundHandler.getInstance().addListener(instance);

                if (SessionManager.getInstance() == null) {
                    AdsLogger.logError(LogCategory.SDK, "AppTimeManager." +
                            " Failed to attach listener. SessionManager not initialized");
                } else {
                    SessionManager.getInstance().addListener(instance);

                    AdsLogger.logInfo(LogCategory.SDK, "AppTimeManager initialized");
                }
            }
        }
    }

    public static AppTimeManager getInstance() {
        return instance;
    }

    public AppTimeManager() {
        lastForegroundTime.set(SystemClock.elapsedRealtime());
    }

    @Override
    public void onAppBackground() {
        settingsManager.setLastBackgroundTime(SystemClock.elapsedRealtime());
    }

    @Override
    public void onAppForeground() {
        lastForegroundTime.set(SystemClock.elapsedRealtime());
    }

    @Override
    public void onSessionStarted(int sessionCount) {
        // do nothing
    }

    @Override
    public void onSessionEnded(int sessionCount) {
        // do nothing
    }

    public long getLastForegroundTime() {
        return lastForegroundTime.get();
    }
}
