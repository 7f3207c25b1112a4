/*
 * Static helpers that read the display density and the system auto-rotate setting through the
 * current Unity activity.
 */
package com.prinedex;

import android.app.Activity;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.unity3d.player.UnityPlayer;

public class ScreenTools {

	public static float getScreenDensity()
	{
		Activity activity = UnityPlayer.currentActivity;
		DisplayMetrics metrics = new DisplayMetrics();
		
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
	    // density is the logical scale factor, for example 1.0 at 160 dpi and 2.0 at 320 dpi.
	    return metrics.density;
	}
	
	public static boolean getEnableAutoRotation()
	{
		try {
			// The setting is stored as an int that is nonzero when rotation follows the
			// accelerometer; a missing setting reads as false.
			return Settings.System.getInt( UnityPlayer.currentActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) != 0;
		} catch (Settings.SettingNotFoundException e) {
			return false;
		}
	}
}
