/*
 * Tracks whether the user has answered the GDPR terms dialog, decides whether GDPR applies, and
 * passes an accepted consent to the server and to the ad network SDKs. Answers are stored in
 * TermsPreferences. GDPR applicability comes from the ad-tracking limit, the device locale country
 * or a blocking HTTP check. The dialog result arrives through onTermsAccepted or onTermsRejected,
 * which notify the registered callbacks. Delayed sends and MoPub re-grants run as messages on a
 * main-looper Handler, and ApiClient reports each server send back through onSuccess or onFailure.
 */
package com.lorrafen.ads.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.lorrafen.ads.OnGDPRRespondCallback;
import com.lorrafen.ads.internal.rx.RxTransformers;
import com.lorrafen.ads.internal.activity.ActivityGuard;
import com.lorrafen.ads.internal.ui.TermsDialog;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.ConsentStatusChangeListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.unity3d.ads.metadata.MetaData;

import io.reactivex.Single;
import okhttp3.HttpUrl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler.Callback drives the delayed consent sends and MoPub repeats, ResponseListener receives
 * the result of the server consent send, and SessionCallback reacts to session starts.
 */
public final class TermsManager implements Handler.Callback, ApiClient.ResponseListener, SessionManager.SessionCallback {

    /**
     * The short delay is used for the first server send after an answer; the long delay is used
     * for every retry after a failure or a missing ApiClient.
     */
    private static final long SHORT_RETRY_DELAY_MS = 5 * DateUtils.SECOND_IN_MILLIS;
    private static final long LONG_RETRY_DELAY_MS = 20 * DateUtils.SECOND_IN_MILLIS;
    /**
     * If the app comes back within this gap after endSession, startSession resumes the same terms
     * session instead of counting a new one.
     */
    private static final long SESSION_TIMEOUT_MS = 10 * DateUtils.SECOND_IN_MILLIS;

    private static final int MSG_SEND_CONSENT = 1;
    private static final int MSG_REPEAT_MOPUB = 2;
    private static final int MSG_CHECK_MOPUB = 3;

    /**
     * Delays for the MoPub repeat grants after an acceptance: the first repeat after 3 s, the
     * second after 15 s, then no more.
     */
    private static final int[] MOPUB_RETRY_DELAYS_MS = new int[]{3000, 15000};
    /**
     * Static and only ever incremented here, so the two repeats happen at most once per process,
     * shared by every instance.
     */
    private static int mopubRetryIndex = 0;

    private static TermsManager instance;
    /**
     * Only changes the text of the MoPub check log line; it does not decide whether consent is
     * granted.
     */
    private boolean mopubReacquireSent;

    /**
     * Json keys and values
     */
    private static final String KEY_STATUS = "status";
    /**
     * The server send counts as done only when the response's status field equals this value
     * exactly.
     */
    private static final String VALUE_SUCCESS = "success";
    /**
     * Optional response field whose consent string is handed to sendConsentToSmaato.
     */
    private static final String KEY_IAB_CONSENT_STRING = "iab_consent_string";

    /**
     * Countries where GDPR is treated as applying
     */
    private static final String[] EU_COUNTRIES = new String[]{
            "AT", "BE", "BG", "HR",
            "CY", "CZ", "DK", "EE", "FI", "FR",
            "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU",
            "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES",
            "SE",
            "GB", // United Kingdom
            "IS", "LI", "NO", "CH", // EFTA
    };

    /**
     * Bound to the main looper with this object as its callback, so the delayed messages are
     * handled in handleMessage on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);

    private final static HashSet<String> EU_COUNTRY_SET = new HashSet<String>(Arrays.asList(EU_COUNTRIES));

    private Context context;
    private TermsPreferences settings;
    private TermsDialog termsDialog;
    /**
     * Listeners registered through showGdpr or addCallback. Entries stay after being notified, so
     * a listener hears every later accept, reject and init-complete event until it is removed.
     * Duplicates are allowed.
     */
    private ArrayList<OnGDPRRespondCallback> callbacks = new ArrayList<>();
    /**
     * Set by resolveGdprApplies and persisted when the user accepts. It stays true until a
     * resolution arrives, so an acceptance before that stores true.
     */
    private boolean gdprApplies = true;
    private GdprAnalytics sessionStats;
    /**
     * Counts terms sessions in memory; startSession increments it only when the previous session
     * ended more than SESSION_TIMEOUT_MS ago.
     */
    private AtomicInteger sessionCount;
    /**
     * Timestamp of the last endSession. startSession reads it and resets it to 0.
     */
    private AtomicLong sessionEndTime;
    /**
     * Set by startSession and read by trackSessionDuration to measure how long the session lasted.
     */
    private AtomicLong sessionStartTime;
    /**
     * Receives the GDPR subject status from resolveGdprApplies and the consent string from
     * sendConsentToSmaato.
     */
    private final ConsentStringParser consentParser;

    public TermsManager(Context context) {
        this.context = context;
        sessionStats = new GdprAnalytics();
        sessionCount = new AtomicInteger();
        sessionEndTime = new AtomicLong();
        sessionEndTime.set(0);
        sessionStartTime = new AtomicLong();
        sessionStartTime.set(0);
        consentParser = new ConsentStringParser(context);
        // Settings must be loaded before checkAndSendConsent, which reads them straight away to
        // resume a pending send from an earlier run.
        initSettings();

        checkAndSendConsent();
    }

    /**
     * Creates the single shared instance only on the first call. Later calls do nothing, even if
     * the first one could not attach to SessionManager.
     */
    public static void initialize(Application app) {
        if (instance == null) {
            instance = new TermsManager(app);

            // The instance is kept even when SessionManager is missing; it just never receives
            // onSessionStarted.
            if (SessionManager.getInstance() == null) {
                AdsLogger.logError(LogCategory.SDK, "TermsManager. Failed to attach listener. SessionManager not initialized");
                return;
            }

            SessionManager.getInstance().addListener(instance);
            AdsLogger.logInfo(LogCategory.SDK, "TermsManager. initialized");
        }
    }

    public static TermsManager getInstance() {
        return instance;
    }

    @Override
    @SuppressLint("CheckResult")
    public void onSessionStarted(int sessionNumber) {
        // On every session start this goes straight to the remote check, skipping the ad-tracking
        // and locale tests. It stores 1 or 0 as the EU region once the request completes.
        requestGdprWithTimeout().map(applies -> applies ? 1 : 0)
                .subscribe(this::setEuRegion);
    }

    public void startSession() {
        sessionStartTime.set(System.currentTimeMillis());

        // Check if last session is ended more than SESSION_TIMEOUT_MS
        // If session timeouted new will be started
        if (System.currentTimeMillis() - sessionEndTime.getAndSet(0) > SESSION_TIMEOUT_MS) {
            sessionCount.incrementAndGet();
            sessionStats.reset();
            AdsLogger.logDebug(LogCategory.TERMS, "New Terms session started: " + sessionCount.get());
        } else {
            AdsLogger.logDebug(LogCategory.TERMS, "Resume Terms session: " + sessionCount.get());
        }
    }

    public void endSession() {
        // The end time is recorded before the duration is added, so the next startSession can
        // measure the gap from it.
        sessionEndTime.set(System.currentTimeMillis());
        trackSessionDuration();
    }

    private void trackSessionDuration() {
        // The time since the last startSession, added to the persisted running total.
        long sessionDuration = System.currentTimeMillis() - sessionStartTime.get();
        AdsLogger.logDebug(LogCategory.TERMS, "Last Terms session duration: " + TimeUnit.MILLISECONDS.toSeconds(sessionDuration) + "s.");
        settings.addSessionDuration(sessionDuration);
    }

    public void checkAndSendConsent() {
        // Nothing is sent until the user has accepted; onTermsRejected never sets the responded
        // flag.
        if (!settings.hasUserResponded()) {
            return;
        }

        // The server already has the answer, so only MoPub's state is checked; it may ask for
        // consent again.
        if (settings.isRespondSent()) {
            AdsLogger.logDebug(LogCategory.TERMS, "Consent is already sent");
            checkMoPubConsent();
        } else {
            // An answer from an earlier run that never reached the server is sent again after the
            // short delay.
            scheduleConsentSend(false);
        }
    }

    private void checkMoPubConsent() {
        // MoPub's consent state cannot be read before its SDK is initialized, so the check is
        // skipped until then.
        if (!MoPub.isSdkInitialized()) return;

        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();

        // MoPub asking to show its consent dialog is taken to mean it needs consent again, so the
        // stored acceptance is granted to it directly.
        boolean shouldShowDialog = personalInfoManager.shouldShowConsentDialog();
        if (shouldShowDialog) {
            AdsLogger.logDebug(LogCategory.TERMS, "Checking MoPub reacquire flag: " + shouldShowDialog + ". Grant is " + (mopubReacquireSent ? "sent" : "will be send"));
            mopubReacquireSent = true;
            grantMoPubConsent();
        }
    }

    public void subscribeMoPubConsentChanges() {
        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();

        // The listener runs checkMoPubConsent on every MoPub consent change, so a reset on MoPub's
        // side is answered with a new grant.
        personalInfoManager.subscribeConsentStatusChangeListener(
                new ConsentStatusChangeListener() {
                    @Override
                    public void onConsentStateChange(
                            @NonNull ConsentStatus oldConsentStatus,
                            @NonNull ConsentStatus newConsentStatus,
                            boolean canCollectPersonalInformation) {
                        AdsLogger.logDebug(LogCategory.TERMS, "Consent old is " + oldConsentStatus + " new consent is " + newConsentStatus + " changed " + canCollectPersonalInformation);
                        checkMoPubConsent();
                    }
                }
        );
    }

    private void initSettings() {
        TermsPreferences.initialize(context);
        settings = TermsPreferences.getInstance();
    }

    public void dismissDialog() {
        if (termsDialog != null) {
            termsDialog.dismissAllowingStateLoss();
        }
    }

    public boolean isGdprApplies() {
        return gdprApplies;
    }

    public GdprAnalytics getSessionStats() {
        return sessionStats;
    }

    public void showGdpr(Activity activity, OnGDPRRespondCallback callback) {
        // A user who already accepted gets onConsentTerms right away and no dialog. That callback
        // is not added to the list.
        if (settings.hasUserResponded()) {
            AdsLogger.logDebug(LogCategory.TERMS, "Terms is consented. Ignore showGDPR " + callback);
            if (callback != null) {
                callback.onConsentTerms();
            }
            return;
        }

        // Prevents a second dialog while one is attached to its activity.
        if (termsDialog != null && termsDialog.isAdded()) {
            AdsLogger.logError(LogCategory.TERMS, "Terms dialog is already shown. Ignore showGDPR");
            return;
        }

        if (activity == null) {
            AdsLogger.logError(LogCategory.TERMS, "Activity is null. Ignore showGDPR");
            return;
        }

        if (activity.isFinishing()) {
            AdsLogger.logError(LogCategory.TERMS, "Activity is finishing. Ignore showGDPR");
            return;
        }

        // Activity.isDestroyed exists only from API 17, so on older devices only the isFinishing
        // check guards the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) {
                AdsLogger.logError(LogCategory.TERMS, "Activity is destroyed. Ignore showGDPR");
                return;
            }
        }

        if (callback == null) {
            AdsLogger.logDebug(LogCategory.TERMS, "Consent callback is null. Are you sure you don't need to respond on consent?");
        }

        // The callback is registered before the asynchronous GDPR check, so it is in the list by
        // the time the dialog reports a result.
        addCallback(callback);
        resolveGdprApplies(activity);
    }

    @SuppressLint("CheckResult")
    private void resolveGdprApplies(Activity activity) {
        DeviceUtils.getAdInfoRx(context)
                .flatMap(info -> {
                    // With limited ad tracking, GDPR is treated as not applying, and neither the
                    // locale nor the network is consulted.
                    if (info.isLimitAdTrackingEnabled()) {
                        AdsLogger.logInfo(LogCategory.TERMS, "Limited Ad Tracking Enabled -> GDPRApplies false");
                        return Single.just(false);
                    } else {
                        return checkGdprCountry();
                    }
                }).flatMapMaybe(result -> {
                    // Kept in the field so onTermsAccepted can persist the same value that was
                    // passed to the dialog.
                    gdprApplies = result;
                    AdsLogger.logDebug(LogCategory.TERMS, "Got GDPR applies: " + result);

                    // The consent parser gets the same decision as an enabled or disabled subject
                    // status.
                    consentParser.setSubjectToGdpr(result
                            ? GdprSubjectStatus.CMPGDPREnabled
                            : GdprSubjectStatus.CMPGDPRDisabled);

                    // The dialog is shown only if this Maybe emits, so an activity that is no
                    // longer active gets no dialog and no error.
                    return ActivityGuard.isActive(activity);
                }).subscribe(
                        ready -> showTermsDialog(activity.getFragmentManager(), gdprApplies),
                        Throwable::printStackTrace
                );
    }

    private void showTermsDialog(FragmentManager fm, boolean gdprApplies) {
        if (termsDialog != null && termsDialog.isAdded()) {
            AdsLogger.logError(LogCategory.TERMS, "Terms dialog is already shown. Ignore showGDPR");
            return;
        }

        // A fresh dialog is made on each show, replacing the reference that dismissDialog and the
        // isAdded checks use.
        termsDialog = new TermsDialog();

        Bundle bundle = new Bundle();
        // The dialog reads this argument to learn whether GDPR applies.
        bundle.putBoolean("GDPR_APPLIES", gdprApplies);

        if (termsDialog.getArguments() == null) {
            termsDialog.setArguments(bundle);
        } else {
            termsDialog.getArguments().clear();
            termsDialog.getArguments().putAll(bundle);
        }

        termsDialog.show(fm, TermsDialog.class.getSimpleName());
        // The popup-opened event is reported once per installation because the shown flag is
        // persisted, even if the dialog opens again later.
        if (!settings.isTermsShown()) {
            sessionStats.reportPopupOpened();
            settings.markTermsShown();
        }
    }

    public void showTermsDialogWithoutCallbacks(Activity activity) {
        // Shows the dialog with no GDPR_APPLIES argument and without the already-shown,
        // activity-state and answered checks that showGdpr makes.
        termsDialog = new TermsDialog();
        termsDialog.show(activity.getFragmentManager(), TermsDialog.class.getSimpleName());
    }

    public void addCallback(OnGDPRRespondCallback callback) {
        // A null callback is ignored, so notify loops only meet nulls if they are added some other
        // way.
        if (callback == null) {
            return;
        }

        if (callbacks == null) {
            return;
        }

        // The same callback added twice is notified twice.
        callbacks.add(callback);
        AdsLogger.logDebug(LogCategory.TERMS, "Add new Terms consent callback. Size " + callbacks.size() + " callback " + callback);
    }

    public void removeCallback(OnGDPRRespondCallback callback) {
        if (callback == null) {
            return;
        }

        if (callbacks == null) {
            return;
        }

        callbacks.remove(callback);
    }

    public void clearCallbacks() {
        if (callbacks == null) {
            return;
        }

        callbacks.clear();
    }

    private void notifyCallbacks(boolean accepted) {
        if (callbacks == null) {
            return;
        }

        // Each listener gets onConsentTerms or onRejectTerms once per call, in the order they were
        // registered.
        for (OnGDPRRespondCallback callback : callbacks) {
            if (callback == null) {
                continue;
            }

            if (accepted) {
                callback.onConsentTerms();
            } else {
                callback.onRejectTerms();
            }
        }
    }

    public void notifyInitComplete() {
        if (callbacks == null) {
            return;
        }

        // Every registered listener is told, whether or not it has already received a consent
        // result.
        AdsLogger.logInfo(LogCategory.TERMS, "Notify on EBAds init complete to " + callbacks.size() + " listeners");

        for (OnGDPRRespondCallback callback : callbacks) {
            if (callback == null) {
                continue;
            }

            callback.onInitComplete();
        }
    }

    public boolean hasUserResponded() {
        return settings.hasUserResponded();
    }

    public String getRespondDate() {
        long respondDate = settings.getRespondDate();
        // The stored default of -1 means no answer was ever saved, and it gives an empty string.
        if (respondDate < 0) return "";

        SimpleDateFormat df = new SimpleDateFormat();
        // Formats the answer time in the device's default time zone as date, 'T', time and a
        // numeric zone offset such as +0100.
        df.applyPattern("yyyy-MM-dd'T'HH:mm:ssZ");

        return df.format(new Date(respondDate));
    }

    public void onTermsAccepted() {
        // Reloads settings if they are missing, since every step below reads or writes them.
        if (settings == null) {
            TermsPreferences.initialize(context);
            settings = TermsPreferences.getInstance();
        }

        AdsLogger.logInfo(LogCategory.TERMS, "Terms is consented.");
        // The session time up to acceptance is added to the total here, apart from endSession.
        trackSessionDuration();
        getSessionStats().reportAgreeClick();

        // The flags and the GDPR decision are saved before the callbacks and sends, because the
        // server send and all three SDK sends read isGdprApplies and hasUserResponded from
        // settings.
        settings.setUserResponded(true);
        settings.setRespondDate(System.currentTimeMillis());
        settings.setGdprApplies(gdprApplies);
        notifyCallbacks(true);
        // The server send is only queued; it runs after the short delay, from handleMessage.
        scheduleConsentSend(false);

        // Each SDK send below returns early when the saved decision says GDPR does not apply.
        sendConsentToMoPub();
        sendConsentToUnity();
        sendConsentToInneractive();
    }

    public void onTermsRejected() {
        AdsLogger.logInfo(LogCategory.TERMS, "Terms is rejected.");
        // Nothing is saved on rejection, so hasUserResponded stays false and showGdpr will offer
        // the dialog again.
        notifyCallbacks(false);
    }

    private void sendConsentToUnity() {
        if (context == null) return;

        // Unity gets consent only when the saved decision says GDPR applies.
        if (!settings.isGdprApplies()) {
            AdsLogger.logDebug(LogCategory.TERMS, "GDPRApplies false. Ignore sending to Unity");
            return;
        }

        MetaData gdprMetaData = new MetaData(context);
        // Writes the gdpr.consent flag into Unity Ads metadata; commit applies it.
        gdprMetaData.set("gdpr.consent", true);
        gdprMetaData.commit();

        AdsLogger.logInfo(LogCategory.TERMS, "Sending consent to Unity");
    }

    private void sendConsentToInneractive() {
        if (context == null) return;

        if (!settings.isGdprApplies()) {
            AdsLogger.logDebug(LogCategory.TERMS, "GDPRApplies false. Ignore sending to Inneractive");
            return;
        }

        // Gives the ad SDK a positive GDPR consent.
        InneractiveAdManager.setGdprConsent(true);

        AdsLogger.logInfo(LogCategory.TERMS, "Sending consent to Inneractive");
    }

    public void sendConsentToSmaato(String consentStringEncoded) {
        // The consent string from the server is ignored when the saved decision says GDPR does not
        // apply.
        if (!settings.isGdprApplies()) {
            AdsLogger.logDebug(LogCategory.TERMS, "GDPRApplies false. Ignore sending to Smaato");
            return;
        }

        if (consentParser == null) {
            return;
        }

        // The encoded consent string is handed to the parser created in the constructor.
        consentParser.parseConsentString(consentStringEncoded);
    }

    public void sendConsentToMoPub() {
        // Also called by each MoPub repeat message, and stops there if the answer has not been
        // saved.
        if (!hasUserResponded()) return;

        if (!settings.isGdprApplies()) {
            AdsLogger.logDebug(LogCategory.TERMS, "GDPRApplies false. Ignore sending to MoPub");
            return;
        }

        // Grants at once, then schedules the next repeat. Trace: index 0 gives a repeat at 3 s and
        // index 1; that repeat grants and schedules 15 s with index 2; the third grant finds no
        // delay and stops. That makes three grants in total.
        grantMoPubConsent();
        scheduleMoPubConsent();
    }

    private void grantMoPubConsent() {
        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
        if (personalInfoManager == null) {
            AdsLogger.logError(LogCategory.TERMS, "PersonalInformationManager is null. Cannot send consent to MoPub");
            return;
        }
        AdsLogger.logDebug(LogCategory.TERMS, "Current MoPub consent state " + personalInfoManager.getPersonalInfoConsentStatus());
        AdsLogger.logInfo(LogCategory.TERMS, "Sending consent to MoPub");
        // Granting is repeated without checking the current status first.
        personalInfoManager.grantConsent();
    }

    public void revokeMoPubConsent() {
        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
        if (personalInfoManager == null) {
            AdsLogger.logError(LogCategory.TERMS, "PersonalInformationManager is null. Cannot send revoke consent to MoPub");
            return;
        }
        AdsLogger.logDebug(LogCategory.TERMS, "Current MoPub consent state " + personalInfoManager.getPersonalInfoConsentStatus());
        AdsLogger.logInfo(LogCategory.TERMS, "Sending revoke consent to MoPub");
    }

    private void scheduleMoPubConsent() {
        // A delay of -1 means both retry delays have been used.
        long delay = getMoPubRetryDelay();
        if (delay == -1) return;
        AdsLogger.logDebug(LogCategory.TERMS, "Schedule send consent to MoPub in " + TimeUnit.MILLISECONDS.toSeconds(delay) + "s.");
        handler.sendEmptyMessageDelayed(MSG_REPEAT_MOPUB, delay);
        // Incremented only after a message is queued, so each delay in the table is used once.
        mopubRetryIndex++;
    }

    public void setEuRegion(int euRegion) {
        // Stores the region code from onSessionStarted: 1 when GDPR applies, 0 when it does not.
        settings.setEuRegion(euRegion);
    }

    private void scheduleConsentSend(boolean isLongTimeout) {
        AdsLogger.logDebug(LogCategory.TERMS, "Terms consent send scheduled in " + TimeUnit.MILLISECONDS.toSeconds(isLongTimeout ? LONG_RETRY_DELAY_MS : SHORT_RETRY_DELAY_MS) + "sec");
        // The message carries no data; handleMessage reads the GDPR decision and language when it
        // runs, not when it is scheduled.
        handler.sendEmptyMessageDelayed(MSG_SEND_CONSENT, isLongTimeout ? LONG_RETRY_DELAY_MS : SHORT_RETRY_DELAY_MS);
    }

    @Override
    public void onSuccess(ApiEndpoint endpoint, JSONObject json) {
        boolean isFinished = false;
        try {
            // Any other status, a missing status or a parse error leaves isFinished false, so
            // finally queues a retry after the long delay.
            if (json.has(KEY_STATUS) && json.getString(KEY_STATUS).equals(VALUE_SUCCESS)) {
                if (settings != null) {
                    AdsLogger.logDebug(LogCategory.TERMS, "Terms consent successfully sent to server");
                    // Once persisted, later checkAndSendConsent calls skip the server send and
                    // only check MoPub.
                    settings.setRespondSent(true);
                    isFinished = true;
                }

                // Only read on a successful status; its absence does not cause a retry.
                if (json.has(KEY_IAB_CONSENT_STRING)) {
                    String consentString = json.getString(KEY_IAB_CONSENT_STRING);
                    sendConsentToSmaato(consentString);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs after a JSONException as well, so a malformed reply is retried rather than
            // lost.
            if (!isFinished) {
                scheduleConsentSend(true);
            }
        }
    }

    @Override
    public void onFailure(ApiEndpoint endpoint) {
        AdsLogger.logError(LogCategory.TERMS, "Sending to server failed");
        // Network failures are retried after the long delay with no limit on the number of tries.
        scheduleConsentSend(true);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SEND_CONSENT: {
                // The send waits in 20 s steps until the API client exists.
                if (ApiClient.getInstance() == null) {
                    AdsLogger.logDebug(LogCategory.TERMS, "HttpClient is not initialized. Retry in " + TimeUnit.MILLISECONDS.toSeconds(LONG_RETRY_DELAY_MS) + "s.");
                    scheduleConsentSend(true);
                } else {
                    // Region code: 2 when GDPR applies, 1 otherwise
                    int region = settings.isGdprApplies() ? 2 : 1;
                    // Sends the region code and the device language code, such as "en", with this
                    // object as the listener for the result.
                    ApiClient.getInstance().sendTermsConsent(this, region, Locale.getDefault().getLanguage());
                }

                return true;
            }
            // One step of the MoPub repeat chain started by sendConsentToMoPub.
            case MSG_REPEAT_MOPUB: {
                AdsLogger.logDebug(LogCategory.TERMS, "Repeating send consent to MoPub");
                sendConsentToMoPub();

                return true;
            }
            // Re-reads MoPub's consent state and grants again if it asks for consent.
            case MSG_CHECK_MOPUB: {
                AdsLogger.logDebug(LogCategory.TERMS, "Check consent state of MoPub");
                checkMoPubConsent();
                return true;
            }
        }

        // Message codes not listed above are left to the Handler's own handling.
        return false;
    }

    /**
     * Session ends need no action; endSession handles the terms session timing separately.
     */
    @Override
    public void onSessionEnded(int sessionNumber) {

    }

    private long getMoPubRetryDelay() {
        // Returns -1 once every table entry has been used, and scheduleMoPubConsent treats that as
        // a stop.
        if (mopubRetryIndex >= MOPUB_RETRY_DELAYS_MS.length) return -1;
        return MOPUB_RETRY_DELAYS_MS[mopubRetryIndex];
    }

    public Single<Boolean> checkGdprCountry() {
        if (context == null) {
            return Single.just(true);
        }

        // The locale's country is what decides the outcome; the SIM country below appears only in
        // the log line.
        String countryCode = Locale.getDefault().getCountry().toUpperCase();
        String simCountry = DeviceUtils.getSimCountryIso(context).toUpperCase();

        // A missing or non-listed locale country falls through to the server check. A listed
        // country such as "FR" gives true without a request.
        if (TextUtils.isEmpty(countryCode) || !EU_COUNTRY_SET.contains(countryCode)) {
            if (DeviceUtils.isNetworkConnected(context)) {
                // The server decides only when the device is online; offline, the code falls
                // through to true.
                return requestGdprWithTimeout();
            }
        } else {
            AdsLogger.logInfo(LogCategory.TERMS, "Country detected " + simCountry + ":" + countryCode + " -> GDPRApplies true");
        }

        // Both the listed-country case and the offline case end here with GDPR applying.
        return Single.just(true);
    }

    public void checkGdprApplies(ResultCallback callback) {
        if (context == null) {
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }

        String countryCode = Locale.getDefault().getCountry().toUpperCase();
        String simCountry = DeviceUtils.getSimCountryIso(context).toUpperCase();

        // Reads the ad-tracking limit directly and, when it is set, reports false before any
        // locale or network test.
        if (DeviceUtils.fetchAdTrackingLimited(context)) {
            AdsLogger.logInfo(LogCategory.TERMS, "Limited Ad Tracking Enabled -> GDPRApplies " + false);
            if (callback != null) {
                callback.onResult(false);
            }
        } else if (TextUtils.isEmpty(countryCode) || !EU_COUNTRY_SET.contains(countryCode)) {
            if (DeviceUtils.isNetworkConnected(context)) {
                requestGdprApplies(callback);
            } else if (callback != null) {
                callback.onResult(true);
            }
        } else {
            AdsLogger.logInfo(LogCategory.TERMS, "Country detected " + simCountry + ":" + countryCode + " -> GDPRApplies true");
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    private String getGdprEndpoint() {
        String gdprEndpoint = "https://gdpr-one.example/api.php/gdpr";

        if (context == null) return gdprEndpoint;

        // Chooses the GDPR endpoint by the host app's package name. Unlisted packages keep the
        // default.
        switch (context.getPackageName()) {
            case "com.lorrafen.pixel.art.build":
                gdprEndpoint = "https://gdpr-three.example/api.php/gdpr";
                break;
            case "com.europosit.pixelcoloring":
                gdprEndpoint = "https://gdpr-two.example/api.php/gdpr";
                break;
            case "com.lorrafen.sudoku.android":
                gdprEndpoint = "https://gdpr-one.example/api.php/gdpr";
                break;
            case "com.agminstruments.drumpadmachine":
                gdprEndpoint = "https://gdpr-four.example/api.php/gdpr";
                break;
        }
        // The chosen URL is passed through ApiClient.pointAtBackend before being returned as a
        // string.
        return ApiClient.pointAtBackend(HttpUrl.get(gdprEndpoint)).toString();
    }

    private boolean requestGdprApplies() {
        HttpURLConnection connection = null;
        try {
            String endpoint = getGdprEndpoint();
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            // Asks the server to close the connection after the response.
            connection.setRequestProperty("User-Agent", "Android");
            connection.setRequestProperty("Connection", "close");
            // Connect and read are each limited to 3 s, so a slow server can block this call for
            // about 6 s before an IOException.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.connect();

            AdsLogger.logError(LogCategory.TERMS, "API response: " + connection.getResponseCode());

            // Only a 200 response with a gdpr-applies header other than 1 returns false. A header
            // of 0 gives false. A missing or non-numeric header reads as 1 and gives true, and so
            // does any other status code.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && connection.getHeaderFieldInt("gdpr-applies", 1) != 1) {
                return false;
            } else {
                return true;
            }
        } catch (IOException e) {
            AdsLogger.logError(LogCategory.TERMS, "Error on checking GDPR applies.\n" + e.getLocalizedMessage());
        } catch (Throwable ignored) {
            // Any other failure falls back to GDPR applying
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached after any exception, so failures count as GDPR applying.
        return true;
    }

    @SuppressLint("CheckResult")
    private void requestGdprApplies(ResultCallback callback) {
        // With a null callback the filter drops the result and nothing is called.
        requestGdprWithTimeout()
                .filter(success -> callback != null)
                .subscribe(
                        result -> callback.onResult(result),
                        error -> {
                            error.printStackTrace();
                            callback.onResult(true);
                        }
                );
    }

    /**
     * No Rx timeout is applied; the bound comes from the 3 s socket timeouts. startTime is taken
     * when the Single is built, so the logged time includes any wait before subscription.
     */
    private Single<Boolean> requestGdprWithTimeout() {
        // Taken on the calling thread when the Single is built, as the Javadoc notes.
        long startTime = SystemClock.elapsedRealtime();
        // getGdprEndpoint runs on the calling thread while the Single is built. requestGdprApplies
        // looks the endpoint up again inside the callable.
        return Single.just(getGdprEndpoint())
                .flatMap(endpoint -> {
                    return Single.fromCallable(() -> requestGdprApplies());
                })
                .flatMap(res -> {
                    AdsLogger.logDebug(LogCategory.TERMS, "Request GDPR Applies time: " + (SystemClock.elapsedRealtime() - startTime));
                    return Single.just(res);
                })
                .compose(RxTransformers.ioToMainSingle());
    }

    /**
     * Receives the result of checkGdprApplies; true means GDPR is treated as applying.
     */
    public interface ResultCallback {
        void onResult(boolean isGdprApplies);
    }
}
