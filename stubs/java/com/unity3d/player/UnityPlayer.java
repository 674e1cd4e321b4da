package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in of the Unity engine's player class: it holds the current activity and logs each
 * message that the engine would hand to a Unity object.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
