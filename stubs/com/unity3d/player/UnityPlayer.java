/*
 * Stand-in for the Unity engine's player view (the engine is not part of this build). It keeps the
 * activity that created it, writes each message the plug-ins send to the game to the log under tag
 * "Unity", and starts UnityFoldingFeaturesWrapper once per process, as the engine does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;
    private static boolean foldingFeaturesStarted;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        synchronized (UnityPlayer.class) {
            if (!foldingFeaturesStarted) {
                foldingFeaturesStarted = true;
                UnityFoldingFeaturesWrapper.init(this);
            }
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
