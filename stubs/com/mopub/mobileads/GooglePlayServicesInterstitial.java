// Stand-in for the MoPub SDK class GooglePlayServicesInterstitial: a plain stand-in that lets the app's
// code run; no ads are fetched. Only its mediation settings (the AdMob extras) are used.
package com.mopub.mobileads;

import android.os.Bundle;

import com.mopub.common.MediationSettings;

public class GooglePlayServicesInterstitial {
    public static class GooglePlayServicesMediationSettings implements MediationSettings {
        private final Bundle extras;

        public GooglePlayServicesMediationSettings(Bundle extras) {
            this.extras = extras;
        }
    }
}
