// Stand-in for the MoPub SDK class MoPub: a plain stand-in that lets the app's code run; no ads
// are fetched. initializeSdk finishes on the main looper and then offers a PersonalInfoManager.
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static final String TAG = "MoPub";

    private static volatile boolean sdkInitialized;
    private static volatile PersonalInfoManager personalInfoManager;

    public static void initializeSdk(Context context, final SdkConfiguration configuration,
                                     final SdkInitializationListener listener) {
        // Nothing is set up here, and the listener just runs on a later main-looper turn; MoPub's
        // initializeSdk first initializes the mediated networks it is given before it calls back.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (personalInfoManager == null) {
                    personalInfoManager = new PersonalInfoManager();
                }
                sdkInitialized = true;
                Log.i(TAG, "SDK initialized for ad unit " + configuration.adUnitId
                        + ", networks " + configuration.networksToInit);
                if (listener != null) {
                    listener.onInitializationFinished();
                }
            }
        });
    }

    public static boolean isSdkInitialized() {
        return sdkInitialized;
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }

    public static void onCreate(Activity activity) {
        Log.d(TAG, "onCreate " + activity);
    }

    public static void onStart(Activity activity) {
        Log.d(TAG, "onStart " + activity);
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume " + activity);
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause " + activity);
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop " + activity);
    }

    public static void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy " + activity);
    }
}
