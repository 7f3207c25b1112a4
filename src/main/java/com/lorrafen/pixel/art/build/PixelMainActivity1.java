/*
 * Hosts the Unity player and forwards each lifecycle event to EBAds after the superclass handles
 * it. Before calling super, onResume clears all notifications and sends any deep link from the
 * intent to Unity once. Permission results for request code 0 are reported to Unity as granted or
 * not.
 */
package com.lorrafen.pixel.art.build;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.lorrafen.ads.ClientActivity;
import com.lorrafen.ads.EBAds;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class PixelMainActivity1 extends UnityPlayerActivity implements ClientActivity, ActivityCompat.OnRequestPermissionsResultCallback
{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EBAds.onCreate(this);
        Log.e("My", "PixelMainActivity.onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EBAds.onDestroy(this);
        Log.e("My", "PixelMainActivity.onDestroy");
    }

    @Override
    protected void onStart() {
        super.onStart();

        EBAds.onStart(this);
        Log.e("My", "PixelMainActivity.onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();

        EBAds.onStop(this);
        Log.e("My", "PixelMainActivity.onStop");
    }

    @Override
    protected void onResume() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has shown, each time the activity resumes.
        notificationManager.cancelAll();

        DeepLinkSendResult();
        Log.d("My", "showTermsDialog: ");
        super.onResume();

        EBAds.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        EBAds.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Log.d("", "onRequestPermissionsResult");
        // Only request code 0 is handled; results for any other code are dropped.
        switch (requestCode) {
            case 0:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // UnitySendMessage calls the named method on the named Unity game object with
                    // a string argument, here empty.
                    UnityPlayer.UnitySendMessage("UniAndroidPermission", "OnPermit", "");
                } else {
                    UnityPlayer.UnitySendMessage("UniAndroidPermission", "NotPermit", "");
                }
                break;

        }
    }

    public void DeepLinkSendResult() {
        Intent intent = getIntent();
        Uri data = intent.getData();
        Log.d("My", " Pixel onCreate = " + data);
        if (data != null) {
            UnityPlayer.UnitySendMessage("MainManager", "OnOpenWithUrl", data.toString());
            // Clearing the data makes later resumes with the same intent skip the send, so Unity
            // gets each link once.
            intent.setData(null);
        }
    }
}
