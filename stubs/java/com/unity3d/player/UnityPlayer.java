// Stand-in for the Unity engine's UnityPlayer (the engine is not part of this project): it keeps the
// current activity and logs each message that would go to a Unity GameObject.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
