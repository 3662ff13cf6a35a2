/*
 * Stand-in for the Unity engine's host activity (the engine is not part of this build). It does what
 * the project relies on: onCreate passes the intent's "unity" extra through
 * updateUnityCommandLineArguments, stores the result back in that extra (where a run reads Unity's
 * command line), then creates the UnityPlayer and shows it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
