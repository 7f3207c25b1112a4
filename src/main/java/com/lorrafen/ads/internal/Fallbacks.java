package com.lorrafen.ads.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

final class Fallbacks {

    private Fallbacks() {
    }

    /**
     * If value is zero then return default, original otherwise
     *
     * @param value        Source value
     * @param defaultValue Default value
     * @return original - if non-zero; default - otherwise
     */
    static int orDefault(final int value, final int defaultValue) {
        // Zero counts as unset, so 0 is returned only when defaultValue is 0.
        return value == 0 ? defaultValue : value;
    }

    /**
     * If {@code value} is null then return {@code defaultValue}, {@code value} otherwise
     *
     * @param value        Source value
     * @param defaultValue Default value
     * @return original - if not null; default - otherwise
     */
    @NonNull
    static <T> T orDefault(@Nullable final T value, @NonNull final T defaultValue) {
        // defaultValue is returned as is and must be non-null to keep the non-null result.
        return value == null ? defaultValue : value;
    }
}
