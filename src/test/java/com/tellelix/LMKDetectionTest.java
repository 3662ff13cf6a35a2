/*
 * Tests LMKDetection, a static collector of memory-pressure callbacks, thermal status, memory,
 * disk, battery, process importance, boot id and past process exits. Its cached services,
 * registration flag and counters are static fields, so every test resets them by reflection and
 * clears the current Unity activity before it starts. Values come from Robolectric shadows that
 * are set up after launching the app. Reads depend on the current activity: without one they
 * return zero, -1 or an empty string.
 */
package com.tellelix;

import static com.tellelix.ANRWatchCatTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.system.OsConstants;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LMKDetectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

    @Before
    public void reset() throws Exception {
        // The caches and counters are static; the app context is new in every test.
        for (String f : new String[] {"sAppContext", "sActivityManager", "sPackageName", "sPowerManager", "sBatteryManager"}) {
            set(LMKDetection.class, f, null);
        }
        set(LMKDetection.class, "sRegistered", false);
        set(LMKDetection.class, "sPageSize", 0L);
        set(LMKDetection.class, "sThermalStatus", Integer.MIN_VALUE);
        set(LMKDetection.class, "sTrimLevel", 0);
        set(LMKDetection.class, "sMemoryWarningCount", 0);
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void memoryCallbacksRaiseWarningsAndThermalStatusIsTracked() throws Exception {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT);
        Activity activity = LaunchTest.launch(app);
        LMKDetection.registerCallbacks();

        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertEquals(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, LMKDetection.getTrimLevel());
        // RUNNING_MODERATE sets the trim level but does not count as a warning; BACKGROUND does.
        assertEquals(0, LMKDetection.getMemoryWarningCount());
        // Leaving the screen is no memory pressure.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(0, LMKDetection.getMemoryWarningCount());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertEquals(1, LMKDetection.getMemoryWarningCount());
        // The warning time is elapsedRealtime in seconds. The exact match holds because the
        // Robolectric clock does not move between the callback and the check.
        assertEquals(SystemClock.elapsedRealtime() / 1000.0, LMKDetection.getLastMemoryWarning(), 0);
        // Low memory is recorded as trim level COMPLETE and counts as one more warning.
        activity.onLowMemory();
        assertEquals(ComponentCallbacks2.TRIM_MEMORY_COMPLETE, LMKDetection.getTrimLevel());
        assertEquals(2, LMKDetection.getMemoryWarningCount());

        assertEquals(PowerManager.THERMAL_STATUS_LIGHT, LMKDetection.getThermalStatus());
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, LMKDetection.getThermalStatus());
    }

    @Test
    public void readsMemoryDiskBatteryImportanceAndBootId() throws Exception {
        LaunchTest.launch(app);
        // Robolectric answers sysconf(_SC_PAGESIZE) with -1 unless the host is given a page size.
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096L);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 512L << 20;
        info.threshold = 128L << 20;
        info.totalMem = 4096L << 20;
        shadowOf(am).setMemoryInfo(info);
        // With 2560 available blocks of the shadow's 4096-byte block size, 2560 * 4096 bytes = 10
        // MiB, which getAvailableDiskMB reports as 10.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 5000, 2560);
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo();
        proc.pid = Process.myPid();
        // The process entry uses this process's pid, so its importance is the one reported.
        proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(List.of(proc));

        assertEquals(512L << 20, LMKDetection.getAvailableMemoryBytes());
        assertEquals(4096, LMKDetection.getTotalMemoryMB());
        // Slots 3, 4 and 5 of the snapshot carry availMem, threshold and totalMem unchanged, in
        // bytes.
        long[] snapshot = LMKDetection.fillMemorySnapshot();
        assertEquals(512L << 20, snapshot[3]);
        assertEquals(128L << 20, snapshot[4]);
        assertEquals(4096L << 20, snapshot[5]);
        assertTrue(snapshot[0] > 0 && snapshot[6] > 0 && LMKDetection.getPhysicalMemoryBytes() > 0);
        assertEquals(10, LMKDetection.getAvailableDiskMB());
        assertEquals(57, LMKDetection.getBatteryLevel());
        assertEquals(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED, LMKDetection.getProcessImportance());

        // The boot id is the boot time in milliseconds, rounded down to a multiple of 10 seconds.
        // It therefore never exceeds the boot time computed here, and it lies within 20 seconds of
        // it, leaving room for the clock ticking between the two reads.
        long boot = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        long id = Long.parseLong(LMKDetection.getBootId());
        assertEquals(0, id % 10000);
        assertTrue(id <= boot && boot - id < 20000);

        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 150);
        // A capacity above 100 is rejected and reported as -1.
        assertEquals(-1, LMKDetection.getBatteryLevel());
    }

    /**
     * The status given here comes back in the report's "subreason" field.
     */
    private void addExit(String process, long timestamp, int reason, String description) {
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(process)
                .setTimestamp(timestamp).setReason(reason).setStatus(9).setImportance(100)
                .setRss(2048).setPss(1024).setDescription(description).build());
    }

    /**
     * The since-time is inclusive, so 1000 is listed and 500 is not. Records from other processes
     * such as ":remote" are left out. A null description becomes "", and quotes and backslashes
     * survive the JSON encoding. When nothing qualifies the result is an empty string, not "[]".
     */
    @Test
    public void exitReasonsSinceTimeAreListedOldestFirst() throws Exception {
        LaunchTest.launch(app);
        String pkg = app.getPackageName();
        addExit(pkg, 500, ApplicationExitInfo.REASON_CRASH, "too old");
        addExit(pkg, 1000, ApplicationExitInfo.REASON_CRASH, null);
        addExit(pkg + ":remote", 2000, ApplicationExitInfo.REASON_CRASH, "other process");
        addExit(pkg, 3000, ApplicationExitInfo.REASON_ANR, "say \"x\" \\ y");

        JSONArray exits = new JSONArray(LMKDetection.pollExitReasons(1000, 10));
        assertEquals(2, exits.length());
        assertEquals(1000, exits.getJSONObject(0).getLong("timestamp"));
        assertEquals("", exits.getJSONObject(0).getString("description"));
        assertEquals(ApplicationExitInfo.REASON_ANR, exits.getJSONObject(1).getInt("reason"));
        assertEquals(9, exits.getJSONObject(1).getInt("subreason"));
        assertEquals(2048, exits.getJSONObject(1).getLong("rss"));
        assertEquals("say \"x\" \\ y", exits.getJSONObject(1).getString("description"));
        assertEquals("", LMKDetection.pollExitReasons(3001, 10));
    }

    /**
     * registerCallbacks with no activity fails, yet it still uses up registration. After launch a
     * second call registers nothing, so low memory raises no warning.
     */
    @Test
    public void withoutActivityReadsFailAndRegistrationIsSpent() throws Exception {
        LMKDetection.registerCallbacks();
        assertEquals(0, LMKDetection.getAvailableMemoryBytes());
        assertEquals(0, LMKDetection.getTotalMemoryMB());
        assertEquals(-1, LMKDetection.getBatteryLevel());
        assertEquals("", LMKDetection.pollExitReasons(0, 10));

        Activity activity = LaunchTest.launch(app);
        LMKDetection.registerCallbacks();
        activity.onLowMemory();
        assertEquals(0, LMKDetection.getMemoryWarningCount());
    }
}
