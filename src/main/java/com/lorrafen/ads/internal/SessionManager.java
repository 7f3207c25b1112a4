/*
 * Groups foreground periods into sessions. Coming to the foreground starts a new session only if
 * the previous one has ended, and going to the background schedules that end after a 10-second
 * grace period, which a return to the foreground cancels. Session starts and ends are sent to
 * registered SessionCallback listeners with an in-memory count, while a separate persisted total
 * in AdSettings is checked on each foreground. init creates the single instance and registers it
 * with AppBackgroundHandler, which must exist by then.
 */
package com.lorrafen.ads.internal;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks user sessions and notifies registered listeners.
 */
@SuppressLint("StaticFieldLeak")
public final class SessionManager implements AppBackgroundHandler.AppBackgroundListener {

    private static final int SESSION_TIMEOUT_MS = 10 * 1000; // milliseconds

    private static SessionManager instance;

    /**
     * Created with the instance, so it posts to the Looper of the thread that calls init.
     */
    private final Handler handler = new Handler();
    /**
     * Starts true so the first foreground opens session 1.
     */
    private final AtomicBoolean sessionEnded = new AtomicBoolean(true);
    private final AtomicInteger sessionCount = new AtomicInteger(0);

    private final List<SessionCallback> listeners = new ArrayList<>();

    /**
     * Runs on the handler's thread once the grace period has passed. Marking the session ended
     * first lets the next foreground start a new one.
     */
    private Runnable endSessionTask = new Runnable() {
        @Override
        public void run() {
            final int count = sessionCount.get();
            AdsLogger.logInfo(LogCategory.APP, "Session ended: " + count);
            sessionEnded.set(true);
            notifySessionEnded(count);
        }
    };

    private SessionManager() {

    }

    public static void init() {
        if (instance == null) {
            instance = new SessionManager();

            if (AppBackgroundHandler.getInstance() == null) {
                AdsLogger.logError(LogCategory.SDK, "SessionManager. Failed to attach listener. AppBackgroundHandler not initialized");
                return;
            }
            //noinspection ConstantConditions
            AppBackgroundHandler.getInstance().addListener(instance);

            AdsLogger.logInfo(LogCategory.SDK, "SessionManager initialized");
        }
    }

    public synchronized static SessionManager getInstance() {
        return instance;
    }

    @Override
    public void onAppForeground() {
        // Cancelling first keeps a short trip to the background in the same session. Back after 4
        // s removes the pending end and sessionEnded stays false; back after 12 s finds the end
        // already ran and starts the next count.
        handler.removeCallbacks(endSessionTask);
        updateTotalSessions();

        if (sessionEnded.getAndSet(false)) {
            final int count = sessionCount.incrementAndGet();
            AdsLogger.logInfo(LogCategory.APP, "Session started: " + count);
            notifySessionStarted(count);
        }
    }

    @Override
    public void onAppBackground() {
        handler.postDelayed(endSessionTask, SESSION_TIMEOUT_MS);
    }

    private void updateTotalSessions() {
        long lastTime = AdSettings.getInstance().getLastBackgroundTime();
        // Counted against the stored background time rather than the in-memory flag, so the
        // persisted total carries across process restarts; this check runs on every foreground
        // call.
        if (SystemClock.elapsedRealtime() - lastTime >= SESSION_TIMEOUT_MS) {
            AdSettings.getInstance().incrementTotalSessions();
            AdsLogger.logInfo(LogCategory.APP, "Total app session count: " + AdSettings.getInstance().getTotalSessions());
        }
    }

    public void addListener(final SessionCallback listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        synchronized (listeners) {
            // Duplicate registration is an error, and contains compares with equals.
            if (listeners.contains(listener)) {
                throw new IllegalStateException("Listener " + listener + "is already registered.");
            }
            listeners.add(listener);
        }
    }

    public void removeListener(final SessionCallback listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                throw new IllegalStateException("Listener " + listener + " was not registered.");
            }
            listeners.remove(listener);
        }
    }

    private void notifySessionStarted(int sessionCount) {
        // Listeners run while holding the list lock; they must not add or remove listeners from
        // inside the callback, since the list is being iterated.
        synchronized (listeners) {
            for (SessionCallback listener : listeners) {
                listener.onSessionStarted(sessionCount);
            }
        }
    }

    private void notifySessionEnded(int sessionCount) {
        synchronized (listeners) {
            for (SessionCallback listener : listeners) {
                listener.onSessionEnded(sessionCount);
            }
        }
    }

    public interface SessionCallback {

        void onSessionStarted(int sessionCount);

        void onSessionEnded(int sessionCount);
    }
}
