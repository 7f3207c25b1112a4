/*
 * Checks and requests WRITE_EXTERNAL_STORAGE for the current Unity activity. A request's result
 * reaches the activity's permission callback later; RequestWritePermission itself returns nothing.
 */
package com.my;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class PermissionsController {
    public static boolean CheckWritePermission() {
        return (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public static void RequestWritePermission() {
        ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1
        );
    }
}
