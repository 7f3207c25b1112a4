/*
 * Shows a rate-the-app AlertDialog after a delay on the main thread. showDelayed posts showTask
 * and logs a limited event, and cancel removes any pending post. When it runs, showTask builds the
 * dialog on the resumed activity, or skips if there is none. After showing it, showTask raises
 * both view counters and logs the shown event. The positive button marks the app rated and opens
 * the store; the negative button logs "later" and closes the dialog.
 */
package com.lorrafen.ads.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

public final class RatePopup {
    private static final String MARKET_URL = "market://details?id=";
    private static final String WEB_URL = "https://play.google.com/store/apps/details?id=";

    private final Context context;
    private final AdSettings settings;
    private final VersionedAdSettings storage;
    private RateConfig config;
    private final Handler handler;
    private final RateAnalytics analytics;

    RatePopup(Context context) {
        this.context = context;
        this.settings = AdSettings.getInstance();
        this.storage = new VersionedAdSettings(context);
        // This is read once at construction; setConfig replaces it for any dialog created
        // afterwards.
        this.config = settings.getConfig().getRate();
        this.handler = new Handler(Looper.getMainLooper());
        this.analytics = new RateAnalytics(context);
    }

    public void setConfig(RateConfig config) {
        this.config = config;
    }

    @Nullable
    private AlertDialog createDialog() {
        // A dialog needs an activity window, so without a resumed activity nothing is shown or
        // counted.
        final Activity activity = AppBackgroundHandler.getInstance().getResumedActivity();
        if (activity == null) {
            return null;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so only the two buttons can close the dialog.
        return builder.setTitle(config.getTitle())
                .setMessage(config.getMessage())
                .setCancelable(false)
                .setPositiveButton(config.getOk(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        storage.markRated();
                        analytics.trackEvent(AnalyticsEvent.rate_popup_shown_rate);
                        openStore();
                    }
                })
                .setNegativeButton(config.getCancel(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        analytics.trackEvent(AnalyticsEvent.rate_popup_shown_later);
                        dialog.dismiss();
                    }
                })
                .create();
    }

    private void openStore() {
        final String packageName = DeviceUtils.getPackageName(context);
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        // The context may not be an activity, and starting an activity from such a context needs
        // FLAG_ACTIVITY_NEW_TASK.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        marketIntent.setData(Uri.parse(MARKET_URL + packageName));
        try {
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the market link, the same intent is retried with the web URL; a
            // second ActivityNotFoundException is not caught.
            marketIntent.setData(Uri.parse(WEB_URL + packageName));
            context.startActivity(marketIntent);
        }
    }

    public void showDelayed(long delayMs) {
        // The limited event is logged when the show is scheduled, not when it runs; each call
        // posts another run.
        handler.postDelayed(showTask, delayMs);
        analytics.trackLimited();
    }

    public void cancel() {
        // Removes every pending post of showTask, because the same Runnable instance is posted
        // each time.
        handler.removeCallbacks(showTask);
    }

    private final Runnable showTask = new Runnable() {
        @Override
        public void run() {
            final AlertDialog dialog = createDialog();
            if (dialog != null) {
                dialog.show();
                // Counters only go up when a dialog was actually shown.
                settings.incrementRateViewCount();
                storage.incrementRateViewCount();
                analytics.trackEvent(AnalyticsEvent.rate_popup_shown);
            }
        }
    };
}
