/*
 * Shares an image with one fixed target app from Unity, and reports whether that app is installed,
 * using the current Unity activity for both. ShareImage first clears the VM policy through Init,
 * then sends an ACTION_SEND intent limited to that package.
 */
package com.dornerex;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.StrictMode;

import com.unity3d.player.UnityPlayer;

public class dornerex {

    // Resets the VM policy so that file URIs can be passed to other apps
    public static void Init()
    {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // A builder with no detect or penalty options builds an empty policy, which replaces any
        // VM policy set earlier.
        StrictMode.setVmPolicy(builder.build());
    }
	public static void ShareImage(String imageUri) {
        Init();
        Intent share = new Intent(Intent.ACTION_SEND);

		share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setPackage("com.instagram.android");
        // Because setPackage limits resolution to one package, startActivity throws
        // ActivityNotFoundException when that app is absent; CanSharePhoto can be checked first.
        UnityPlayer.currentActivity.startActivity(share);

    }
    public static boolean CanSharePhoto() {
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        boolean isInstagramInstalled = false;

            try {
                // The returned info is discarded; only whether NameNotFoundException is thrown
                // decides the result.
                packageManager.getApplicationInfo("com.instagram.android", 0);
                isInstagramInstalled =  true;
            } catch (PackageManager.NameNotFoundException e) {
                isInstagramInstalled =  false;
            }

        return isInstagramInstalled;
    }

}
