package com.velsavio.framework;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Access to the game's host: the activity the game runs in.
 */
public class Velsavio
{
    public static Activity getActivity()
    {
        return UnityPlayer.currentActivity;
    }
}
