/*
 * Tracks whether any activity of the app is started, turning activity lifecycle callbacks into
 * app-level foreground and background events for registered listeners. init registers the single
 * instance with the Application. Each start increments a counter and each stop decrements it, and
 * listeners hear only the changes between zero and non-zero. It also keeps weak references to the
 * latest started and resumed activities, and a resumed count for isResumed.
 */
package com.lorrafen.ads.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class AppBackgroundHandler implements Application.ActivityLifecycleCallbacks {

    private static AppBackgroundHandler instance;
    private final List<AppBackgroundListener> listeners = new ArrayList<>();
    /**
     * Number of activities between start and stop; for example A starts (1, foreground sent), B
     * starts (2), A stops (1, nothing sent), B stops (0, background sent).
     */
    private int startedCount;
    private int resumedCount;
    /**
     * Guards against repeat notifications: an event is sent only when this flag flips.
     */
    private boolean inForeground;
    /**
     * Weak references keep a finished activity from being held; the getters then return null.
     */
    private WeakReference<Activity> resumedActivity;
    private WeakReference<Activity> startedActivity;

    public static synchronized void init(Application application) {
        if (instance == null) {
            instance = new AppBackgroundHandler();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static synchronized AppBackgroundHandler getInstance() {
        return instance;
    }

    private AppBackgroundHandler() {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivity = new WeakReference<>(activity);
        enterForeground();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Switching from A to B starts B before A stops, so A's stop leaves B in place.
        if (getStartedActivity() == activity) {
            startedActivity = null;
        }
        exitForeground();
    }

    private synchronized void enterForeground() {
        startedCount++;
        // Notifies while holding this object's lock, so listener callbacks run synchronously on
        // the lifecycle thread before the start callback returns.
        if (startedCount > 0 && !inForeground) {
            AdsLogger.logInfo(LogCategory.APP, "In the foreground");
            inForeground = true;
            notifyForeground();
        }
    }

    private synchronized void exitForeground() {
        startedCount--;
        if (startedCount <= 0 && inForeground) {
            AdsLogger.logInfo(LogCategory.APP, "In the background");
            inForeground = false;
            notifyBackground();
        }
    }

    /**
     * Pause only decrements the count and does not clear resumedActivity, so getResumedActivity
     * can return an activity that is now paused.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = new WeakReference<>(activity);
        resumedCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // do nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // do nothing
    }

    @Nullable
    public Activity getResumedActivity() {
        return resumedActivity != null ? resumedActivity.get() : null;
    }

    public Activity getStartedActivity() {
        return startedActivity != null ? startedActivity.get() : null;
    }

    public boolean isResumed() {
        return resumedCount > 0;
    }

    /**
     * Registering a null listener or the same listener twice throws instead of being ignored;
     * removeListener likewise throws for a listener that is not registered.
     */
    public void addListener(AppBackgroundListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }

        synchronized (listeners) {
            if (listeners.contains(listener)) {
                throw new IllegalStateException("Listener " + listener + "is already registered.");
            }

            listeners.add(listener);
        }
    }

    public void removeListener(AppBackgroundListener listener) {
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

    /**
     * Listeners are called in registration order while the list lock is held.
     */
    private void notifyBackground() {
        synchronized (listeners) {
            for (AppBackgroundListener listener : listeners) {
                listener.onAppBackground();
            }
        }
    }

    private void notifyForeground() {
        synchronized (listeners) {
            for (AppBackgroundListener listener : listeners) {
                listener.onAppForeground();
            }
        }
    }

    public interface AppBackgroundListener {

        void onAppBackground();

        void onAppForeground();
    }
}
