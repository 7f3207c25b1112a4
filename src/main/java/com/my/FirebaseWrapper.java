/*
 * Sends analytics events to Firebase Analytics, from either a string map or a JSON object string,
 * by copying the values into a Bundle. Both overloads share one FirebaseAnalytics instance that is
 * created on first use from the current Unity activity, so that activity must exist before the
 * first call.
 */
package com.my;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.Map;

public class FirebaseWrapper {
    /**
     * Stays null until either overload first runs, then is reused by both.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static void SendEventToFirebase(String eventName, Map<String, String> extras) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(UnityPlayer.currentActivity);
        }

        // If getInstance gave back null, the event is skipped without any error.
        if (mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            // A null map still logs the event, with an empty Bundle.
            if (extras != null) {
                for (Map.Entry<String, String> entry : extras.entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
            }
            mFirebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    public static void SendEventToFirebase(String eventName, String props) {
        Log.e("My", "SendEventToFirebase: " + eventName + "; " + props);
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(UnityPlayer.currentActivity);
        }

        if (mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            // A null props string still logs the event, with no parameters.
            if (props != null) {
                Gson gson = new Gson();
                Map<String, Object> jsonMap;
                Type mapType = new TypeToken<Map<String, Object>>() {
                }.getType();
                // Gson reads JSON numbers into an Object-typed map as Double, so numbers take the
                // Double branch; for example {"level":3} ends up as putDouble("level", 3.0).
                jsonMap = gson.fromJson(props, mapType);
                if (jsonMap != null) {
                    for (Map.Entry<String, Object> entry : jsonMap.entrySet()) {
                        Object value = entry.getValue();
                        // Values that match no branch, such as nested objects, arrays or JSON
                        // null, are left out of the Bundle.
                        if (value instanceof String)
                            bundle.putString(entry.getKey(), (String) value);
                        else if (value instanceof Double)
                            bundle.putDouble(entry.getKey(), (Double) value);
                        else if (value instanceof Float)
                            bundle.putFloat(entry.getKey(), (Float) value);
                        else if (value instanceof Integer)
                            bundle.putInt(entry.getKey(), (Integer) value);
                        else if (value instanceof Long)
                            bundle.putLong(entry.getKey(), (Long) value);
                        else if (value instanceof Boolean)
                            bundle.putBoolean(entry.getKey(), (Boolean) value);
                    }
                }
            }
            mFirebaseAnalytics.logEvent(eventName, bundle);
        }
    }
}
