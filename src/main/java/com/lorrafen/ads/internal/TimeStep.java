package com.lorrafen.ads.internal;

/**
 * Time steps which can be used with {@link TimeFormatter}
 */
public enum TimeStep {
    /**
     * Steps marked decimal are printed with one fractional digit; the rest as whole numbers.
     */
    STEP_1MS(false),
    STEP_01S(true),
    STEP_05S(true),
    STEP_1S(false),
    STEP_5S(false),
    STEP_30S(false),
    STEP_1M(false),
    STEP_1H(false);

    private final boolean decimal;

    TimeStep(boolean decimal) {
        this.decimal = decimal;
    }

    public boolean isDecimal() {
        return decimal;
    }
}
