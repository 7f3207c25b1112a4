// Stand-in for the Flurry analytics agent: starts with the app's API key and logs each event it
// would send under the tag "Flurry".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "Flurry";

    public static void logEvent(String eventId, Map<String, String> parameters) {
        // Returns nothing here, whereas Flurry's logEvent returns a FlurryEventRecordStatus.
        Log.i(TAG, "event " + eventId + " " + parameters);
    }

    public static class Builder {
        /** Flurry's own debug output; the stand-in logs every event whatever this says. */
        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.i(TAG, "session started for " + context.getPackageName() + " with key " + apiKey);
        }
    }
}
