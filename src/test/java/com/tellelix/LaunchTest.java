/*
 * Tests how the app starts up: the startup provider, the launcher activity, the graphics API
 * chosen for Unity's command line, and the boot info string. launch is shared with the other test
 * classes and, like Android, starts the startup provider before building the launch intent's
 * activity through its full lifecycle. Graphics policy and user overrides are written through
 * VkQualityHealth before a launch, and the result is read from the activity's "unity" intent extra
 * and from the static VkQualityUnityPlayerActivity.bootInfo.
 */
package com.tellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tellelix.vkquality.VkQualityHealth;
import com.tellelix.vkquality.VkQualityPrestart;
import com.tellelix.vkquality.VkQualityUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app as Android does: the provider, then the launch intent's activity. */
    public static Activity launch(Context app) throws Exception {
        // The provider must come first, as it does on a device, since the activity claims what the
        // provider has prestarted.
        Robolectric.setupContentProvider(StartupProvider.class, "com.velsavio.realsniper.startup");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so the returned
        // activity is fully on screen.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Only the override switch varies between calls; every other policy value stays the same.
     */
    private void policy(int userOverrideEnabled) {
        VkQualityHealth.setPolicy(app, 1, 1, 1, 1, 0, 1, 0, 24f, 2f, 168f, 0, 0, 1, 1, 0, "", "",
                userOverrideEnabled, 2000);
    }

    /**
     * The launcher passes Unity's graphics flag in the "unity" extra, which is null when no flag
     * is forced.
     */
    private String commandLine(Activity activity) {
        return activity.getIntent().getStringExtra("unity");
    }

    @Test
    public void launchWithVulkanForcesVulkan() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, true);
        Activity activity = launch(app);
        assertEquals(MainActivity.class, activity.getClass());
        assertEquals("apkportal.example", ShadowToast.getTextOfLatestToast());
        assertEquals("-force-vulkan", commandLine(activity));
        assertEquals("v.f", VkQualityUnityPlayerActivity.bootInfo);
    }

    @Test
    public void launchWithoutVulkanLeavesCommandLine() throws Exception {
        Activity activity = launch(app);
        assertEquals(null, commandLine(activity));
        assertEquals("n.e-2", VkQualityUnityPlayerActivity.bootInfo);
    }

    /**
     * The three launches share the stored policy, override and trip. Override 1 forces GLES and
     * override 2 forces Vulkan. Override 0 hands the choice back, and then the forced trip keeps
     * the launch on GLES.
     */
    @Test
    public void userOverrideWinsAndBootGateForcesGles() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, true);
        policy(1);
        VkQualityHealth.setUserOverride(app, 1);
        VkQualityHealth.debugForceTrip(app, 60);
        assertEquals("-force-gles", commandLine(launch(app)));
        assertEquals("g.U", VkQualityUnityPlayerActivity.bootInfo);

        VkQualityHealth.setUserOverride(app, 2);
        assertEquals("-force-vulkan", commandLine(launch(app)));
        assertEquals("v.U", VkQualityUnityPlayerActivity.bootInfo);

        VkQualityHealth.setUserOverride(app, 0);
        assertEquals("-force-gles", commandLine(launch(app)));
        assertEquals("g.h", VkQualityUnityPlayerActivity.bootInfo);
    }

    /**
     * providerSeed is cleared first so the check sees the seed from this launch and not one left
     * over from an earlier test. The launched activity marks that seed as claimed.
     */
    @Test
    public void providerPrestartsForMainActivity() throws Exception {
        Field seed = VkQualityPrestart.class.getDeclaredField("providerSeed");
        seed.setAccessible(true);
        seed.set(null, null);
        launch(app);
        Object prestarted = seed.get(null);
        assertNotNull(prestarted);
        Field claimed = prestarted.getClass().getDeclaredField("claimed");
        claimed.setAccessible(true);
        assertTrue(claimed.getBoolean(prestarted));
    }

    @Test
    public void foldingFeaturesWithoutWindowManagerAreEmpty() throws Exception {
        Class<?> wrapper = Class.forName("com.unity3d.player.UnityFoldingFeaturesWrapper");
        // As in a new process, no UnityPlayer has started the wrapper yet.
        ANRWatchCatTest.set(wrapper, "s_UnityFoldingFeaturesWrapper", null);
        ANRWatchCatTest.set(UnityPlayer.class, "foldingFeaturesStarted", false);
        Method getInstance = wrapper.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        Object[] instance = new Object[1];
        // getInstance is expected to block, in a timed wait, until a UnityPlayer starts the
        // wrapper, so it runs on its own thread. If the reflective call fails, instance[0] stays
        // null and the assertSame below fails.
        Thread waiter = new Thread(() -> {
            try { instance[0] = getInstance.invoke(null); } catch (ReflectiveOperationException e) { }
        });
        waiter.start();
        ANRWatchCatTest.waitFor(() -> waiter.getState() == Thread.State.TIMED_WAITING);
        launch(app);
        // The join is bounded so that a wrapper that never starts fails the test instead of
        // hanging it.
        waiter.join(5000);
        assertSame(getInstance.invoke(null), instance[0]);
        Method json = wrapper.getDeclaredMethod("currentFoldingFeaturesJson");
        json.setAccessible(true);
        // Robolectric supplies no window manager folding data, so the JSON holds an empty feature
        // list.
        assertEquals("{\"m_FoldingFeatures\":[]}", json.invoke(instance[0]));
    }
}
