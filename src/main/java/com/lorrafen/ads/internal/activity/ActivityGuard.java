/*
 * Decides whether an Activity can still take UI work, and runs or signals that work only when it
 * can. checkActivityState is the single check behind both public entry points. runIfActive runs an
 * action at once, while isActive defers the check to subscription time and exposes the outcome as
 * a Maybe. The check rejects null, finishing and destroyed activities, then asks the matching
 * fragment manager whether it is destroyed or has saved its state, logging the first reason that
 * fails.
 */
package com.lorrafen.ads.internal.activity;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.lorrafen.ads.internal.AdsLogger;
import com.lorrafen.ads.internal.LogCategory;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.functions.Action;

public class ActivityGuard {

    /**
     * Any Exception thrown by the action is caught and printed rather than propagated, so callers
     * never see it.
     */
    public static void runIfActive(Activity activity, @NonNull Action action) {
        if (checkActivityState(activity)) {
            runSafely(action);
        }
    }

    /**
     * fromCallable is lazy, so the activity is checked on each subscription, not when this method
     * is called. The Maybe emits true when the activity is usable and completes empty otherwise.
     */
    public static Maybe<Boolean> isActive(Activity activity) {
        return Single.fromCallable(() -> isActivityAvailable(activity))
                .filter(success -> success);
    }

    private static Boolean isActivityAvailable(Activity activity) throws Exception {
        return checkActivityState(activity);
    }

    private static void runSafely(Action action) {
        try {
            action.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean checkActivityState(Activity activity) {
        if (activity == null) {
            AdsLogger.logError(LogCategory.SDK, "Activity is null.");
            return false;
        }

        if (activity.isFinishing()) {
            AdsLogger.logError(LogCategory.SDK, "Activity is finishing.");
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
            AdsLogger.logError(LogCategory.SDK, "Activity is destroyed.");
            return false;
        }

        // AppCompatActivity extends FragmentActivity, so both branches read the support fragment
        // manager; any other Activity is checked through the platform fragment manager.
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity compatActivity = (AppCompatActivity) activity;
            FragmentManager fragmentManager = compatActivity.getSupportFragmentManager();
            if (!isFragmentManagerUsable(fragmentManager)) {
                return false;
            }
        } else if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            if (!isFragmentManagerUsable(fragmentManager)) {
                return false;
            }
        } else {
            android.app.FragmentManager fragmentManager = activity.getFragmentManager();
            if (!isFragmentManagerUsable(fragmentManager)) {
                return false;
            }
        }
        return true;
    }

    /**
     * isStateSaved becomes true after onSaveInstanceState, and committing a fragment transaction
     * from then on throws IllegalStateException.
     */
    public static boolean isFragmentManagerUsable(android.support.v4.app.FragmentManager fragmentManager) {
        if (fragmentManager.isDestroyed()) {
            AdsLogger.logError(LogCategory.SDK, "FragmentManager is destroyed.");
            return false;
        }
        if (fragmentManager.isStateSaved()) {
            AdsLogger.logError(LogCategory.SDK, "FragmentManager is StateSaved.");
            return false;
        }

        return true;
    }

    public static boolean isFragmentManagerUsable(android.app.FragmentManager fragmentManager) {
        // The platform manager gained isDestroyed in API 17 and isStateSaved in API 26. On older
        // devices those checks are skipped and count as passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (fragmentManager.isDestroyed()) {
                AdsLogger.logError(LogCategory.SDK, "FragmentManager is destroyed.");
                return false;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (fragmentManager.isStateSaved()) {
                AdsLogger.logError(LogCategory.SDK, "FragmentManager is StateSaved.");
                return false;
            }
        }

        return true;
    }
}
