/*
 * Gives the game device and install details: advertising id, install date, locale, instance id and
 * Android id, each read through the current Unity activity. The advertising id is fetched once on
 * a background AsyncTask, so GetAdid returns null until the task stores it. It stays null when
 * tracking is limited or the lookup throws.
 */
package com.my;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemTool {
    /**
     * Volatile because the background task writes it while another thread reads it in GetAdid.
     */
    private volatile String GAID = null;
    /**
     * Makes sure the task starts at most once per instance. It is never reset, so an id lookup
     * that came back empty is not tried again.
     */
    private boolean requested = false;

    public String GetAdid() {
        if(!requested) {
            requested = true;
            new GetGAIDTask().execute();
        }
        return GAID;
    }

    public String GetInstallDate() {
        try {
            long firstInstalled =
                    UnityPlayer.currentActivity.getPackageManager().
                            getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).firstInstallTime;

            Date installDate = new Date(firstInstalled);
            // Formats in the device's default time zone with US digits, giving a yyyy-MM-dd
            // string. The empty string returned below means the package lookup threw.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            return format.format(installDate);

        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }


    public String GetLocale() {
        return Locale.getDefault().toString();
    }

    public String GetInstanceId() {
        return InstanceID.getInstance(UnityPlayer.currentActivity).getId();
    }

    public String GetAndroidId() {
        return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private class GetGAIDTask extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... params) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
                // The returned string is never used, since onPostExecute ignores it; the only
                // result is the GAID field.
                if (adInfo == null || adInfo.isLimitAdTrackingEnabled())
                    return ("did not found GAID... sorry");
                else
                    GAID = adInfo.getId();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            return ("");
        }

        protected void onPostExecute(String result) {
        }
    }
}
