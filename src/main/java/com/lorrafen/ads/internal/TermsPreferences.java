/*
 * Stores the terms answer and its related state in a named preference file through
 * PreferencesStore, with one shared instance made by initialize and read through getInstance. The
 * defaults define the starting state: no answer, respond date -1, not sent, not shown, GDPR
 * applying, EU region -1 and a zero session total.
 */
package com.lorrafen.ads.internal;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class TermsPreferences extends PreferencesStore {

    private static TermsPreferences instance;

    /**
     * All keys below live in this one preference file.
     */
    private static final String PREFS_NAME = "com.lorrafen.ads.TERMS_SETTINGS";

    /**
     * Preference keys
     */
    private static final String KEY_USER_RESPOND = "terms_user_respond";
    private static final String KEY_RESPOND_DATE = "terms_respond_date";
    private static final String KEY_RESPOND_SENT = "terms_respond_sent";
    private static final String KEY_TERMS_SHOWN = "terms_shown";
    private static final String KEY_GDPR_APPLIES = "gdpr_applies";
    private static final String KEY_EU_REGION = "eu_region";
    private static final String KEY_PERSONALIZED_CONSENT = "terms_personalized_ads_page_has_consent";

    private static final String KEY_SESSIONS_DURATION = "terms_sessions_total_duration";

    public TermsPreferences(Context context) {
        super(context);
    }

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new TermsPreferences(context);
        }
    }

    public static TermsPreferences getInstance() {
        return instance;
    }

    public boolean hasUserResponded() {
        return getBoolean(KEY_USER_RESPOND, false);
    }

    public void setUserResponded(boolean hasUserResponded) {
        commitBoolean(KEY_USER_RESPOND, hasUserResponded);
    }

    public long getRespondDate() {
        // The -1 default means no answer time was saved, and TermsManager.getRespondDate returns
        // an empty string for it.
        return getLong(KEY_RESPOND_DATE, -1);
    }

    public void setRespondDate(long respondDate) {
        commitLong(KEY_RESPOND_DATE, respondDate);
    }

    public boolean isRespondSent() {
        return getBoolean(KEY_RESPOND_SENT, false);
    }

    public void setRespondSent(boolean sent) {
        commitBoolean(KEY_RESPOND_SENT, sent);
    }

    public boolean isTermsShown() {
        return getBoolean(KEY_TERMS_SHOWN, false);
    }

    public void markTermsShown() {
        commitBoolean(KEY_TERMS_SHOWN, true);
    }

    public boolean isGdprApplies() {
        // Defaults to true, so the SDK sends proceed as GDPR-applying until a decision is saved.
        return getBoolean(KEY_GDPR_APPLIES, true);
    }

    public void setGdprApplies(boolean gdprApplies) {
        commitBoolean(KEY_GDPR_APPLIES, gdprApplies);
    }

    public long getSessionsTotalDuration() {
        return getLong(KEY_SESSIONS_DURATION, 0);
    }

    public void addSessionDuration(long sessionDuration) {
        // Adds to the saved total read just before. Example: a saved 30000 ms plus 5000 ms stores
        // 35000 ms, logged as 35s.
        long newTotalDuration = getSessionsTotalDuration() + sessionDuration;
        AdsLogger.logDebug(LogCategory.TERMS, "Terms total duration: " + TimeUnit.MILLISECONDS.toSeconds(newTotalDuration) + "s.");
        applyLong(KEY_SESSIONS_DURATION, newTotalDuration);
    }

    public boolean hasPersonalizedAdsConsent() {
        return getBoolean(KEY_PERSONALIZED_CONSENT, false);
    }

    public void setPersonalizedAdsConsent(boolean hasPersonalisedAdsConsent) {
        commitBoolean(KEY_PERSONALIZED_CONSENT, hasPersonalisedAdsConsent);
    }

    public int getEuRegion() {
        // -1 means no region was ever stored; TermsManager writes 1 or 0.
        return getInt(KEY_EU_REGION, -1);
    }

    public void setEuRegion(int euRegion) {
        applyInt(KEY_EU_REGION, euRegion);
    }

    @Override
    protected String getPreferencesName() {
        return PREFS_NAME;
    }
}
