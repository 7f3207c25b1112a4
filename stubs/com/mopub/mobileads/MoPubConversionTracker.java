// Stand-in for the MoPub SDK class MoPubConversionTracker: a plain stand-in that lets the app's
// code run; no ads are fetched and nothing is sent: the app open is only logged.
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

public class MoPubConversionTracker {
    private final Context context;

    public MoPubConversionTracker(Context context) {
        this.context = context;
    }

    public void reportAppOpen() {
        Log.i("MoPubConversionTracker", "App open of " + context.getPackageName());
    }
}
