/*
 * Robolectric tests for the boot gate that picks Vulkan or GLES from counted incidents. Each test
 * sets a policy, then simulates process starts with boot(), feeds incidents through ANRWatchCat,
 * crash report files or fake exit records, and reads the comma-separated state from getStateInfo.
 * boot() clears the per-process incident flag, launches the activity and returns the boot info the
 * activity left in a static field ("v.f", "g.h", "v.U", "g.U"). It also keeps the "unity" intent
 * extra for the command-line checks. Order matters: an incident counts toward the session it
 * happens in, and the next boot() reads its effect.
 */
package com.tellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.pm.PackageManager;

import com.tellelix.vkquality.VkQualityHealth;
import com.tellelix.vkquality.VkQualityUnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class VkQualityHealthTest {
    private static final int JAVA = VkQualityHealth.INCIDENT_JAVA;
    private final Application app = RuntimeEnvironment.getApplication();
    private String commandLine;

    @Before
    public void vulkanDevice() {
        // Every test runs with the Vulkan hardware-version feature reported, which the
        // forced-Vulkan test depends on when it asserts deviceSupportsVulkan.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, true);
    }

    /** A new process: ANRWatchCat hands on one incident per process. Returns the boot info. */
    private String boot() throws Exception {
        // The flag is static, so without clearing it every simulated process after the first would
        // drop its notifyIncident calls; setAccessible lets the test write it whatever its access.
        Field fired = ANRWatchCat.class.getDeclaredField("mIncidentFired");
        fired.setAccessible(true);
        ((AtomicBoolean) fired.get(null)).set(false);
        // Launching the activity runs the boot decision; the extra carries the engine flag, such
        // as "-force-gles" or "-force-vulkan".
        commandLine = LaunchTest.launch(app).getIntent().getStringExtra("unity");
        return VkQualityUnityPlayerActivity.bootInfo;
    }

    private void policy(int threshold, int reportFilter) {
        // Only threshold and reportFilter vary across tests. The 24, 2 and 168 arguments match the
        // period lengths the growth test expects: 24 hours, doubling each trip, capped at 168.
        VkQualityHealth.setPolicy(app, 1, 1, 1, 0, 1, threshold, 0, 24f, 2f, 168f, 1, reportFilter, 0, 0, 8,
                "", "", 1, 2000);
    }

    /** getStateInfo: tripped, remaining minutes, trips, count, last class. */
    private String[] state() {
        return VkQualityHealth.getStateInfo(app).split(",");
    }

    private static void report(File dir, String name, String text, long mtime) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // The modification time matters: a report older than the session is not counted.
        f.setLastModified(mtime);
    }

    private void exit(int reason, long ts, String tag) {
        ShadowActivityManager am = shadowOf(app.getSystemService(ActivityManager.class));
        // Only the reason, timestamp and process-state summary tag ("vk", "gl", "vku") distinguish
        // the records the tests add.
        am.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(ts)
                .setProcessStateSummary(tag.getBytes(StandardCharsets.UTF_8)).build());
    }

    @Test
    public void javaCrashesInVulkanSessionsTripTheGate() throws Exception {
        // Threshold 2: two Vulkan sessions with one Java incident each reach count 2 and trip the
        // gate. The next boot is GLES with a 24-hour period (at least 1439 minutes, allowing one
        // minute to pass), one trip and a zeroed count.
        policy(2, 0);
        assertEquals("v.f", boot());
        ANRWatchCat.notifyIncident(JAVA);
        ANRWatchCat.notifyIncident(JAVA); // one per process
        assertEquals("1", state()[3]);
        assertEquals("v.f", boot());
        ANRWatchCat.notifyIncident(JAVA);
        assertEquals("2", state()[3]);
        assertTrue(VkQualityHealth.peekBootGateGles(app));

        assertEquals("g.h", boot());
        assertEquals("-force-gles", commandLine);
        String[] s = state();
        assertEquals("1", s[0]);
        assertTrue(s[1], Long.parseLong(s[1]) >= 24 * 60 - 1);
        assertEquals("1", s[2]);
        assertEquals("0", s[3]);
        ANRWatchCat.notifyIncident(JAVA); // a GLES session counts nothing
        assertEquals("0", state()[3]);
    }

    @Test
    public void periodGrowsByFactorUpToMaxAndHealthyVulkanSessionResetsTrips() throws Exception {
        // Threshold 1, so each Vulkan session with an incident trips. Trip n expects hours[n-1]
        // minutes within one: 24, 48, 96, then 192 capped to 168.
        policy(1, 0);
        int[] hours = {24, 48, 96, 168};
        for (int trip = 1; trip <= hours.length; trip++) {
            assertEquals("v.f", boot());
            ANRWatchCat.notifyIncident(JAVA);
            assertEquals("g.h", boot());
            String[] s = state();
            long minutes = Long.parseLong(s[1]);
            long expected = hours[trip - 1] * 60L;
            assertTrue(s[1], minutes >= expected - 1 && minutes <= expected);
            assertEquals(String.valueOf(trip), s[2]);
            VkQualityHealth.markSessionHealthy(app); // still in the period: trips stay
            assertEquals(String.valueOf(trip), state()[2]);
            // Ending the period lets the next boot() return to Vulkan, so the loop can trip again.
            VkQualityHealth.debugForceTrip(app, 0); // the period ends
        }
        assertEquals("v.f", boot());
        // A healthy Vulkan session after the period resets every field, trips included.
        VkQualityHealth.markSessionHealthy(app);
        assertEquals("0,0,0,0,-", VkQualityHealth.getStateInfo(app));
    }

    @Test
    public void crashReportsCountAtNextBootByTheClassesThePolicyCounts() throws Exception {
        // Threshold 5 keeps the gate open so the count can be read. With filter 1 only ue_1
        // (internal dir) and ue_2 (external dir) count. ue_3 names a GLES library, ue_4 has libc
        // as its top frame, ue_5 predates the session, and crash.dat does not match the ue_ name;
        // none of these adds anything.
        policy(5, 1);
        boot();
        long t = System.currentTimeMillis() + 1000;
        String vk = "signal 11\n#00 pc 00001 /vendor/lib64/hw/vulkan.adreno.so\n";
        report(app.getFilesDir(), "ue_1.dat", vk, t);
        report(app.getExternalFilesDir(null), "ue_2.dat", vk, t);
        report(app.getFilesDir(), "ue_3.dat", "#00 pc 00001 /vendor/lib64/libGLESv2_adreno.so\n", t);
        report(app.getFilesDir(), "ue_4.dat", "#00 pc 00001 libc.so\n#08 pc 00002 libvulkan.so\n", t);
        report(app.getFilesDir(), "ue_5.dat", vk, t - 3_600_000); // before the session
        report(app.getFilesDir(), "crash.dat", vk, t);
        assertEquals("v.f", boot());
        assertEquals("2", state()[3]);
        // A second boot leaves the count at 2, so each report is read only once.
        boot();
        assertEquals("2", state()[3]);
    }

    @Test
    public void exitRecordsCountOnceAndNotNearACountedIncident() throws Exception {
        // The count ends at 2: the Java incident plus one exit record. The record stamped next to
        // the counted incident is not counted again, and the second boot adds nothing.
        policy(5, 0);
        boot();
        ANRWatchCat.notifyIncident(JAVA);
        long now = System.currentTimeMillis();
        exit(ApplicationExitInfo.REASON_CRASH, now + 1000, "vk"); // the incident just counted
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, now - 600_000, "vk");
        exit(ApplicationExitInfo.REASON_CRASH, now - 500_000, "gl");
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, now - 400_000, "vk");
        boot();
        assertEquals("2", state()[3]);
        boot();
        assertEquals("2", state()[3]);
    }

    @Test
    public void appUpdateWipesStateAndPolicy() throws Exception {
        policy(1, 0);
        VkQualityHealth.setUserOverride(app, VkQualityHealth.OVERRIDE_GLES);
        // A 60-minute trip together with a GLES override boots as "g.U".
        VkQualityHealth.debugForceTrip(app, 60);
        assertEquals("g.U", boot());
        // Raising the installed versionCode makes the next boot wipe the trip state, the override
        // and the policy.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 500263;
        assertEquals("v.f", boot());
        assertEquals("0,0,0,0,-", VkQualityHealth.getStateInfo(app));
        assertEquals("0,0", VkQualityHealth.getUserOverrideState(app));
        ANRWatchCat.notifyIncident(JAVA); // no policy: nothing counts
        assertEquals("0", state()[3]);
    }

    @Test
    public void crashUnderForcedVulkanClearsTheOverride() throws Exception {
        // A Java crash in a forced Vulkan session moves the override state to "0,1" and leaves the
        // incident count at 0. The next boot falls back to the unforced "v.f".
        policy(1, 0);
        assertTrue(VkQualityHealth.deviceSupportsVulkan(app));
        VkQualityHealth.setUserOverride(app, VkQualityHealth.OVERRIDE_VULKAN);
        assertEquals("v.U", boot());
        assertEquals("-force-vulkan", commandLine);
        ANRWatchCat.notifyIncident(JAVA);
        assertEquals("0,1", VkQualityHealth.getUserOverrideState(app));
        assertEquals("0", state()[3]); // a forced session never raises the count
        assertEquals("v.f", boot());
    }

    @Test
    public void reportOrExitRecordOfForcedVulkanSessionClearsTheOverrideAtBoot() throws Exception {
        policy(1, 0);
        VkQualityHealth.setUserOverride(app, VkQualityHealth.OVERRIDE_VULKAN);
        assertEquals("v.U", boot());
        // Even an empty ue_ report written during the forced session is enough for the next boot
        // to clear the override.
        report(app.getFilesDir(), "ue_1.dat", "", System.currentTimeMillis());
        assertEquals("v.f", boot());
        assertEquals("0,1", VkQualityHealth.getUserOverrideState(app));

        VkQualityHealth.setUserOverride(app, VkQualityHealth.OVERRIDE_VULKAN);
        assertEquals("v.U", boot());
        // Unlike a crash, an ANR leaves the override state unchanged; the native-crash exit record
        // tagged "vku" then clears it at boot.
        ANRWatchCat.notifyIncident(VkQualityHealth.INCIDENT_ANR); // an ANR keeps the override
        assertEquals("2,0", VkQualityHealth.getUserOverrideState(app));
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, System.currentTimeMillis(), "vku");
        assertEquals("v.f", boot());
        assertEquals("0,1", VkQualityHealth.getUserOverrideState(app));
    }

    @Test
    public void thresholdBelowOneStillNeedsOneIncident() throws Exception {
        // Threshold 0: a boot with no incidents keeps Vulkan, and one incident is enough to trip.
        policy(0, 0);
        assertEquals("v.f", boot());
        assertFalse(VkQualityHealth.peekBootGateGles(app));
        assertEquals("v.f", boot());
        ANRWatchCat.notifyIncident(JAVA);
        assertTrue(VkQualityHealth.peekBootGateGles(app));
        assertEquals("g.h", boot());
    }
}
