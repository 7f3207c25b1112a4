/*
 * Reports consent-dialog events, namely the popup, its close and agree buttons, and the terms and
 * personalize screens and popups, each tagged with an eu value of yes or no. The terms-screen and
 * personalize-screen events are reported once until reset, tracked by static flags that every
 * instance shares. eu is "yes" both when TermsManager says GDPR applies and when TermsManager has
 * no instance yet.
 */
package com.lorrafen.ads.internal;

import java.util.concurrent.atomic.AtomicBoolean;

public class GdprAnalytics {

    /**
     * Static, so a reset or report on one instance affects every other instance.
     */
    private static final AtomicBoolean termsScreenOpened = new AtomicBoolean();
    private static final AtomicBoolean personalizeScreenOpened = new AtomicBoolean();

    /**
     * Clears both flags so the next screen open is reported again.
     */
    public void reset() {
        termsScreenOpened.set(false);
        personalizeScreenOpened.set(false);
    }

    /**
     * {@link AnalyticsEvent#ad_gdpr_popup_opened}
     */
    public void reportPopupOpened() {
        EventParams args = new EventParams.EventParamsBuilder()
                .put(EventParam.eu, getEuValue())
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_gdpr_popup_opened, args);
    }

    /**
     * {@link AnalyticsEvent#ad_gdpr_close_button_click}
     */
    public void reportCloseButtonClick(String screen) {
        EventParams args = new EventParams.EventParamsBuilder()
                .put(EventParam.screen, screen)
                .put(EventParam.eu, getEuValue())
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_gdpr_close_button_click, args);
    }

    /**
     * {@link AnalyticsEvent#ad_gdpr_agree_button_click}
     */
    public void reportAgreeClick() {
        // The total session duration stored by TermsPreferences, formatted with the 1 s step.
        long sessionDurationMs = TermsPreferences.getInstance().getSessionsTotalDuration();

        EventParams args = new EventParams.EventParamsBuilder()
                .put(EventParam.time_1s, TimeFormatter.formatValue(sessionDurationMs, TimeStep.STEP_1S))
                .put(EventParam.eu, getEuValue())
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_gdpr_agree_button_click, args);
    }

    /**
     * {@link AnalyticsEvent#ad_gdpr_terms_screen_opened}
     */
    public void reportTermsScreenOpened() {
        // getAndSet lets exactly one caller through until reset, even when calls are concurrent.
        if (termsScreenOpened.getAndSet(true)) {
            return;
        }

        EventParams args = new EventParams.EventParamsBuilder()
                .put(EventParam.eu, getEuValue())
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_gdpr_terms_screen_opened, args);
    }

    /**
     * {@link AnalyticsEvent#ad_gdpr_terms_popup_opened}
     */
    public void reportTermsPopupOpened() {
        EventParams args = new EventParams.EventParamsBuilder()
                .put(EventParam.eu, getEuValue())
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_gdpr_terms_popup_opened, args);
    }

    /**
     * {@link AnalyticsEvent#ad_gdpr_terms_popup_closed}
     */
    public void reportTermsPopupClosed(String buttonId) {
        EventParams args = new EventParams.EventParamsBuilder()
                .put(EventParam.button, buttonId)
                .put(EventParam.eu, getEuValue())
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_gdpr_terms_popup_closed, args);
    }

    /**
     * {@link AnalyticsEvent#ad_gdpr_personalize_screen_opened}
     */
    public void reportPersonalizeScreenOpened() {
        // Same once-until-reset guard as the terms screen, with its own flag.
        if (personalizeScreenOpened.getAndSet(true)) {
            return;
        }

        EventParams args = new EventParams.EventParamsBuilder()
                .put(EventParam.eu, getEuValue())
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_gdpr_personalize_screen_opened, args);
    }

    /**
     * {@link AnalyticsEvent#ad_gdpr_personalize_popup_opened}
     */
    public void reportPersonalizePopupOpened() {
        EventParams args = new EventParams.EventParamsBuilder()
                .put(EventParam.eu, getEuValue())
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_gdpr_personalize_popup_opened, args);
    }

    /**
     * {@link AnalyticsEvent#ad_gdpr_personalize_popup_closed}
     */
    public void reportPersonalizePopupClosed(String buttonId) {
        EventParams args = new EventParams.EventParamsBuilder()
                .put(EventParam.button, buttonId)
                .put(EventParam.eu, getEuValue())
                .build();
        CommonLogger.logEvent(AnalyticsEvent.ad_gdpr_personalize_popup_closed, args);
    }

    private String getEuValue() {
        // Before TermsManager exists, GDPR is treated as applying.
        if (TermsManager.getInstance() == null) {
            return "yes";
        }

        return TermsManager.getInstance().isGdprApplies() ? "yes" : "no";
    }
}
