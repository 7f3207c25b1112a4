// Stand-in for the Fyber (Inneractive) ad SDK's manager: the GDPR consent handed to it is logged.
package com.fyber.inneractive.sdk.external;

import android.util.Log;

public class InneractiveAdManager {
    public static void setGdprConsent(boolean wasConsentGiven) {
        Log.i("Inneractive", "GDPR consent " + wasConsentGiven);
    }
}
