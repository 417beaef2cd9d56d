// Stand-in for the Unity engine's UnityPlayer: only the members this plug-in calls. The engine is
// not rebuilt; a message for the game is written as one log line (tag "Unity") instead.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
