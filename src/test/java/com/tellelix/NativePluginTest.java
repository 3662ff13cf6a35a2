/*
 * Tests NativePlugin's device and UI helpers against a freshly launched app: info flags,
 * clipboard, locale codes, memory stats, uptime, shell commands, system properties, the settings
 * intent and the loading spinner. Each test builds a plugin over the current Unity activity after
 * launch. offMain is used to check calls from a worker thread while the main looper keeps running,
 * and the nested shadow classes supply the per-process PSS that Robolectric does not provide.
 */
package com.tellelix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDebug;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {
    private Activity activity;
    private NativePlugin plugin;

    @Before
    public void start() throws Exception {
        LaunchTest.launch(RuntimeEnvironment.getApplication());
        activity = UnityPlayer.currentActivity;
        plugin = new NativePlugin(activity);
    }

    /** Runs the call on another thread, running the main looper's tasks meanwhile, and returns its result. */
    public static <T> T offMain(java.util.concurrent.Callable<T> call) throws Exception {
        Object[] out = new Object[1];
        Exception[] err = new Exception[1];
        Thread t = new Thread(() -> {
            try { out[0] = call.call(); } catch (Exception e) { err[0] = e; }
        });
        t.start();
        while (t.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            t.join(10);
        }
        if (err[0] != null) throw err[0];
        @SuppressWarnings("unchecked") T result = (T) out[0];
        return result;
    }

    @Test
    public void infoStateFlagsDebuggableAndEmulator() {
        // A debuggable app adds 4, and an emulator build fingerprint, model and hardware add 2
        // more, giving 6.
        assertEquals(0, NativePlugin.getInfoState());
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(4, NativePlugin.getInfoState());
        ShadowBuild.setFingerprint("google/sdk_gphone64_x86_64/emu64xa:15/AE3A.240806.005/12228598:userdebug/dev-keys");
        ShadowBuild.setModel("sdk_gphone64_x86_64");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setProduct("sdk_gphone64_x86_64");
        ShadowBuild.setHardware("ranchu");
        assertEquals(6, NativePlugin.getInfoState());
    }

    @Test
    public void clipboardRoundTripsOnMainAndOffMain() throws Exception {
        // An empty clipboard returns a zero-length array, not null. The sample text mixes
        // multi-byte UTF-8 characters to check the bytes round-trip exactly.
        assertEquals(0, plugin.getClipboard().length);
        byte[] text = "Grüße ✓ 狙撃".getBytes(UTF_8);
        assertTrue(plugin.setClipboard(text));
        assertArrayEquals(text, plugin.getClipboard());

        byte[] other = "second".getBytes(UTF_8);
        assertTrue(offMain(() -> plugin.setClipboard(other)));
        assertArrayEquals(other, plugin.getClipboard());
        assertArrayEquals(other, offMain(() -> plugin.getClipboard()));
    }

    @Test
    public void localeInfoForEachCode() {
        // As the assertions show, code 20 is the currency symbol, 21 the currency code, 89 and 90
        // the language and country, and 103 and 104 their three-letter forms; code 22 gives null.
        // A locale with no country has no currency, so 20 and 21 give null.
        Locale.setDefault(Locale.GERMANY);
        assertEquals("€", plugin.getLocaleInfo(20));
        assertEquals("EUR", plugin.getLocaleInfo(21));
        assertEquals("de", plugin.getLocaleInfo(89));
        assertEquals("DE", plugin.getLocaleInfo(90));
        assertEquals("deu", plugin.getLocaleInfo(103));
        assertEquals("DEU", plugin.getLocaleInfo(104));
        assertNull(plugin.getLocaleInfo(22));
        Locale.setDefault(Locale.GERMAN);
        assertNull(plugin.getLocaleInfo(20));
        assertNull(plugin.getLocaleInfo(21));
    }

    private void systemMemory(long avail, long threshold, long total) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = avail;
        info.threshold = threshold;
        info.totalMem = total;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** The process PSS that Robolectric leaves out: 50 MiB per process, 60 MiB from Debug. */
    @Implements(ActivityManager.class)
    public static class ProcessPss extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.nativePss = 51200;
            return new Debug.MemoryInfo[] {info};
        }
    }

    @Implements(Debug.class)
    public static class DebugPss extends ShadowDebug {
        @Implementation
        protected static long getPss() {
            return 61440;
        }
    }

    @Test
    @Config(shadows = {ProcessPss.class, DebugPss.class})
    public void memStatsLevelsKeepSlotsTheyDoNotReach() {
        // The same stats array is returned and refilled on every call. Level -1 leaves it all
        // zero.
        systemMemory(3000, 200, 8000);
        long[] stats = plugin.getMemStats(-1);
        assertArrayEquals(new long[6], stats);
        plugin.getMemStats(0);
        // Right after the first level-0 call, slot 3 is still 0, and level 1 leaves slot 0 at 0.
        assertEquals(0, stats[3]);
        plugin.getMemStats(1);
        assertEquals(0, stats[0]);
        systemMemory(1000, 100, 4000);
        // This level-0 call shows 3000 and 8000, the readings from before memory was changed to
        // 1000 and 4000. Level 2 then shows the new 1000.
        assertSame(stats, plugin.getMemStats(0));
        assertEquals(3000, stats[3]);
        assertEquals(8000, stats[5]);
        plugin.getMemStats(2);
        // Level 2 fills slot 0 with the process native PSS, 51200 KiB * 1024 bytes. Level 3
        // replaces it with Debug's PSS, 61440 KiB * 1024 bytes, and refreshes the total in slot 5.
        assertEquals(51200L * 1024, stats[0]);
        assertEquals(1000, stats[3]);
        plugin.getMemStats(3);
        assertEquals(61440L * 1024, stats[0]);
        assertEquals(4000, stats[5]);
    }

    @Test
    public void uptimeFollowsTheClockInNanoseconds() {
        long before = plugin.getUptime();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        // A 1500 ms clock advance shows up as 1,500,000,000, so uptime is in nanoseconds.
        assertEquals(1_500_000_000L, plugin.getUptime() - before);
    }

    @Test
    public void procReturnsCommandOutputFromItsDirectory() throws Exception {
        // The canonical path is used because pwd -P prints the directory with symlinks resolved.
        // Output keeps its trailing newline, and a command that cannot run gives "".
        File dir = activity.getCacheDir().getCanonicalFile();
        assertEquals(dir.getPath() + "\n", plugin.getProc("pwd", "-P", dir.getPath()));
        assertEquals("", plugin.getProc("no-such-command-here", "x", dir.getPath()));
    }

    @Test
    public void propsReadThroughTheStaticGet() {
        // The property is read through the named class's static get, so an unknown class gives
        // null.
        assertEquals("35", plugin.getProps("ro.build.version.sdk", "android.os.SystemProperties"));
        assertNull(plugin.getProps("ro.build.version.sdk", "no.such.Props"));
    }

    @Test
    public void openAppSettingsStartsDetailsForThisPackage() {
        plugin.openAppSettings();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.velsavio.realsniper", started.getDataString());

        // From the application context it starts in a new task, as Android requires there.
        new NativePlugin(new ContextWrapper(activity.getApplication())).openAppSettings();
        Intent fromApp = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fromApp.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, fromApp.getFlags());
    }

    @Test
    public void spinnerIsAddedAndRemoved() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        int children = content.getChildCount();
        // The spinner is appended as the content view's last child and is visible at once.
        // Stopping it removes it from the view tree completely.
        plugin.startActivityIndicator(0.5f, 0.5f, 0, 1f);
        assertEquals(children + 1, content.getChildCount());
        View bar = content.getChildAt(children);
        assertTrue(bar instanceof ProgressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());

        plugin.stopActivityIndicator();
        assertEquals(children, content.getChildCount());
        assertNull(bar.getParent());
    }

    @Test
    public void spinnerGeometryFollowsParentScaleAndStaysOnTop() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The 320 x 470 content size is the Robolectric default screen that the expected geometry
        // below is based on.
        assertEquals(320, content.getWidth());
        assertEquals(470, content.getHeight());
        // A style past the end of the list takes the last one: the spinner still shows.
        plugin.startActivityIndicator(0.25f, 0.75f, 9, 2f);
        View bar = content.getChildAt(content.getChildCount() - 1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bar.getLayoutParams();
        // 7% of 320 and 470 times 2: 44 x 65, centred on (80, 352).
        assertEquals(44, lp.width);
        assertEquals(65, lp.height);
        assertEquals(content.getLeft() + 80 - 22, lp.leftMargin);
        // The top margin uses half of the height 65, truncated to 32.
        assertEquals(content.getTop() + 352 - 32, lp.topMargin);

        View other = new View(activity);
        content.addView(other);
        // Starting again with scale 1 reuses the same bar, updating its layout params in place to
        // 22 x 32. It also brings the bar back on top of the view added after it.
        plugin.startActivityIndicator(0.25f, 0.75f, 9, 1f);
        assertEquals(22, lp.width);
        assertEquals(32, lp.height);
        assertEquals(content.getLeft() + 80 - 11, lp.leftMargin);
        assertSame(bar, content.getChildAt(content.getChildCount() - 1));
    }
}
