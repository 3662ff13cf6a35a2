/*
 * Wraps an optional FoldingFeaturesWrapper, loaded by reflection, as a single shared instance that
 * other threads can wait for. init builds the instance under the class lock and wakes any caller
 * blocked in getInstance, which keeps waiting until the instance exists. If any reflection step
 * fails, the delegate stays null. Every public method then does nothing or returns an empty JSON
 * array instead of delegating.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

import fp.ErrorLog;
import vk.Logcat;

/**
 *  Contains layout information about physical fold features on a device.
 *  This class handles the interaction with the dynamically loaded
 *  code available inside the app.
 *  It is expected that class FoldingFeaturesWrapper exists
 *  which implements IFoldingFeaturesWrapper.
 *
 *  @consumes IFoldingFeaturesWrapper
 */
class UnityFoldingFeaturesWrapper
{
    private static UnityFoldingFeaturesWrapper s_UnityFoldingFeaturesWrapper = null;

    private UnityFoldingFeaturesWrapper(UnityPlayer unityPlayer)
    {
        // This is only reached through init, which already rejects a second call under the same
        // class lock.
        if (s_UnityFoldingFeaturesWrapper != null) {
            ErrorLog.error("UnityFoldingFeaturesWrapper should be created only once. Use getInstance() instead.");
            throw null;
        }
        try
        {
            // Loading by name lets this run when the class is absent. The cast requires the loaded
            // class to implement IFoldingFeaturesWrapper.
            m_FoldingFeaturesWrapper = (IFoldingFeaturesWrapper) getClass().getClassLoader()
                    .loadClass("com.unity3d.player.FoldingFeaturesWrapper").getConstructor(UnityPlayer.class)
                    .newInstance(unityPlayer);
        }
        // Catch reflection exceptions.
        catch (ClassNotFoundException         |
               NoSuchMethodException          |
               InstantiationException         |
               IllegalAccessException         |
               IllegalArgumentException       |
               InvocationTargetException      |
               ExceptionInInitializerError    |
               SecurityException excep) { }
    }

    public static synchronized UnityFoldingFeaturesWrapper getInstance()
    {
        // A loop, not a single wait, because wait can return on timeout or spuriously. wait
        // releases the class lock so init can enter. The caller blocks with no upper bound until
        // init has run.
        while (s_UnityFoldingFeaturesWrapper == null) {
            try {
                UnityFoldingFeaturesWrapper.class.wait(3000);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop keeps waiting.
                Logcat.log(Log.ERROR, e.getMessage());
            }
        }
        return s_UnityFoldingFeaturesWrapper;
    }

    public static synchronized UnityFoldingFeaturesWrapper init(UnityPlayer unityPlayer) {
        if (s_UnityFoldingFeaturesWrapper != null) {
            throw new RuntimeException("UnityFoldingFeaturesWrapper.init() should be called only once. Use getInstance() instead.");
        }
        s_UnityFoldingFeaturesWrapper = new UnityFoldingFeaturesWrapper(unityPlayer);
        // Wakes every thread parked in getInstance. Both methods synchronize on the class object,
        // so this thread holds the monitor that notifyAll needs.
        UnityFoldingFeaturesWrapper.class.notifyAll();
        return s_UnityFoldingFeaturesWrapper;
    }

    // Public String with JSON value of array of FoldingFeatures.
    // If WindowManager jar dependency is not present, returns
    // a JSON string which represents a default empty array.
    public String currentFoldingFeaturesJson() {
        if (windowManagerApiMissing())
            return "{\"m_FoldingFeatures\":[]}";
        return m_FoldingFeaturesWrapper.currentFoldingFeaturesJson();
    }

    public void onStart(Activity activity) {
        if (!windowManagerApiMissing())
            m_FoldingFeaturesWrapper.onStart(activity);
    }

    public void onStop() {
        if (!windowManagerApiMissing())
            m_FoldingFeaturesWrapper.onStop();
    }

    public void registerFoldingFeaturesUpdatedListener(IFoldingFeaturesUpdatedCallback callback) {
        if (!windowManagerApiMissing())
            m_FoldingFeaturesWrapper.registerFoldingFeaturesUpdatedListener(callback);
    }

    /*
        * Checks whether WindowManager jar dependency exists.
        * This allows for the creation of UnityFoldingFeatures
        * API as a null object if the dependency is missing.
        */
    public boolean windowManagerApiMissing() {
        return m_FoldingFeaturesWrapper == null;
    }

    /**
     * This is null whenever the reflective load failed. In the code shown it is assigned only in
     * the constructor.
     */
    private IFoldingFeaturesWrapper m_FoldingFeaturesWrapper = null;
}
