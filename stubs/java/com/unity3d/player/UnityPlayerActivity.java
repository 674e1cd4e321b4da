package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in of the Unity engine's activity: it asks for the command line that the engine starts
 * with, logs it, and makes itself the current activity. No engine runs.
 */
public class UnityPlayerActivity extends Activity {
    /** The launch intent's extra that carries the engine's command line. */
    public static final String COMMAND_LINE_EXTRA = "unity";

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra(COMMAND_LINE_EXTRA));
        Log.i("Unity", "engine command line: " + cmdLine);
        UnityPlayer.currentActivity = this;
    }
}
