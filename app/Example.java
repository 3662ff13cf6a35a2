/*
 * Drives the plug-ins end to end the way the game's scripts would: it launches the app through
 * LaunchTest, then calls each plug-in in turn and prints what it returns. Asynchronous work gets
 * through by way of run(), which idles the main looper and prints each new log entry under the
 * "Unity" tag as one UnitySendMessage line. Callback interfaces are filled by printing() proxies
 * that count their calls, and awaitCallback() polls run() until that count moves. Each section has
 * its messages printed before the next one starts.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.tellelix.ANRWatchCat;
import com.tellelix.FontJob;
import com.tellelix.LMKDetection;
import com.tellelix.LaunchTest;
import com.tellelix.NativePlugin;
import com.tellelix.billing.MIDBillingManager;
import com.tellelix.vkquality.VkQualityHealth;
import com.velsavio.bacon.unity.BaconWrapper;
import com.velsavio.bacon.unity.UnityConsentCallback;
import com.velsavio.madsunityplugin.MAdsAdsAdEventCallback;
import com.velsavio.madsunityplugin.MAdsAdsManagementWrapper;
import com.velsavio.madsunityplugin.MAdsSDKInitialisationCallback;
import com.velsavio.madsunityplugin.MAdsSDKWrapper;
import com.velsavio.newsfeed.NewsfeedMessage;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's scripts' part: starts the app, then calls each plug-in as the C# scripts do and prints
 * what comes back, each UnitySendMessage and each callback. Run with: mvn -q -Papp test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    /**
     * Index of the first "Unity" log entry not yet printed; run() advances it, so each entry is
     * printed once.
     */
    private int sent;
    /**
     * Counts calls received by any printing() proxy; awaitCallback() watches this count change.
     */
    private int callbacks;

    /** A script-side callback object: prints each call it receives. */
    private <T> T printing(Class<T> type) {
        // Every interface method lands in this handler, which prints the method name and
        // arguments, bumps the counter and returns null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            System.out.println("  callback " + method.getName() + " " + (args == null ? "" : Arrays.toString(args)));
            callbacks++;
            return null;
        }));
    }

    /** Runs the main thread's queue at least once and for a while (other threads do IO meanwhile), then prints new messages. */
    private void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The do-while idles at least once, so run(0) still drains work already posted; the 10 ms
        // sleeps let background threads make progress between passes.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // ShadowLog keeps every entry for the tag, so only those at index sent and above are new.
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Unity");
        for (; sent < items.size(); sent++) System.out.println("  UnitySendMessage " + items.get(sent).msg);
    }

    @Test
    public void scripts() throws Exception {
        Activity activity = LaunchTest.launch(RuntimeEnvironment.getApplication());
        System.out.println("launched " + activity.getClass().getName() + ", Unity command line "
                + activity.getIntent().getStringExtra("unity"));

        System.out.println("graphics API and health:");
        // The health policy is set before the user override, and the printed line reads both back.
        VkQualityHealth.setPolicy(activity, 1, 1, 1, 1, 0, 3, 0, 24f, 2f, 168f, 1, 0, 0, 0, 8, "", "", 1, 2000);
        VkQualityHealth.setUserOverride(activity, VkQualityHealth.OVERRIDE_GLES);
        System.out.println("  override " + VkQualityHealth.getUserOverrideState(activity)
                + ", state " + VkQualityHealth.getStateInfo(activity));

        System.out.println("ANR and exception watch:");
        // One report file is shared by the ANR watcher and the Java-exception watcher.
        String report = activity.getFilesDir() + "/report.json";
        ANRWatchCat.initAnr(10f, 0f, 0f, 1f, 1, 8, 1, 0, 0, report, "500262");
        ANRWatchCat.initJUE(1, 8, 1, 0, 0, report, "500262");
        // The watchdog stays on until disable() at the end of the test.
        ANRWatchCat.enable(1);
        ANRWatchCat.setInfo("mission.3");
        System.out.println("  watching, info " + ANRWatchCat.mInfo + ", startup ms " + ANRWatchCat.getStartUpMs());
        // run(0) prints whatever these calls posted before the next section starts.
        run(0);

        System.out.println("device state:");
        LMKDetection.registerCallbacks();
        System.out.println("  memory MB " + LMKDetection.getTotalMemoryMB() + ", thermal " + LMKDetection.getThermalStatus()
                + ", battery " + LMKDetection.getBatteryLevel() + ", exits " + LMKDetection.pollExitReasons(0, 4));
        run(0);

        System.out.println("native plug-in and text:");
        NativePlugin plugin = new NativePlugin(activity);
        System.out.println("  info state " + NativePlugin.getInfoState() + ", currency " + plugin.getLocaleInfo(21));
        FontJob text = new FontJob("Mission complete".getBytes(UTF_8), "", 32, 0, 0x21, true, false, 2f, 0f, 1f, 0, 0, 0,
                4096, 4096, 4, 1);
        float[] metrics = text.getGlyphMetrics();
        int inked = 0;
        // Counts the non-zero entries of the rendered buffer as a sign that the text was drawn.
        for (int pixel : text.render(0, 0)) if (pixel != 0) inked++;
        System.out.println("  glyph metrics " + Arrays.toString(metrics) + ", " + inked + " pixels inked");
        run(0);

        System.out.println("purchases:");
        MIDBillingManager shop = new MIDBillingManager(activity, "Shop");
        shop.initialize();
        // Product ids and their types go as parallel JSON arrays; run(100) gives the asynchronous
        // query time to answer.
        shop.fetchProducts("{\"ids\":[\"gold_small\",\"vip_sub_monthly\"],\"types\":[0,2],\"gen\":1}");
        run(100);
        // Receipt data is set before the purchase it goes with.
        shop.setCustomReceiptData("profile-1", "player-7");
        shop.purchase("gold_small", 0, "");
        run(100);

        System.out.println("consent:");
        UnityConsentCallback consent = printing(UnityConsentCallback.class);
        BaconWrapper.setup(activity, false, consent);
        // Waits until the consent proxy has been called, or until about 100 polls have passed.
        awaitCallback();
        BaconWrapper.requestConsentFormIfRequired(activity, consent);
        awaitCallback();

        System.out.println("ads:");
        // The listener is set before initialize, so events from loading and showing reach a
        // printing proxy.
        MAdsAdsManagementWrapper.setAdEventListener(printing(MAdsAdsAdEventCallback.class));
        // Its callback proxy receives exactly one of the completed or failed calls.
        MAdsSDKWrapper.initialize(printing(MAdsSDKInitialisationCallback.class), "app-key", 0, true, 0, "players",
                new HashMap<>(), false, true, "ad-id", "android-id", "{\"level\":3}");
        run(100);
        MAdsAdsManagementWrapper.loadAd(2);
        run(100);
        // Shows the ad loaded just above, using the same value 2.
        MAdsAdsManagementWrapper.showAd(2, "level-end", null);
        run(100);

        System.out.println("newsfeed:");
        NewsfeedMessage message = new NewsfeedMessage(7, true, "BUY", "", null,
                "https://cdn.example.com/p.mp4", "https://cdn.example.com/l.mp4");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x2 PNG, so preloadImage gets bytes it can decode; NATIVE graphics mode lets
        // Bitmap really encode.
        Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        message.preloadImage(png.toByteArray(), true);
        System.out.println("  valid " + message.isValid() + ", image width " + message.getImage(true).getWidth()
                + ", video " + message.getVideoURL(true));

        // Stops the watchdog enabled above so that it does not outlive the test.
        ANRWatchCat.disable();
    }

    /**
     * Returns once callbacks changes or after 100 runs of about 20 ms each, and does not fail on
     * timeout.
     */
    private void awaitCallback() throws InterruptedException {
        for (int before = callbacks, i = 0; i < 100 && callbacks == before; i++) run(20);
    }
}
