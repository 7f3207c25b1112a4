// Stand-in for the Unity engine's player: the Activity the engine runs in and the message channel
// into the engine's scripts. Each message is logged under the tag "Unity" so a run shows what
// reached the engine.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String value) {
        Log.i("Unity", object + "." + method + "(" + value + ")");
    }
}
