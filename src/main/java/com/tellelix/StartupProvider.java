/*
 * Runs when the platform creates the provider, which happens before Application.onCreate. It
 * starts the early ANR watcher, reads the app's native libraries on a background thread, calls an
 * optional prestart hook by reflection, and registers an activity-lifecycle tracker. The tracker
 * reports the first activity creation once. On each later return to the foreground, it reports
 * whether an activity was created while none was started. The provider serves no data, and its
 * query, insert, update, delete and getType methods all return null or 0.
 */
package com.tellelix;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * ContentProvider that runs Java before Application.onCreate().
 * The early ANR watchdog is started here.
 */
public class StartupProvider extends ContentProvider {
    private static final String TAG = "MIDSDK";

    @Override
    public boolean onCreate() {
        Context ctx = getContext();
        // Returning false tells the platform the provider failed to start, and none of the setup
        // below runs.
        if (ctx == null) return false;
        Log.d(TAG, "MID SDK - Setting Activity Lifecycle Listener");

        ANRWatchCat.startEarlyWatcher(ctx.getApplicationContext());
        warmNativeLibs(ctx.getApplicationContext());

        // The class is looked up by name without being initialized, so the hook is optional. A
        // missing class or method is logged at info level, and any failure inside the hook is
        // logged without stopping startup.
        try {
            Class.forName("com.tellelix.vkquality.VkQualityPrestart", false, StartupProvider.class.getClassLoader())
                .getMethod("prestartFromProvider", Context.class)
                .invoke(null, ctx.getApplicationContext());
        } catch (ClassNotFoundException | NoSuchMethodException nsme) {
            Log.i(TAG, "MID SDK - VkQuality prestart unavailable: " + nsme);
        } catch (Throwable t) {
            Log.i(TAG, "MID SDK - VkQuality prestart failed: " + t);
        }

        ((Application) ctx.getApplicationContext())
            .registerActivityLifecycleCallbacks(new ActivityReadyCallback());
        return true;
    }

    /**
     * Fired once on the earliest usable Activity creation.
     */
    protected void onActivityAvailable(Activity activity) {
        // Called by ActivityReadyCallback only for the first activity created in the process.
        ANRWatchCat.noteActivityCreated();
    }

    /**
     * Reads each listed library that exists end to end into a throwaway 1 MiB buffer on a separate
     * thread, which brings the file pages into the OS page cache. Missing files are skipped, and
     * any error ends the pass quietly.
     */
    private static void warmNativeLibs(final Context ctx) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    String libDir = ctx.getApplicationInfo().nativeLibraryDir;
                    if (libDir == null) return;

                    java.io.File dir = new java.io.File(libDir);
                    String[] targets = {"libil2cpp.so", "libunity.so", "libmain.so"};
                    byte[] buf = new byte[1024 * 1024];
                    long totalBytes = 0;
                    long t0 = System.currentTimeMillis();

                    for (String name : targets) {
                        java.io.File f = new java.io.File(dir, name);
                        if (!f.exists()) continue;
                        java.io.FileInputStream fis = null;
                        try {
                            fis = new java.io.FileInputStream(f);
                            int n;
                            while ((n = fis.read(buf)) > 0) {
                                totalBytes += n;
                            }
                        } finally {
                            if (fis != null) {
                                try { fis.close(); } catch (Exception ignored) {}
                            }
                        }
                    }

                    Log.d(TAG, "MID SDK - warmed native libs: "
                        + totalBytes + " bytes in " + (System.currentTimeMillis() - t0) + "ms");
                } catch (Throwable ignored) {}
            }
        });
        t.setName("NativeLibWarm");
        // A daemon thread never keeps the process from exiting.
        t.setDaemon(true);
        t.start();
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

    /**
     * Counts started activities to tell the first launch apart from later returns to the
     * foreground. Lifecycle callbacks arrive on the main thread, so the plain fields are used
     * without locks.
     */
    private class ActivityReadyCallback implements Application.ActivityLifecycleCallbacks {

        private boolean firstActivitySeen = false;
        private boolean foregroundOnce = false;
        private boolean createdWhileBackground = false;
        /**
         * Activities between onStart and onStop; 0 means the app has no started activity.
         */
        private int startedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (!firstActivitySeen) {
                firstActivitySeen = true;
                onActivityAvailable(activity);
            } else if (startedCount == 0) {
                createdWhileBackground = true;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Only the change from 0 to 1 started activities counts as entering the foreground,
            // but the count still goes up on every start.
            if (startedCount++ != 0) {
                return;
            }
            // The first foreground entry is the initial launch and is not reported; it also clears
            // any flag set before it.
            if (!foregroundOnce) {
                foregroundOnce = true;
                createdWhileBackground = false;
                return;
            }
            // For example, the user leaves (count goes from 1 to 0), an activity is created, then
            // started: this reports true. A plain return to an existing activity reports false.
            ANRWatchCat.noteForegroundLaunch(createdWhileBackground);
            createdWhileBackground = false;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Guarded so an unmatched stop cannot push the count below zero.
            if (startedCount > 0) startedCount--;
        }

        @Override public void onActivityDestroyed(Activity activity) {
        }
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    }
}
