/*
 * On each tick, checks whether the resumed activity is a ClientActivity while no MoPub rewarded
 * video is showing; if so it hands that activity to the close callback and returns true, otherwise
 * it returns false.
 */
package com.lorrafen.ads.internal;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.lorrafen.ads.ClientActivity;
import com.mopub.mobileads.MoPubRewardedVideoManager;

public final class CloseTimer extends PausableTimer {

    private ActivityCallback closeCallback;

    CloseTimer(long intervalMs, ActivityCallback closeCallback) {
        super(intervalMs);
        this.closeCallback = closeCallback;
    }

    @Override
    public boolean onTick(final int ticks, final long elapsedMs) {
        final Activity activity = getCurrentActivity();
        // Both tests are needed because the client activity can already be resumed while a
        // rewarded video is still on screen; a null activity fails the instanceof test.
        if ((activity instanceof ClientActivity) && !MoPubRewardedVideoManager.isAnyRewardedVideoCurrentlyShowing()) {
            closeCallback.onActivityAvailable(activity);
            return true;
        }
        return false;
    }

    @Nullable
    private static Activity getCurrentActivity() {
        return AppBackgroundHandler.getInstance().getResumedActivity();
    }

}
