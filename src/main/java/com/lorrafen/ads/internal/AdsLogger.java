/*
 * Sends SDK log lines to android.util.Log under one tag, putting the category's prefix before each
 * message. Each level has a plain overload and one that passes a Throwable on, so Log also prints
 * its stack trace. Every method checks Log.isLoggable first, so nothing is concatenated or written
 * when that level is off for the tag.
 */
package com.lorrafen.ads.internal;

import android.util.Log;

/**
 * SDK internal logger
 */
public final class AdsLogger {

    /**
     * Log.isLoggable checks the level set for this tag, which defaults to INFO, so verbose and
     * debug output is dropped unless that level is lowered.
     */
    private static final String LOG_TAG = "EBAds";

    /**
     * category is only dereferenced when the level is enabled, so a null category fails only then.
     */
    public static void logVerbose(LogCategory category, String msg) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, category.getPrefix() + msg);
        }
    }

    public static void logVerbose(LogCategory category, String msg, Throwable tr) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, category.getPrefix() + msg, tr);
        }
    }

    public static void logDebug(LogCategory category, String msg) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, category.getPrefix() + msg);
        }
    }

    public static void logDebug(LogCategory category, String msg, Throwable tr) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, category.getPrefix() + msg, tr);
        }
    }

    public static void logInfo(LogCategory category, String msg) {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, category.getPrefix() + msg);
        }
    }

    public static void logInfo(LogCategory category, String msg, Throwable tr) {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, category.getPrefix() + msg, tr);
        }
    }

    public static void logWarn(LogCategory category, String msg) {
        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
            Log.w(LOG_TAG, category.getPrefix() + msg);
        }
    }

    public static void logWarn(LogCategory category, String msg, Throwable tr) {
        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
            Log.w(LOG_TAG, category.getPrefix() + msg, tr);
        }
    }

    public static void logError(LogCategory category, String msg) {
        if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
            Log.e(LOG_TAG, category.getPrefix() + msg);
        }
    }

    public static void logError(LogCategory category, String msg, Throwable tr) {
        if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
            Log.e(LOG_TAG, category.getPrefix() + msg, tr);
        }
    }
}
