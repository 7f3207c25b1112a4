/*
 * Plays short vibrations on the current Unity activity's vibrator: 25 ms for PlayVibroRight and 50
 * ms for PlayVibroWrong. API 26 and later use VibrationEffect; older versions use the plain
 * vibrate(long) call.
 */
package com.my;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class VibroController {
    public static boolean IsVibroAvailable() {
        Vibrator vibro = (Vibrator) UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
        return vibro.hasVibrator();
    }

    public static void PlayVibroRight() {
        Vibrator vibro = (Vibrator) UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // The hasVibrator result is only logged; vibrate is called either way.
        boolean hasVibro = vibro.hasVibrator();
        Log.d("Unity", "hasVibrator " + (hasVibro == true ? "true" : "false"));
        Log.d("Unity", " " + android.os.Build.VERSION.SDK_INT);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("Unity", "vibro1");
            // createOneShot takes a duration in ms and an amplitude from 1 to 255, so 10 gives a
            // weak pulse. The pre-O branch below cannot set strength and uses the default.
            vibro.vibrate(VibrationEffect.createOneShot(25, 10));
        } else {
            Log.d("Unity", "vibro2");
            vibro.vibrate(25);
        }
    }
    public static void PlayVibroWrong() {
        Vibrator vibro = (Vibrator) UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
        boolean hasVibro = vibro.hasVibrator();
        Log.d("Unity", "hasVibrator " + (hasVibro == true ? "true" : "false"));
        Log.d("Unity", " " + android.os.Build.VERSION.SDK_INT);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("Unity", "vibro1");
            vibro.vibrate(VibrationEffect.createOneShot(50, 10));
        } else {
            Log.d("Unity", "vibro2");
            // The duration is the only difference from PlayVibroRight, twice its 25 ms.
            vibro.vibrate(50);
        }
    }
}
