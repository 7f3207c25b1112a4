/*
 * The three GDPR applicability states, each tied to the string that ConsentPreferences stores for
 * it.
 */
package com.lorrafen.ads.internal;

public enum GdprSubjectStatus {
    CMPGDPRUnknown("-1"),
    CMPGDPRDisabled("0"),
    CMPGDPREnabled("1");

    private final String value;

    GdprSubjectStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear search by stored string. An unknown string or null gives null, not CMPGDPRUnknown.
     */
    public static GdprSubjectStatus fromValue(String value) {
        for (int i = 0; i < GdprSubjectStatus.values().length; i++) {
            GdprSubjectStatus currentSubjectToGdpr = GdprSubjectStatus.values()[i];
            if (currentSubjectToGdpr.value.equals(value)) {
                return currentSubjectToGdpr;
            }
        }
        return null;
    }
}
