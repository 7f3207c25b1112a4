/*
 * Stores and reads IAB consent values in the app's default SharedPreferences. It also answers
 * per-purpose and per-vendor consent checks from the '0'/'1' strings that ConsentStringParser
 * saves there.
 */
package com.lorrafen.ads.internal;

import android.content.Context;
import android.preference.PreferenceManager;

public class ConsentPreferences {

    /**
     * Keys use the IAB consent framework's names, so any code reading the default preferences
     * under these names sees the same values.
     */
    private static final String consentStringKey = "IABConsent_ConsentString";
    private static final String subjectToGdprKey = "IABConsent_SubjectToGDPR";
    private static final String cmpPresentKey = "IABConsent_CMPPresent";
    private static final String parsedVendorConsentsKey = "IABConsent_ParsedVendorConsents";
    private static final String parsedPurposeConsentsKey = "IABConsent_ParsedPurposeConsents";
    /**
     * With this default, hasPurposeConsent and hasVendorConsent return false until parsed strings
     * have been saved.
     */
    private static final String defaultStringValue = "";

    public static String getConsentString(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(consentStringKey, defaultStringValue);
    }

    public static void setConsentString(Context context, String consentString) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after a set already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(consentStringKey, consentString).apply();
    }

    public static GdprSubjectStatus getSubjectToGdpr(Context context) {
        // The status is stored as its string value and defaults to the CMPGDPRUnknown value. A
        // stored string that matches no constant yields null.
        return GdprSubjectStatus.fromValue(PreferenceManager.getDefaultSharedPreferences(context).getString(subjectToGdprKey, GdprSubjectStatus.CMPGDPRUnknown.getValue()));
    }

    public static void setSubjectToGdpr(Context context, GdprSubjectStatus subjectToGdpr) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(subjectToGdprKey, subjectToGdpr.getValue()).apply();
    }

    public static boolean isCmpPresent(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(cmpPresentKey, false);
    }

    public static void setCmpPresent(Context context, boolean cmpPresent) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(cmpPresentKey, cmpPresent).apply();
    }

    public static String getParsedVendorConsents(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(parsedVendorConsentsKey, defaultStringValue);
    }

    public static void setParsedVendorConsents(Context context, String vendorConsents) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(parsedVendorConsentsKey, vendorConsents).apply();
    }

    public static String getParsedPurposeConsents(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(parsedPurposeConsentsKey, defaultStringValue);
    }

    public static void setParsedPurposeConsents(Context context, String purposeConsents) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(parsedPurposeConsentsKey, purposeConsents).apply();
    }

    /**
     * Ids are 1-based: id n reads character n-1, and an id past the end of the string gives false.
     * Example: with "1101", purpose 2 gives true, purpose 3 gives false and purpose 5 gives false.
     */
    public static boolean hasPurposeConsent(Context context, int purposeId) {
        String parsedPurposeConsents = getParsedPurposeConsents(context);
        return (parsedPurposeConsents.length() >= purposeId && parsedPurposeConsents.charAt(purposeId - 1) == '1');
    }

    /**
     * Same check against the vendor string. After a completed parse, that string's length equals
     * the parsed maxVendorId.
     */
    public static boolean hasVendorConsent(Context context, int vendorId) {
        String parsedVendorConsents = getParsedVendorConsents(context);
        return (parsedVendorConsents.length() >= vendorId && parsedVendorConsents.charAt(vendorId - 1) == '1');
    }
}
