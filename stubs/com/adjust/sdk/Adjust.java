// Stand-in for the Adjust attribution SDK: keeps its config, gives the device an id once started
// (kept in the app's SharedPreferences) and logs the session and events it would send.
package com.adjust.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;
    private static volatile String adid;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        SharedPreferences prefs = adjustConfig.context.getSharedPreferences("adjust", Context.MODE_PRIVATE);
        String id = prefs.getString("adid", null);
        if (id == null) {
            // The id is made locally and is ready as soon as onCreate returns. Adjust's getAdid
            // gives null until its server has sent the adid.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("adid", id).apply();
        }
        adid = id;
        Log.i(TAG, "start: app " + adjustConfig.appToken + " (" + adjustConfig.environment + "), adid " + id);
    }

    public static void onResume() {
        Log.i(TAG, "session resumed: app " + (config != null ? config.appToken : null));
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "event " + event.eventToken + " " + event.callbackParameters);
    }

    public static String getAdid() {
        return adid;
    }
}
