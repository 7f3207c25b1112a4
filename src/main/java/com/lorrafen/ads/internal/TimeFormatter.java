package com.lorrafen.ads.internal;

import java.util.Locale;

/**
 * Time formatter. Can be used to describe elapsed time in rounded steps to eliminate events
 * withing the same category
 */
public final class TimeFormatter {

    private static final long MS_100 = 100;
    private static final long MS_500 = 500;
    private static final long SECOND = 1000;
    private static final long SECONDS_5 = 5 * SECOND;
    private static final long SECONDS_30 = 30 * SECOND;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;

    private TimeFormatter() {
        //please, don't use this
    }

    /**
     * Division truncates toward zero: 7400 ms with STEP_5S gives 7400 / 5000 * 5 = 5, and 65000
     * with STEP_30S gives 60. Decimal steps fall through and return millis unchanged.
     */
    private static long toStepUnits(long millis, TimeStep step) {
        switch (step) {
            case STEP_1MS:
                return millis;
            case STEP_1S:
                return millis / SECOND;
            case STEP_5S:
                return millis / SECONDS_5 * 5;
            case STEP_30S:
                return millis / SECONDS_30 * 30;
            case STEP_1M:
                return millis / MINUTE;
            case STEP_1H:
                return millis / HOUR;
        }
        return millis;
    }

    /**
     * 1234 ms gives 12 * 0.1 = 1.2 with STEP_01S and 2 * 0.5 = 1.0 with STEP_05S. Other steps
     * return millis as a float.
     */
    private static float toDecimalStep(long millis, TimeStep step) {
        switch (step) {
            case STEP_01S:
                return millis / MS_100 * 0.1f;
            case STEP_05S:
                return millis / MS_500 * 0.5f;
        }
        return millis;
    }

    /**
     * Format elapsed time rounding it to given step, e.g. 9998 millis with STEP_1S becomes 9
     *
     * @param begin Start timestamp in millis
     * @param end   End timestamp in millis
     * @param step  Rounding step
     * @return Formatted elapsed time as string
     */
    public static String formatElapsed(long begin, long end, TimeStep step) {
        // A begin of zero or less, or an end not after begin, formats as 0 rather than a negative
        // span.
        long elapsed = begin > 0 && end > begin ? end - begin : 0;

        if (step.isDecimal()) {
            // Locale.US keeps a '.' separator whatever the device locale.
            return String.format(Locale.US, "%.1f", toDecimalStep(elapsed, step));
        }

        return String.valueOf(toStepUnits(elapsed, step));
    }

    /**
     * Format value in milliseconds using the given time step. The value does not represent time:
     * it's just an arbitrary value which is measured in milliseconds. So you only prepare value to
     * be within the given category and reduce the amount of possible entires.
     *
     * @param value Value to be rounded
     * @param step  Rounding step
     * @return Rounded value
     */
    public static String formatValue(long value, TimeStep step) {
        if (step.isDecimal()) {
            return String.format(Locale.US, "%.1f", toDecimalStep(value, step));
        }

        return String.valueOf(toStepUnits(value, step));
    }
}
