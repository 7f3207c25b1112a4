/*
 * Polls on each timer tick for a resumed activity that is a ClientActivity, and passes it to the
 * callback supplied at construction.
 */
package com.lorrafen.ads.internal;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.lorrafen.ads.ClientActivity;

/**
 * Task checking for currently active {@link com.lorrafen.ads.ClientActivity}.
 * If an active {@link com.lorrafen.ads.ClientActivity} is found, we call
 * {@link ActivityCallback#onActivityAvailable(Activity topActivity)}.
 */
public final class ClientActivityTask extends PausableTimer {
    @Nullable
    private ActivityCallback callback;

    ClientActivityTask(final long delayMS, final ActivityCallback callback) {
        super(delayMS);
        this.callback = callback;
    }

    @Override
    public boolean onTick(int tick, long elapsedMillis) {
        final Activity topActivity = getCurrentActivity();

        boolean result = false;

        // A null resumed activity fails instanceof, so the tick returns false without calling
        // back.
        if (topActivity instanceof ClientActivity) {
            result = true;
            callback.onActivityAvailable(topActivity);
        }
        // True only on ticks where the callback was handed an activity.
        return result;
    }

    @Nullable
    private static Activity getCurrentActivity() {
        // Reads the activity from the AppBackgroundHandler singleton on every tick and may return
        // null.
        return AppBackgroundHandler.getInstance().getResumedActivity();
    }
}
