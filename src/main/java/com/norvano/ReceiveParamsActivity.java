/*
 * An activity that forwards the data URI of the intent that launched it to the Unity object
 * MainManager, then closes itself.
 */
package com.norvano;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ReceiveParamsActivity extends Activity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	
		Intent intent = getIntent();
		String url = intent.getDataString();
		Log.e("My", "OnCreateReceiveParams: " + url);

		// url is null when the intent has no data, and it is passed on unchanged to OnOpenWithUrl.
		UnityPlayer.UnitySendMessage("MainManager", "OnOpenWithUrl", url);
		
		finish();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
        String url = intent.getDataString();
		Log.e("My", "OnResumeReceiveParams: " + url);

		
		// Nothing is sent to Unity here; only onCreate forwards the URL.
		finish();
	}
	
	public void listAllActivities() throws PackageManager.NameNotFoundException{
	}
	
	public void listCurrentActivities(){
	}
	
}
