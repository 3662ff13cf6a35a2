/*
 * Robolectric tests that drive NativePlugin and FontJob from a launched activity and check what
 * they return. nativePluginJobs is one long sequence, and its steps share state. In order, it
 * checks device info, clipboard round trips on and off the main thread, and locale lookups. It
 * then checks the app-settings intent, memory stats, a process run, a property read, and an
 * indicator view added to and removed from the content frame. fontJobMeasuresAndRenders checks the
 * metric array a FontJob reports against the pixels it renders.
 */
package com.tordavan;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.tellelix.NativePluginTest.offMain;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import com.tellelix.LaunchTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

/** The other version of the plug-in, called by the same scripts under its own package. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TordavanPluginTest {
    private Activity activity;
    private NativePlugin plugin;

    @Before
    public void start() throws Exception {
        // Each test gets a freshly launched activity and a plugin bound to it.
        activity = LaunchTest.launch(RuntimeEnvironment.getApplication());
        plugin = new NativePlugin(activity);
    }

    @Test
    public void nativePluginJobs() throws Exception {
        // Both the debuggable flag and the hardware name are set before the static getInfoState
        // call, which is expected to return 6 with them in place.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ShadowBuild.setHardware("goldfish");
        assertEquals(6, NativePlugin.getInfoState());

        // Multi-byte characters make sure the bytes come back exactly, not just the ASCII range.
        byte[] text = "Grüße ✓".getBytes(UTF_8);
        assertTrue(plugin.setClipboard(text));
        assertArrayEquals(text, plugin.getClipboard());
        byte[] other = "second".getBytes(UTF_8);
        // The same calls run through offMain, which hands back each lambda's result. The second
        // value must replace the first.
        assertTrue(offMain(() -> plugin.setClipboard(other)));
        assertArrayEquals(other, offMain(() -> plugin.getClipboard()));

        // With Locale.JAPAN, selector 21 gives the currency code and 103 the three-letter
        // language, while 0 gives null. Locale.JAPANESE carries no country, and with it selectors
        // 20 and 21 both return null.
        Locale.setDefault(Locale.JAPAN);
        assertEquals("JPY", plugin.getLocaleInfo(21));
        assertEquals("jpn", plugin.getLocaleInfo(103));
        assertNull(plugin.getLocaleInfo(0));
        Locale.setDefault(Locale.JAPANESE);
        assertNull(plugin.getLocaleInfo(20));
        assertNull(plugin.getLocaleInfo(21));

        // A plugin over a plain ContextWrapper of the application must add FLAG_ACTIVITY_NEW_TASK,
        // which Android requires when starting an activity from a non-activity context. The intent
        // is read from the application's shadow.
        new NativePlugin(new ContextWrapper(activity.getApplication())).openAppSettings();
        Intent fromApp = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fromApp.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, fromApp.getFlags());
        // The activity-backed plugin is restored for the remaining steps.
        plugin = new NativePlugin(activity);

        // Only totalMem is set on the shadowed service. Selector 0 reports 0 in slot 5 and
        // selector 1 reports the 8000 set here.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 8000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(0, plugin.getMemStats(0)[5]);
        assertEquals(8000, plugin.getMemStats(1)[5]);

        // The command runs with the cache directory as the third argument, and its output keeps
        // echo's trailing newline.
        assertEquals("ok\n", plugin.getProc("echo", "ok", activity.getCacheDir().getPath()));
        // The expected "35" must match the SDK level Robolectric runs this test under.
        assertEquals("35", plugin.getProps("ro.build.version.sdk", "android.os.SystemProperties"));

        FrameLayout content = activity.findViewById(android.R.id.content);
        // The child count is taken first, so the new indicator is found at that index and its
        // removal can be checked by count.
        int children = content.getChildCount();
        plugin.startActivityIndicator(0.5f, 0.5f, -4, 1f);
        ProgressBar bar = (ProgressBar) content.getChildAt(children);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bar.getLayoutParams();
        // The bar is 22 wide and centred on the given x fraction, so its left margin is the centre
        // minus 11. The numbers fit a 320-pixel span: 0.5 gives 160 and 0.25 gives 80.
        assertEquals(22, lp.width);
        assertEquals(content.getLeft() + 160 - 11, lp.leftMargin);
        // A second start moves the existing bar: the layout params read above now hold the new
        // margin.
        plugin.startActivityIndicator(0.25f, 0.5f, 0, 1f);
        assertEquals(content.getLeft() + 80 - 11, lp.leftMargin);
        plugin.stopActivityIndicator();
        assertEquals(children, content.getChildCount());
    }

    @Test
    public void fontJobMeasuresAndRenders() {
        // Slots 4 and 5 are the texture size. Each is the smallest power of two at least the glyph
        // box in slots 0 and 1, which highestOneBit(2n - 1) computes. For example, a box 50 wide
        // gives highestOneBit(99) = 64, and 64 gives highestOneBit(127) = 64.
        FontJob job = new FontJob("Hi".getBytes(UTF_8), "", 32, 0, 0, false, false, 2f, 0f, 1f, 0, 0, 0, 4096, 4096, -1, 1);
        float[] m = job.getGlyphMetrics().clone();
        int w = (int) m[4], h = (int) m[5];
        assertEquals(Integer.highestOneBit((int) m[0] * 2 - 1), w);
        assertEquals(Integer.highestOneBit((int) m[1] * 2 - 1), h);
        // The box height equals slots 7 and 8 plus 4, and slot 3 echoes the 2f passed as the
        // eighth argument.
        assertEquals(m[7] + m[8] + 4, m[1], 0f);
        assertEquals(2f, m[3], 0f);
        // With these arguments, slot 3 must equal the static getCapHeight for the same family,
        // size and weight.
        assertEquals(FontJob.getCapHeight("", 32, 0), new FontJob("H".getBytes(UTF_8), "", 32, 0, 0, true, true,
                0f, 0f, 1f, 0, 0, 0, 4096, 4096, 0, 2).getGlyphMetrics()[3], 0f);
        // A packed glyph keeps to the width limit.
        assertEquals(13f, new FontJob("WWWWWWWW".getBytes(UTF_8), "", 32, 0, 0, true, true,
                0f, 0f, 1f, 0, 0, 0, 13, 33, 0, 3).getGlyphMetrics()[0], 0f);

        // The result holds two w-by-h planes, the first counted as fill and the second as outline.
        // The outline must set more pixels than the fill.
        int[] pixels = job.render(0, 0);
        assertEquals(w * h * 2, pixels.length);
        int fill = 0, outline = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == 0) continue;
            if (i < w * h) fill++; else outline++;
        }
        assertTrue(fill > 0);
        assertTrue(outline > fill);

        // Bold draws wider than weight 0, also under a family name that nothing knows.
        float regular = new FontJob("Headshot".getBytes(UTF_8), "", 24, 0, 0, true, false, 0f, 0f, 1f, 0, 0, 0, 4096, 4096, 0, 1).getGlyphMetrics()[6];
        assertTrue(new FontJob("Headshot".getBytes(UTF_8), "", 24, 7, 0, true, false, 0f, 0f, 1f, 0, 0, 0, 4096, 4096, 0, 1).getGlyphMetrics()[6] > regular);
        assertTrue(new FontJob("Headshot".getBytes(UTF_8), "NoSuchFamily", 24, 7, 0, true, false, 0f, 0f, 1f, 0, 0, 0, 4096, 4096, 0, 1).getGlyphMetrics()[6] > regular);
    }
}
