/*
 * Robolectric tests for ANRWatchCat's hang watchdog, its Java-exception handler, the early
 * start-up watcher, quit reports and the thread-name beacons. Each test starts from reset(), which
 * puts ANRWatchCat's static state back by reflection and sets ctrl to KILL so that kills show up
 * in ShadowProcess. stop() ends any watcher thread and restores the global exception handler.
 * Reports are read back from report.json in the app's files directory, and restarts are read from
 * the next activity start that Robolectric recorded. A hang is made by not idling the main looper:
 * answer() runs the looper, and awaitReport() leaves it idle.
 */
package com.tellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import com.tellelix.vkquality.VkQualityHealth;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ANRWatchCatTest {
    /** ctrl bit that makes every kill go through Process.killProcess, which Robolectric records. */
    static final int KILL = 0x1000;
    /**
     * Authority under which setupContentProvider attaches StartupProvider; in these tests,
     * attaching it is what starts the early watcher.
     */
    static final String AUTHORITY = "com.velsavio.realsniper.startup";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The looper's main thread; reports list its stack under its name, which the tests compare
     * against.
     */
    private final Thread ui = Looper.getMainLooper().getThread();
    private File report;
    private String path;
    private Thread.UncaughtExceptionHandler previousHandler;
    /**
     * The JVM launcher thread renamed in reset(), so that stop() can give its name back.
     */
    private Thread launcher;

    /**
     * Writes a private static field; reset() and crash() use it to put ANRWatchCat into a known
     * state.
     */
    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Polls every 5 ms and fails the test once 5 s pass without the condition holding.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 5_000_000_000L; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.nanoTime() > end) fail("timed out");
        }
    }

    /**
     * True once something has called Process.killProcess on this process, as ShadowProcess records
     * it.
     */
    static boolean killed() {
        return ShadowProcess.wasKilled(Process.myPid());
    }

    @Before
    public void reset() throws Exception {
        // On a device the UI thread is the only thread named "main"; here the JVM's launcher
        // thread carries that name too.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t != ui && t.getName().equals("main")) { launcher = t; t.setName("launcher"); }
        }
        // Every report in these tests goes to this one file, so each test deletes it or reads it
        // before the next report.
        report = new File(app.getFilesDir(), "report.json");
        path = report.getPath();
        // Saved so that stop() can restore it after tests install their own handler and initJUE
        // takes over.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        set(ANRWatchCat.class, "anrInstance", null);
        set(ANRWatchCat.class, "ueInstance", null);
        set(ANRWatchCat.class, "mCtrl", KILL);
        set(ANRWatchCat.class, "mFlags", 0);
        set(ANRWatchCat.class, "mMode", 0);
        set(ANRWatchCat.class, "mPhase", 'p');
        set(ANRWatchCat.class, "mEarlyContext", null);
        // Public statics are cleared too, so info, listener and current activity don't leak
        // between tests; with no current activity, a test sees no restart until it sets one.
        ANRWatchCat.mInfo = "";
        ((AtomicBoolean) get(ANRWatchCat.class, "mIncidentFired")).set(false);
        ANRWatchCat.incidentListener = null;
        UnityPlayer.currentActivity = null;
    }

    @After
    public void stop() throws Exception {
        // Stops the early watcher first, then disables the watchdog and waits for its thread to
        // stop, so no watcher thread from this test writes into the next test's report.
        ANRWatchCat.stopEarlyWatcher();
        ANRWatchCat anr = ANRWatchCat.anrInstance;
        if (anr != null) {
            ANRWatchCat.disable();
            waitFor(anr.mThread::isStopped);
        }
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        if (launcher != null) launcher.setName("main");
    }

    /** The main thread answers: its looper runs what the watchers post. */
    private void answer(long ms) throws InterruptedException {
        // Idles the main looper every 5 ms for ms milliseconds, so each check a watcher posts gets
        // answered.
        for (long end = System.nanoTime() + ms * 1_000_000; System.nanoTime() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The main thread does not answer: it waits here without running its looper. */
    private JSONObject awaitReport() throws Exception {
        // A non-empty file means writing has started; the 50 ms pause gives the writer time to
        // finish before the JSON is parsed.
        waitFor(() -> report.length() > 0);
        Thread.sleep(50);
        return readReport();
    }

    private JSONObject readReport() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(report.toPath()), "UTF-8"));
    }

    /**
     * Thread names in the order the report lists their stacks.
     */
    private static List<String> names(JSONObject r) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray stacks = r.getJSONArray("callstacks");
        for (int i = 0; i < stacks.length(); i++) names.add(stacks.getJSONObject(i).getString("name"));
        return names;
    }

    /**
     * The frames for the named thread, or null when the report has no stack for it.
     */
    private static JSONArray frames(JSONObject r, String thread) throws Exception {
        JSONArray stacks = r.getJSONArray("callstacks");
        for (int i = 0; i < stacks.length(); i++) {
            if (stacks.getJSONObject(i).getString("name").equals(thread)) return stacks.getJSONObject(i).getJSONArray("callstack");
        }
        return null;
    }

    private String restartedClass() {
        // Robolectric removes the intent it hands back, so each call sees the next recorded start,
        // or null when there is none.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private SharedPreferences earlyPrefs() {
        return app.getSharedPreferences(ANRWatchCat.PREFS_NAME, 0);
    }

    @Test
    public void watchdogReportsHangRestartsAndKillsUntilDisabled() throws Exception {
        LaunchTest.launch(app);
        ANRWatchCat.initAnr(0.5f, 0f, 0f, 0.05f, 1, 8, 1, 0, KILL, path, "1.0");
        ANRWatchCat.enable(1);
        // The looper is idled for 1.2 s, so every check is answered and no report is written.
        answer(1200);
        assertFalse(report.exists());

        // From here the main thread stops idling, so the watcher sees the hang: a TIMEOUT report
        // with the UI thread listed first, then a kill and a restart into MainActivity.
        JSONObject r = awaitReport();
        assertEquals("ANR Report", r.getString("title"));
        assertEquals("TIMEOUT", r.getString("type"));
        assertEquals(ui.getName(), names(r).get(0));
        waitFor(ANRWatchCatTest::killed);
        assertEquals(MainActivity.class.getName(), restartedClass());

        // Disabling, waiting for the thread to stop and deleting the report means that enable(1)
        // must start a new watcher for a report to appear again.
        ANRWatchCat.disable();
        waitFor(ANRWatchCat.anrInstance.mThread::isStopped);
        assertTrue(report.delete());
        ANRWatchCat.enable(1);
        // The UI answers past one check and the stop grace, so only a watcher that runs on reports.
        answer(1500);
        assertFalse(report.exists());
        assertEquals("TIMEOUT", awaitReport().getString("type"));
    }

    @Test
    public void javaExceptionIsReportedCountedAndKillsWhileErrorsGoToPreviousHandler() throws Exception {
        List<Throwable> forwarded = new ArrayList<>();
        // Collects whatever reaches the handler that was set before initJUE.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded.add(e));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, true);
        // Vulkan support and a health policy are set up so that VkQualityHealth can count the
        // crash checked below.
        VkQualityHealth.setPolicy(app, 1, 1, 1, 1, 0, 5, 0, 24f, 2f, 168f, 0, 0, 1, 1, 0, "", "", 0, 2000);
        LaunchTest.launch(app);
        ANRWatchCat.initAnr(5f, 0f, 0f, 1f, 1, 8, 0, 0, KILL, path, "1.0");
        ANRWatchCat.initJUE(1, 8, 0, 0, KILL, path, "1.0");

        // Thrown on a background thread; the top frame of the report is an anonymous Runnable
        // inside ANRWatchCat.
        ANRWatchCat.throwBackgroundJavaException();
        JSONObject r = awaitReport();
        assertEquals("JException Report", r.getString("title"));
        assertEquals("java.lang.ArrayIndexOutOfBoundsException", r.getString("type"));
        assertEquals("Index 2 out of bounds for length 1", r.getString("msg"));
        assertTrue(r.getJSONArray("callstacks").getJSONObject(0).getJSONArray("callstack")
                .getJSONObject(0).getString("func").matches("com\\.tellelix\\.ANRWatchCat\\$\\d+\\.run \\[ANRWatchCat\\.java:\\d+\\]"));
        waitFor(ANRWatchCatTest::killed);
        // The crash is counted: the fourth comma-separated field of the health state reads 1.
        assertEquals("1", VkQualityHealth.getStateInfo(app).split(",")[3]);
        // An exception that the handler reported is not passed on to the previous handler.
        assertTrue(forwarded.isEmpty());

        ShadowProcess.clearKilledProcesses();
        assertTrue(report.delete());
        // An Error instead reaches the previous handler, with no report written and no kill.
        Thread thread = new Thread(() -> { throw new AssertionError("fatal"); });
        thread.start();
        thread.join();
        assertEquals("fatal", forwarded.get(0).getMessage());
        assertFalse(report.exists());
        assertFalse(killed());
    }

    /**
     * Records, at the moment a restart calls startActivity on it, whether the report already
     * exists; making it the current activity lets crash() see the order of report and restart.
     */
    public static class Probe extends Activity {
        static File report;
        static Boolean reportWrittenAtRestart;

        @Override
        public void startActivity(Intent intent) {
            reportWrittenAtRestart = report.exists();
            super.startActivity(intent);
        }
    }

    /**
     * Drops ueInstance so that initJUE builds a handler with the new ctrl, and clears the report,
     * the Probe's record and the kill log. It then crashes and waits for the kill, and returns
     * null when no restart reached the Probe.
     */
    private Boolean crash(int ctrl, int flags) throws Exception {
        set(ANRWatchCat.class, "ueInstance", null);
        report.delete();
        Probe.reportWrittenAtRestart = null;
        ShadowProcess.clearKilledProcesses();
        ANRWatchCat.setFlags(flags);
        ANRWatchCat.initJUE(1, 8, 1, 0, ctrl, path, "1.0");
        ANRWatchCat.throwBackgroundJavaException();
        waitFor(ANRWatchCatTest::killed);
        return Probe.reportWrittenAtRestart;
    }

    @Test
    public void restartFollowsReportUnless0x2000AndIsSkippedWhilePausedOnly() throws Exception {
        Probe.report = report;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Probe.class).setup().get();
        // With plain KILL, the report exists by the time of the restart.
        assertEquals(true, crash(KILL, 0));
        // Adding 0x2000 makes the restart come before the report is written.
        assertEquals(false, crash(KILL | 0x2000, 0));
        // Flags 0x2 alone skip the restart entirely, while 0x6 restarts after the report as usual.
        assertNull(crash(KILL, 0x2));
        assertEquals(true, crash(KILL, 0x6));
    }

    @Test
    public void earlyWatcherReportsStartupHangCountsAndRestarts() throws Exception {
        LaunchTest.launch(app);
        // Saved while an activity is current, since without one nothing is saved (see the last
        // test); the activity is then cleared before the provider starts the watcher.
        ANRWatchCat.saveEarlyConfig(true, 3, 1, 0.5f, 0.05f, path, "1.0", 2);
        UnityPlayer.currentActivity = null;

        // Attaching the provider starts the early watcher; the main thread is never idled here, so
        // the watcher reports an EARLY hang.
        Robolectric.setupContentProvider(StartupProvider.class, AUTHORITY);
        JSONObject r = awaitReport();
        assertEquals("ANR Report", r.getString("title"));
        assertEquals("EARLY", r.getString("type"));
        assertEquals(1, r.getInt("retry"));
        assertEquals(1, r.getInt("ecnt"));
        assertEquals(ui.getName(), names(r).get(0));
        waitFor(ANRWatchCatTest::killed);
        assertEquals(MainActivity.class.getName(), restartedClass());
        // The consecutive count is kept under "ec", and "en" is turned off after the watcher has
        // fired.
        assertEquals(1, earlyPrefs().getInt("ec", 0));
        assertFalse(earlyPrefs().getBoolean("en", true));
    }

    /**
     * The early watcher thread, or null when none was started.
     */
    private Thread earlyThread() throws Exception {
        return (Thread) get(ANRWatchCat.class, "mEarlyWatcherThread");
    }

    @Test
    public void earlyWatcherStopsPastLimitAndNeedsPathCapAndSameVersion() throws Exception {
        LaunchTest.launch(app);
        SharedPreferences p = earlyPrefs();
        // Start-up passes: stopping the watcher clears the count.
        ANRWatchCat.saveEarlyConfig(true, 0, 0, 1f, 0.05f, path, "1.0", 2);
        // A stored count of 2 that a start-up which passes must reset to 0.
        p.edit().putInt("ec", 2).commit();
        Robolectric.setupContentProvider(StartupProvider.class, AUTHORITY);
        answer(1500);
        ANRWatchCat.stopEarlyWatcher();
        assertFalse(report.exists());
        assertEquals(0, p.getInt("ec", -1));

        // Third consecutive hang with limit 2: report with a negative count, no restart.
        ANRWatchCat.saveEarlyConfig(true, 0, 0, 0.5f, 0.05f, path, "1.0", 2);
        p.edit().putInt("ec", 2).commit();
        Robolectric.setupContentProvider(StartupProvider.class, AUTHORITY);
        // With "ec" at 2 this hang is the third, which is past the limit of 2, so the count is
        // reported negated: -3.
        assertEquals(-3, awaitReport().getInt("ecnt"));
        // Lets the watcher finish before checking that it neither killed nor restarted anything.
        earlyThread().join(2000);
        assertFalse(killed());
        assertNull(restartedClass());

        ANRWatchCat.stopEarlyWatcher();
        // An empty report path starts no watcher and switches "en" off.
        ANRWatchCat.saveEarlyConfig(true, 0, 0, 0.5f, 0.05f, "", "1.0", 0);
        Robolectric.setupContentProvider(StartupProvider.class, AUTHORITY);
        assertNull(earlyThread());
        assertFalse(p.getBoolean("en", true));

        // With the second and third arguments both 2, no watcher starts either.
        ANRWatchCat.saveEarlyConfig(true, 2, 2, 0.5f, 0.05f, path, "1.0", 0);
        Robolectric.setupContentProvider(StartupProvider.class, AUTHORITY);
        assertNull(earlyThread());

        ANRWatchCat.saveEarlyConfig(true, 0, 0, 0.5f, 0.05f, path, "1.0", 0);
        // A stored "vc" of 1 prevents the start and clears all the early prefs.
        p.edit().putInt("vc", 1).commit();
        Robolectric.setupContentProvider(StartupProvider.class, AUTHORITY);
        assertNull(earlyThread());
        assertTrue(p.getAll().isEmpty());
    }

    @Test
    public void idAndInfoThreadsCarryIdPhaseFlagsUptimeAndInfo() throws Exception {
        LaunchTest.launch(app);
        // After launch the info beacon thread exists, and before any setID its name begins
        // "Ic:v0;".
        waitFor(() -> ANRWatchCat.mInfoThread.getName().startsWith("Ic:v0;"));
        ANRWatchCat.setID("1.2.3");
        // The dots in the ID become commas in the Id thread's name.
        waitFor(() -> ANRWatchCat.mIdThread != null && ANRWatchCat.mIdThread.getName().equals("Id:1,2,3"));
        ANRWatchCat.setFlags(0xA);
        ANRWatchCat.setInfo("lvl.4");
        // Flags 0xA appear as "uA", and the dot in the info becomes a comma, as it does in the ID.
        waitFor(() -> ANRWatchCat.mInfoThread.getName().matches("Ic:uA;[0-9A-Z]{1,2}:lvl,4"));
        // Past 1296 s the uptime field turns to minutes: 1300 s is 21 min, "L" in base 36.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1300));
        ANRWatchCat.setFlags(0);
        waitFor(() -> ANRWatchCat.mInfoThread.getName().equals("Ic:u0:L:lvl,4"));
    }

    @Test
    public void phaseOnlyMovesForwardAndForegroundLaunchesAreWarmOrHot() throws Exception {
        // A foreground launch noted before the provider runs leaves the tags empty.
        ANRWatchCat.noteForegroundLaunch(true);
        assertEquals("", ANRWatchCat.reportTags());
        Robolectric.setupContentProvider(StartupProvider.class, AUTHORITY);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> ANRWatchCat.mInfoThread.getName().startsWith("Ic:v"));
        first.pause().stop().restart();
        // Before setID, bringing the activity back still adds no tag.
        assertEquals("", ANRWatchCat.reportTags());

        ANRWatchCat.setID("7");
        first.pause().stop().restart();
        // After setID, bringing the same activity back tags the launch "h".
        assertEquals("h", ANRWatchCat.reportTags());
        first.pause().stop();
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // A fresh activity after stop tags the launch "w", and the info beacon then starts with
        // "Ic:w".
        assertEquals("w", ANRWatchCat.reportTags());
        ANRWatchCat.setInfo("x");
        waitFor(() -> ANRWatchCat.mInfoThread.getName().startsWith("Ic:w"));
    }

    @Test
    public void quitReportRestartsUntilExitMarksOnexit() throws Exception {
        LaunchTest.launch(app);
        ANRWatchCat.initAnr(5f, 0f, 0f, 1f, 1, 8, 1, 0, KILL, path, "1.0");
        // enable(8) followed by logQuit(0) gives a QUIT report without ue or onexit, then a kill
        // and a restart.
        ANRWatchCat.enable(8);
        ANRWatchCat.logQuit(0);
        JSONObject r = readReport();
        assertEquals("QUIT", r.getString("type"));
        assertFalse(r.has("ue") || r.has("onexit"));
        assertTrue(killed());
        assertEquals(MainActivity.class.getName(), restartedClass());

        ShadowProcess.clearKilledProcesses();
        // After exit(), logQuit(9) marks both onexit and ue, and the process is killed without a
        // restart.
        ANRWatchCat.exit();
        ANRWatchCat.logQuit(9);
        r = readReport();
        assertTrue(r.getBoolean("onexit") && r.getBoolean("ue"));
        assertTrue(killed());
        assertNull(restartedClass());
    }

    @Test
    public void reportHeadersCarryFlagsInfoTagsAndMessage() throws Exception {
        ANRWatchCat.initAnr(5f, 0f, 0f, 1f, 1, 8, 0, 3, KILL, path, "2.1");
        ANRWatchCat.initJUE(1, 2, 0, 3, KILL, path, "2.1");
        // With no ID, flags or info set, the header carries the version and retry from initAnr,
        // has offline true, and has neither paused nor tags.
        ANRWatchCat.logQuit(0);
        JSONObject q = readReport();
        assertEquals("2.1", q.getString("ver"));
        assertEquals(3, q.getInt("retry"));
        assertTrue(q.getBoolean("offline"));
        assertFalse(q.has("paused") || q.has("tags"));

        // An ID, a background launch, flags 0x2 and info give paused 1, no offline entry, tags "h"
        // and the info unchanged.
        ANRWatchCat.setID("id");
        ANRWatchCat.noteForegroundLaunch(false);
        ANRWatchCat.setFlags(0x2);
        ANRWatchCat.setInfo("a.b");
        ANRWatchCat.logQuit(0);
        q = readReport();
        assertEquals(1, q.getInt("paused"));
        assertFalse(q.has("offline"));
        assertEquals("h", q.getString("tags"));
        assertEquals("a.b", q.getString("info"));

        ANRWatchCat.setFlags(0xE);
        // Builds a Java exception report directly. Quotes become backticks, the newline a bar and
        // the tab a space, while backslashes stay; the 2 passed to initJUE matches the two frames
        // expected for the UI thread.
        JSONObject j = new JSONObject(ANRWatchCat.ueInstance.getReport(ui, new IllegalStateException("say \"hi\"\nnow\tat C:\\new")));
        assertEquals("java.lang.IllegalStateException", j.getString("type"));
        assertEquals("say `hi`|now at C:\\new", j.getString("msg"));
        assertEquals(2, j.getInt("paused"));
        assertTrue(j.getBoolean("offline"));
        assertEquals("h", j.getString("tags"));
        assertEquals(2, frames(j, ui.getName()).length());
    }

    /**
     * Builds a fresh watchdog with the given ctrl and stack depth, writes a quit report and
     * returns its parsed JSON.
     */
    private JSONObject quit(int ctrl, int depth) throws Exception {
        set(ANRWatchCat.class, "anrInstance", null);
        ANRWatchCat.initAnr(5f, 0f, 0f, 1f, 1, depth, 0, 0, ctrl, path, "1.0");
        ANRWatchCat.logQuit(0);
        return readReport();
    }

    /**
     * Daemon threads, so parked threads cannot keep the JVM alive if release never fires.
     */
    private static Thread start(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static String sleeper(JSONObject r) throws Exception {
        for (String name : names(r)) if (name.startsWith("Sleeper")) return name;
        return null;
    }

    @Test
    public void reportSelectsThreadsByModeWithinBudgetAndDepth() throws Exception {
        // Sets up a thread named UnityMain and 30 parked Sleeper threads, plus one Locked thread,
        // which is blocked on a monitor this thread holds.
        CountDownLatch release = new CountDownLatch(1);
        Runnable park = () -> { try { release.await(); } catch (InterruptedException e) { } };
        Object lock = new Object();
        Thread unity = start("UnityMain", park);
        for (int i = 0; i < 30; i++) start("Sleeper" + i, park);
        waitFor(() -> unity.getState() == Thread.State.WAITING);
        try {
            synchronized (lock) {
                Thread locked = start("Locked", () -> { synchronized (lock) { } });
                waitFor(() -> locked.getState() == Thread.State.BLOCKED);

                // The default mode lists only the UI thread, UnityMain and the blocked thread; the
                // UI stack is cut to depth 3, and each frame ends in a bracket holding a file and
                // line or "native".
                JSONObject r = quit(KILL, 3);
                assertEquals(Arrays.asList(ui.getName(), "UnityMain", "Locked"), names(r));
                JSONArray main = frames(r, ui.getName());
                assertEquals(3, main.length());
                assertTrue(main.getJSONObject(0).getString("func").matches(".* \\[(native|.+:-?\\d+)\\]"));
                // Retry below 2 with 0x0020 falls back to the default mode.
                assertEquals(3, names(quit(KILL | 0x0020 | 3, 8)).size());

                // Mode 3 adds other threads but stops at 26 names despite the 30 sleepers; the
                // three key threads stay first, and the others get 2 frames, the second without a
                // location.
                r = quit(KILL | 3, 8);
                assertEquals(26, names(r).size());
                assertEquals(Arrays.asList(ui.getName(), "UnityMain", "Locked"), names(r).subList(0, 3));
                JSONArray sleeper = frames(r, sleeper(r));
                assertEquals(2, sleeper.length());
                assertFalse(sleeper.getJSONObject(1).getString("func").contains("["));

                // Mode 1 also lists 26 names and leaves out Finalizer, and other threads get the
                // full depth of 5.
                r = quit(KILL | 1, 5);
                assertEquals(26, names(r).size());
                assertFalse(names(r).contains("Finalizer"));
                assertEquals(5, frames(r, sleeper(r)).length());

                // Mode 2 lists no sleepers.
                r = quit(KILL | 2, 8);
                assertFalse(names(r).toString().contains("Sleeper"));
            }
        } finally {
            // Releases the parked threads even when an assertion above fails.
            release.countDown();
        }
    }

    @Test
    public void withoutActivityNothingIsSavedPostedOrRestarted() throws Exception {
        // With no current activity, saveEarlyConfig stores nothing.
        ANRWatchCat.saveEarlyConfig(true, 0, 0, 1f, 1f, path, "1.0", 0);
        assertTrue(earlyPrefs().getAll().isEmpty());
        // With no activity, nothing is posted to the UI thread, so the test goes on without a
        // crash.
        ANRWatchCat.throwUIThreadJavaException();

        // A quit still writes its report and kills the process, but with no activity nothing is
        // restarted.
        ANRWatchCat.initAnr(5f, 0f, 0f, 1f, 1, 8, 1, 0, KILL, path, "1.0");
        ANRWatchCat.enable(8);
        ANRWatchCat.logQuit(0);
        assertEquals("QUIT", readReport().getString("type"));
        assertTrue(killed());
        assertNull(restartedClass());
    }
}
