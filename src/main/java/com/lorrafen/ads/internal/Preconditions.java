/*
 * Null checks that either throw or log and return false, depending on the assertion flag.
 */
package com.lorrafen.ads.internal;

import static com.lorrafen.ads.internal.LogCategory.SDK;

/**
 * Simple class for assertions and logging.
 */
public class Preconditions {

    /**
     * Asserts, so a null value throws IllegalArgumentException and the method only ever returns
     * true.
     */
    public static boolean checkNotNull(Object val, String msg) {
        return checkNotNull(val, true, msg);

    }

    public static boolean checkNotNull(Object val, boolean assertion, String msg) {
        if (val != null) {
            return true;
        }
        if (assertion) {
            throw new IllegalArgumentException(msg);
        }
        AdsLogger.logError(SDK, msg);
        return false;
    }
}
