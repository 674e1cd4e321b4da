package com.clevertap.unity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in of CleverTap's Unity plug-in, which no registry here serves: it logs each call that
 * the launcher activity makes.
 */
public class CleverTapUnityAPI {
    public static void onLauncherActivityCreate(Activity activity) {
        Log.i("CleverTap", "onLauncherActivityCreate " + activity.getClass().getName());
    }

    public static void onLauncherActivityNewIntent(Activity activity, Intent intent) {
        Log.i("CleverTap", "onLauncherActivityNewIntent " + activity.getClass().getName() + " " + intent);
    }
}
