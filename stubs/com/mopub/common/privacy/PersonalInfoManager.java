// Stand-in for the MoPub SDK class PersonalInfoManager: a plain stand-in that lets the app's code
// run; no ads are fetched. Holds the consent status; a change is told to the subscribed listeners
// on the main looper.
package com.mopub.common.privacy;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PersonalInfoManager {
    private final List<ConsentStatusChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    /**
     * True exactly while the status is UNKNOWN; MoPub's version also requires that GDPR applies to
     * the user, which this stub never checks.
     */
    public boolean shouldShowConsentDialog() {
        return consentStatus == ConsentStatus.UNKNOWN;
    }

    public void subscribeConsentStatusChangeListener(ConsentStatusChangeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public ConsentStatus getPersonalInfoConsentStatus() {
        return consentStatus;
    }

    public void grantConsent() {
        final ConsentStatus oldStatus = consentStatus;
        final ConsentStatus newStatus = ConsentStatus.EXPLICIT_YES;
        consentStatus = newStatus;
        if (oldStatus == newStatus) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ConsentStatusChangeListener listener : listeners) {
                    listener.onConsentStateChange(oldStatus, newStatus, true);
                }
            }
        });
    }
}
