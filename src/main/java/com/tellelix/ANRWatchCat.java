/*
 * Watches an Android app's UI thread for hangs and, when a hang is confirmed, writes a JSON report
 * of thread stacks to a file, can restart the app, and kills the process. There are two watchers.
 * The early one is configured from SharedPreferences saved on a previous run and acts on the first
 * timeout during startup. The WatcherThread is built by initAnr, started by enable on a
 * single-thread executor, and polls with a timeout chosen by the paused and suspended flags. The
 * static entry points set shared state (flags, ctrl bits, mode, phase, info and ID text). Both
 * watchers read that state, and so do the daemon threads that carry status in their own names.
 * Reports are built on a throwaway executor with a deadline, so a slow stack walk still yields a
 * header-only report.
 */
package com.tellelix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class ANRWatchCat {
    /**
     * Package-private name of the preferences file read and written by saveEarlyConfig,
     * startEarlyWatcher and stopEarlyWatcher.
     */
    static final String PREFS_NAME = "anr_prefs";
    /**
     * Process start in the uptime clock, which excludes deep sleep; awakeSeconds and upField
     * measure from here.
     */
    private static final long mStartUpMs = android.os.Process.getStartUptimeMillis();
    /**
     * Process start in the elapsed-realtime clock, which includes deep sleep; ageSeconds measures
     * from here, so age is at least awake time.
     */
    private static final long mStartAgeMs = android.os.Process.getStartElapsedRealtime();
    /**
     * 1296 seconds in milliseconds, the same boundary upField uses to switch from seconds to
     * minutes; the info thread also slows from 2 s to 60 s renames here.
     */
    private static final long UP_SECONDS_MS = 1296l * 1000;

    /**
     * Stored by setID with dots replaced by commas; the ID thread copies it into its own name as
     * "Id:" plus this value.
     */
    public static String mID = "";
    /**
     * Static copy of setInfo's text with dots replaced by commas, shown at the end of the info
     * thread's name; the raw text goes to the watcher and handler.
     */
    public static String mInfo = "";
    /**
     * Both name threads are interrupted and set to null together by stopInfoThreads; setting an
     * existing thread's reference again is avoided by null checks in the starters.
     */
    public static Thread mInfoThread;
    public static Thread mIdThread;
    /**
     * Set by stopInfoThreads and cleared only when startInfoThread creates a new info thread;
     * while set, updateId creates no ID thread.
     */
    private static volatile boolean mInfoStop = false;
    /**
     * Only advancePhase moves it forward by rank, except noteForegroundLaunch, which may switch
     * between w and h once rank 2 is reached.
     */
    private static volatile char mPhase = 'p'; // startup phase: p/v/u/w/h
    /**
     * Serializes restartApp so concurrent hang and quit paths do not fire two launch intents at
     * once.
     */
    private static final ReentrantLock mRestartLock = new ReentrantLock();
    /**
     * Serializes writeToFile so reports from the early watcher, the watcher and logQuit never
     * interleave in one file.
     */
    private static final ReentrantLock mFileWriteLock = new ReentrantLock();
    /**
     * Guards mMode across enable, disable and lateInit, which also hold the class monitor.
     */
    private static final Object mModeLock = new Object();
    private static final Object mANRLock = new Object();
    /**
     * Bit 1 lets enable start the watcher, bit 2 lets lateInit pass the mode to native code, bit 8
     * makes logQuit restart before killing.
     */
    private static int mMode = 0;
    /**
     * Bit 1 is set by exit; WatcherThread.setFlags reads 2 as paused, 4 as suspended and 8 as
     * offline. The whole value is printed in hex in the info thread name.
     */
    private static int mFlags = 0;
    /**
     * Static bits read here: 0x0100 forces restart while paused, 0x0200 turns off the name
     * threads, 0x0800 ignores setID, 0x1000 skips Runtime.exit. WatcherThread keeps its own copy
     * for its bits.
     */
    private static int mCtrl = 0;  // control flags from ctrl parameter

    // Early watcher -- lightweight JVM-only detection for startup hangs
    // written to "anr_prefs" shared prefs:
    //   "en" early watcher enabled (consumed on next launch)
    //   "ec" consecutive early-timeout count (cleared by stopEarlyWatcher)
    //   "vc" versionCode at time of last write (mismatch = app updated, reset)
    private static volatile boolean mEarlyWatcherActive = false;
    private static Thread mEarlyWatcherThread = null;
    /**
     * Retry count from preferences, copied so the early report header can print it.
     */
    private static int mEarlyRetry = 0;
    /**
     * Set together with mEarlyNoRestart before the report is collected, so the header can print
     * ecnt.
     */
    private static int mEarlyEc = 0;
    private static boolean mEarlyNoRestart = false;
    private static Context mEarlyContext = null;

    /**
     * Created once by initAnr; every static forwarder checks for null, so calls before init only
     * touch static state.
     */
    static ANRWatchCat anrInstance;
    /**
     * Created once by initJUE; forwarders skip it while null.
     */
    static UnhandledExceptionHandler ueInstance;
    /**
     * Budget for threads listed after main and UnityMain in a WatcherThread report;
     * duplicate-main, blocked and mode-selected threads all draw from it.
     */
    static final int MAX_OTHER_THREADS = 24;
    /**
     * Volatile so a listener set on one thread is seen by watcher threads; notifyIncident reads it
     * once into a local before the null check.
     */
    public static volatile IncidentListener incidentListener = null;
    /**
     * Never reset, so at most one incident is delivered per process.
     */
    private static final AtomicBoolean mIncidentFired = new AtomicBoolean(false);

    /**
     * Runs mThread. With only one worker thread, a re-execute from enable queues behind a run
     * still in progress rather than running in parallel.
     */
    private ExecutorService mExecutor;
    public final WatcherThread mThread;

    /**
     * Integer division truncates, e.g. 2999 ms since start gives 2.
     */
    static long awakeSeconds() {
        return (SystemClock.uptimeMillis()-mStartUpMs)/1000;
    }

    /**
     * Includes time the device slept, unlike awakeSeconds.
     */
    static long ageSeconds() {
        return (SystemClock.elapsedRealtime()-mStartAgeMs)/1000;
    }

    // Uptime seconds (or minutes) in base36.
    private static String upField() {
        long upS = (SystemClock.uptimeMillis()-mStartUpMs)/1000;
        // Below 1296 s the value fits in two base-36 digits and is prefixed ';', e.g. 100 s gives
        // ";2S".
        if (upS < 1296) {
            return ";" + Long.toString(upS, 36).toUpperCase(Locale.US);
        } else {
            // Above that it is minutes prefixed ':', e.g. 3000 s is 50 min, giving ":1E". From
            // 46656 minutes (36 cubed) the text is capped at ":ZZZ", so the field never exceeds
            // three digits.
            upS /= 60;
            if(upS < 46656 )
                return ":" + Long.toString(upS, 36).toUpperCase(Locale.US);
            else
                return ":ZZZ";
        }
    }
    /**
     * notifyIncident passes 3 for watcher timeouts and for logQuit with id 0, and 1 for
     * restartActivity and for logQuit with a nonzero id.
     */
    public interface IncidentListener {
        void onIncident(int type);
    }

    /**
     * Raw start times in their own clocks, for callers that compute durations against SystemClock.
     */
    public static long getStartUpMs() { return mStartUpMs; }
    public static long getStartAgeMs() { return mStartAgeMs; }

    public static void notifyIncident(int type) {
        // compareAndSet runs only when a listener exists, so incidents before one is set do not
        // use up the single shot. Anything the listener throws is swallowed so reporting, restart
        // and kill still go on.
        try { IncidentListener l = incidentListener; if (l != null && mIncidentFired.compareAndSet(false, true)) l.onIncident(type); } catch (Throwable t) {}
    }

    /**
     * Invokes the callback synchronously on the caller's thread.
     */
    public static void InvokeProxyCB(ProxyCallback cb) {
		cb.cb();
	}

    // Save watcher config to SharedPreferences (reads PackageInfo directly).
    public static void saveEarlyConfig(boolean enabled, int exit_, int retry_, float timeout,
                                        float interval, String path, String ver, int earlyLimit) {
        // Needs the current Unity activity; with none set, the exception is swallowed and nothing
        // is saved.
        try {
            Context ctx = UnityPlayer.currentActivity.getApplicationContext();
            // vc stays 0 if the package lookup fails; on the next launch startEarlyWatcher
            // compares it with the installed versionCode and clears everything on mismatch.
            int vc = 0;
            try {
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                vc = pi.versionCode;
            } catch (Exception ignored) {}
            SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Timeout and interval are stored in seconds; ex and rc are the exit limit and retry
            // count that startEarlyWatcher compares. apply writes asynchronously.
            p.edit()
                .putBoolean("en", enabled)
                .putInt("ex", exit_)
                .putInt("rc", retry_)
                .putFloat("ti", timeout)
                .putFloat("in", interval)
                .putString("rp", path)
                .putString("ve", ver)
                .putInt("vc", vc)
                .putInt("el", earlyLimit)
                .apply();
        } catch (Exception ignored) {}
    }

    // Early watcher thread: checks UI thread responsiveness during startup.
    // Runs with maximum priority so it is not starved by the hanging thread.
    // Fires dump + restart if the UI thread does not respond within the timeout.
    public static void startEarlyWatcher(final Context context) {
        try {
            startInfoThread();  // ensure "Ic" thread is running

            final SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // Version mismatch means the app was updated -- discard previous data.
            int storedVc = p.getInt("vc", 0);
            int curVc = 0;
            try {
                curVc = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0)
                        .versionCode;
            } catch (Exception ignored) {}
            // A mismatch also drops ec, so the consecutive-timeout count starts over after an
            // update; the watcher itself only starts on a later launch after new settings are
            // saved.
            if (storedVc != curVc) {
                p.edit().clear().apply();
                return;
            }

            // Nothing starts unless a previous run saved en=true.
            if (!p.getBoolean("en", false)) return;

            // Consume the flag so it applies to this launch only.
            p.edit().putBoolean("en", false).apply();

            // Skips watching once retries reached the exit limit, e.g. ex=3 and rc=3 returns. ex
            // of 0 or less means no limit.
            final int exit = p.getInt("ex", 0);
            final int retry = p.getInt("rc", 0);
            if (exit > 0 && retry >= exit) return;

            // Defaults are 8 s and 2 s when keys are absent; e.g. 2.5f becomes 2500 ms, and
            // fractions of a millisecond are truncated.
            final long timeoutMs =
                    (long) (p.getFloat("ti", 8.0f) * 1000);
            final long intervalMs =
                    (long) (p.getFloat("in", 2.0f) * 1000);
            final String reportPath = p.getString("rp", null);
            // Without a report path there is nowhere to write, so no thread is started.
            if (reportPath == null || reportPath.isEmpty()) return;
            final Handler handler = new Handler(Looper.getMainLooper());
            // The main looper's thread is the UI thread whose stack the report lists first.
            final Thread uiThread = handler.getLooper().getThread();
            final String reportVer = p.getString("ve", "");
            final int earlyLimit = p.getInt("el", 0);
            // Set before the thread starts so its loop condition holds on the first check.
            mEarlyWatcherActive = true;
            mEarlyRetry = retry;
            // The application context is kept for stopEarlyWatcher, which has no context argument,
            // and for a restart while no activity is set.
            mEarlyContext = context.getApplicationContext();

            mEarlyWatcherThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each round posts a runnable that only counts down a latch. If the main
                    // looper does not run it within timeoutMs, the UI thread is treated as hung,
                    // so a hang is noticed within about interval plus timeout.
                    while (mEarlyWatcherActive) {
                        try {
                            final CountDownLatch latch = new CountDownLatch(1);
                            handler.post(new Runnable() {
                                @Override
                                public void run() { latch.countDown(); }
                            });

                            boolean completed = latch.await(timeoutMs,
                                    TimeUnit.MILLISECONDS);

                            // The flag is rechecked so a stopEarlyWatcher that raced the timeout
                            // suppresses the report and restart.
                            if (!completed && mEarlyWatcherActive) {
                                // Confirmed by timeout -- increment ecnt BEFORE
                                // collecting the report so mEarlyEc / mEarlyNoRestart
                                // are visible inside getEarlyReport.
                                int ec = p.getInt("ec", 0) + 1;
                                // commit writes synchronously, so the count is on disk before
                                // restartFromContext kills the process.
                                p.edit().putInt("ec", ec).commit();
                                mEarlyEc = ec;
                                // With el=2, the first and second consecutive timeouts restart and
                                // the third (ec 3 > 2) does not; el=0 never blocks restart.
                                mEarlyNoRestart = (earlyLimit > 0 && ec > earlyLimit);

                                // Stack collection gets 500 ms; if it takes longer, a header-only
                                // report is written instead.
                                String report = getEarlyReportWithTimeout(uiThread,
                                                                           reportPath, reportVer,
                                                                           500);
                                writeToFile(reportPath, report);
                                notifyIncident(3);
                                // When restart is blocked the flag is cleared and the thread
                                // returns after this single report.
                                if (!mEarlyNoRestart) {
                                    restartFromContext(context);
                                } else {
                                    mEarlyWatcherActive = false;
                                }
                                return;
                            }

                            Thread.sleep(intervalMs);
                        } catch (InterruptedException ignored) {
                            // stopEarlyWatcher interrupts the thread, which ends it whether it is
                            // waiting on the latch or sleeping.
                            return; // normal stop
                        }
                    }
                }
            });
            mEarlyWatcherThread.setName("Earlycat");
            mEarlyWatcherThread.setPriority(Thread.MAX_PRIORITY);
            // Daemon, so this thread alone does not keep the JVM running.
            mEarlyWatcherThread.setDaemon(true);
            mEarlyWatcherThread.start();
        } catch (Exception ignored) {}
    }

    // Stop the early watcher thread.
    // If the early watcher is still active, resets the stored ec to 0.
    public static void stopEarlyWatcher() {
        // ec is reset only while the watcher is still running, i.e. startup passed without a
        // timeout. After a no-restart timeout the flag is already false, so the count is kept for
        // later launches.
        if (mEarlyWatcherActive && mEarlyContext != null) {
            try {
                mEarlyContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit().putInt("ec", 0).apply();
            } catch (Exception ignored) {}
        }
        mEarlyWatcherActive = false;
        // The interrupt wakes the latch wait or sleep, and the run loop returns.
        if (mEarlyWatcherThread != null) {
            mEarlyWatcherThread.interrupt();
            mEarlyWatcherThread = null;
        }
    }

    /**
     * Opens the JSON object and the callstacks array; callers must close both with "]}". device
     * and cpu are written as the literal X.
     */
    private static StringBuilder getEarlyReportHeader(StringBuilder sb, String ver) {
        long now = System.currentTimeMillis();
        sb.append("{\"title\":\"ANR Report\"");
        sb.append(",\"ver\":\"").append(ver).append("\"");
        sb.append(",\"time\":").append(now);
        sb.append(",\"awake\":").append(awakeSeconds());
        sb.append(",\"age\":").append(ageSeconds());
        sb.append(",\"device\":\"X\"");
        sb.append(",\"retry\":").append(mEarlyRetry);
        // ecnt: count of consecutive early-timeout reports.
        // Negative means no restart was taken.
        if (mEarlyEc != 0) {
            // e.g. ec=3 with restart blocked prints "ecnt":-3.
            sb.append(",\"ecnt\":").append(mEarlyNoRestart ? -mEarlyEc : mEarlyEc);
        }
        sb.append(",\"cpu\":\"X\"");
        sb.append(",\"type\":\"EARLY\"");
        sb.append(",\"callstacks\":[");
        return sb;
    }

    /**
     * Runs getEarlyReport on a new single-thread executor and waits at most timeoutMs. On timeout,
     * interruption or failure, the result is the header with an empty callstacks list.
     */
    private static String getEarlyReportWithTimeout(final Thread uiThread,
                                                    final String path,
                                                    final String ver,
                                                    long timeoutMs) {
        ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
        try {
            Future<String> future = singleExecutor.submit(new java.util.concurrent.Callable<String>() {
                @Override
                public String call() {
                    return getEarlyReport(uiThread, path, ver);
                }
            });
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder(512);
            getEarlyReportHeader(sb, ver);
            sb.append("]}");
            return sb.toString();
        } finally {
            // shutdownNow interrupts a collection that is still running and lets the executor end.
            singleExecutor.shutdownNow();
        }
    }

    /**
     * The UI thread, or failing that a thread named main, goes first and UnityMain second, then
     * other BLOCKED threads. A second main-like thread joins the blocked list. Every frame is
     * written, with file and line for non-native frames.
     */
    private static String getEarlyReport(Thread uiThread, String path, String ver) {
        StringBuilder sb = new StringBuilder(512);
        try {
            getEarlyReportHeader(sb, ver);
            Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
            ArrayList<Thread> blocked = new ArrayList<>();
            boolean sep = true;
            // Caps output at 26 threads in total, main and UnityMain included, since count-- is
            // tested before each thread.
            int count = 26;
            Thread mainTh = null;
            Thread unityTh = null;
            for (Thread thread : traces.keySet()) {
                String nm = thread.getName();
                if (thread == uiThread) {
                    if (mainTh == null) mainTh = thread;
                    else blocked.add(thread);
                } else if (nm.equals("main")) {
                    if (mainTh == null) mainTh = thread;
                    else blocked.add(thread);
                } else if (nm.equals("UnityMain")) {
                    unityTh = thread;
                } else if (thread.getState() == Thread.State.BLOCKED) {
                    blocked.add(thread);
                }
            }
            // Ensure main and UnityMain are processed first.
            ArrayList<Thread> priority = new ArrayList<>();
            if (mainTh != null) priority.add(mainTh);
            if (unityTh != null) priority.add(unityTh);
            priority.addAll(blocked);
            for (Thread thread : priority) {
                if (count-- <= 0) break;
                if (!sep) sb.append(",");
                sep = false;
                sb.append("{");
                sb.append("\"name\":\"").append(thread.getName()).append("\"");
                sb.append(",\"state\":\"").append(thread.getState()).append("\"");
                StackTraceElement[] ste = traces.get(thread);
                // The thread came from this snapshot's key set, so its entry exists; an empty
                // stack gets no callstack key.
                if (ste.length > 0) {
                    sb.append(",\"callstack\":[");
                    for (int s = 0; s < ste.length; s++) {
                        if (s > 0) sb.append(",");
                        StackTraceElement st = ste[s];
                        sb.append("{");
                        sb.append("\"func\":\"").append(st.getClassName()).append(".").append(st.getMethodName());
                        if (st.isNativeMethod()) {
                            sb.append(" [native]");
                        } else {
                            sb.append(" [").append(st.getFileName()).append(":").append(st.getLineNumber()).append("]");
                        }
                        sb.append("\"}");
                    }
                    sb.append("]");
                }
                sb.append("}");
            }
            sb.append("]}");
        } catch (Exception e) { /* swallowed -- best-effort */ }
        return sb.toString();
    }

    // ANRWatchCat
    public ANRWatchCat(int[] threadTimeout, int interval, int dumps, int depth, int exit, int retry, int ctrl, String path, String ver) {
        // Also overwrites the static ctrl, so restartApp and killActivity use the same bits as
        // this watcher. The watcher does not run until enable.
        mCtrl = ctrl;
        mExecutor = Executors.newSingleThreadExecutor();
        mThread = new WatcherThread(threadTimeout, interval, dumps, depth, exit, retry, ctrl, path, ver);
    }

    public static void initAnr(float threadTimeout, float threadTimeoutWhenPaused, float threadTimeoutWhenSuspended, float interval, int dumps, int depth, int exit, int retry, int ctrl, String path, String ver) {
        if (anrInstance == null) {
            // Seconds become milliseconds. Zero or negative paused and suspended values fall back
            // to the normal timeout, e.g. 5, 0, 20 gives {5000, 5000, 20000}. Index 0 is normal, 1
            // paused, 2 suspended; only the first call takes effect.
            int[] ts = { (int)(threadTimeout * 1000),
                         (int)((threadTimeoutWhenPaused > 0.0f ? threadTimeoutWhenPaused : threadTimeout) * 1000),
                         (int)((threadTimeoutWhenSuspended > 0.0f ? threadTimeoutWhenSuspended : threadTimeout) * 1000)
            };
            anrInstance = new ANRWatchCat(ts, (int)(interval * 1000), dumps, depth, exit, retry, ctrl, path, ver);
        }
    }

    /**
     * Passes -1 to native code on the UI thread; nothing happens if no activity is set.
     */
    public static void initUE() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                anrCall(-1);
            }
        });
    }

    // UnhandledExceptionHandler
    public static void initJUE(int dumps, int depth, int exit, int retry, int ctrl, String path, String ver) {
    	// Only the first call creates the handler; later calls with other settings are ignored.
    	if (ueInstance == null)
            ueInstance = new UnhandledExceptionHandler(dumps, depth, exit, retry, ctrl, path, ver);
    }

    /**
     * Uses the current activity, else the early watcher's application context. If both are null,
     * the exception is swallowed and false is returned.
     */
    private static boolean restartWithIntent() {
        try {
            Context context = UnityPlayer.currentActivity;
            if (context == null)
                context = mEarlyContext;

            Intent restartIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (restartIntent != null) {
                // CLEAR_TASK with NEW_TASK starts the launch activity in a fresh task; NEW_TASK is
                // required when starting from a non-activity context.
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(restartIntent);
                return true;
            }
        } catch (Exception e) { /* swallowed -- best-effort */ }
        return false;
    }

    // Restart via the given context, then kill this process.
    private static void restartFromContext(Context context) {
        // Used by the early watcher with its own context, so it works before any activity is set.
        try {
            Intent restartIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (restartIntent != null) {
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(restartIntent);
            }
        } catch (Exception e) { /* best-effort restart */ }
        // Runs whether or not an intent was found or started, so this method never returns
        // normally.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Holds the lock for the whole decision and launch. e.g. flags 0x2 (paused) with ctrl 0 skips,
     * while 0x6 (paused and suspended) or ctrl 0x0100 restarts.
     */
    public static void restartApp() {
        mRestartLock.lock();
        try {
            // Skip the restart when paused but not suspended, unless ctrl 0x0100 forces it.
            boolean skipRestart = (mCtrl & 0x0100) == 0
                    && (mFlags & 0x0002) != 0
                    && (mFlags & 0x0004) == 0;
            if (!skipRestart)
                restartWithIntent();
        } catch (Exception e) { /* swallowed -- best-effort */ }
        finally {
            mRestartLock.unlock();
        }
    }

    /**
     * Order matters: the launch intent is sent while the process is still alive, the listener is
     * told type 1, and then the process ends.
     */
    public static void restartActivity() {
        // Try to restart before killing this activity.
        restartApp();
        notifyIncident(1);
        // Kill activity.
        killActivity();
    }

    public static void killActivity() {
        // Runtime.exit runs shutdown hooks and does not return, so killProcess is reached only
        // when ctrl 0x1000 is set.
        if ((mCtrl & 0x1000) == 0) Runtime.getRuntime().exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Kills from a new thread after tm ms so the caller can return first; an interrupt cuts the
     * wait short and still kills.
     */
    public static void killActivity(final int tm) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(tm);
                } catch (InterruptedException e) { /* interrupted */ }
                killActivity();
            };
        }).start();
    }

    private static native int gwpCall();

    /**
     * Without a watcher only the incident is sent and the process is not killed here. With one,
     * mode bit 8 decides whether it restarts before killing.
     */
    public static void logQuit(int id) {
        notifyIncident(id != 0 ? 1 : 3);
        if (anrInstance != null)
            anrInstance.mThread.logQuit((mMode & 8) != 0 ? true : false, id);
    }

    public static void setID(String tag) {
        // ctrl 0x0800 ignores IDs entirely; a null tag is stored as empty.
        if ((mCtrl & 0x0800) != 0) return;
        mID = tag != null ? tag.replace('.', ',') : "";
        // Moves the phase to u only from p or v; w and h already rank as high.
        advancePhase('u');
        updateId();
    }

    /**
     * The watcher and exception handler receive the raw text; only the static copy used in the
     * thread name has dots replaced.
     */
    public static void setInfo(String info) {
        if (anrInstance != null)
            anrInstance.mThread.setInfo(info);
        if (ueInstance != null)
            ueInstance.setInfo(info);
        mInfo = info != null ? info.replace('.', ',') : "";
        advancePhase('u');
        updateInfo();
    }

    public static void startInfoThread() {
        // Does nothing when ctrl 0x0200 is set or a thread exists. When called from
        // startEarlyWatcher before the watcher is constructed, mCtrl is still 0, so the thread
        // starts.
        if ((mCtrl & 0x0200) == 0 && mInfoThread == null) {
            mInfoStop = false;
            mInfoThread = new Thread(new Runnable() {
                @Override  // Name thread with information.
                public void run() {
                    Thread thread = Thread.currentThread();
                    while (!mInfoStop) {
                        // Fast flush during the first 1296 seconds, then every minute.
                        long elapsed = SystemClock.uptimeMillis() - mStartUpMs;
                        long interval = (elapsed < UP_SECONDS_MS) ? 2000 : 60000;
                        // e.g. phase u, flags 0x2, 100 s uptime and info "lvl3" give the name
                        // "Ic:u2;2S:lvl3".
                        thread.setName(String.format(
                            Locale.US,
                            "Ic:%c%X%s:%s",
                            mPhase,
                            mFlags,
                            upField(),
                            mInfo));
                        try {
                            // refreshInfo interrupts this sleep, so a change is shown at once
                            // instead of at the next tick.
                            Thread.sleep(interval);
                        } catch (InterruptedException e) { /* interrupted */ }
                    }
                }
            });
            mInfoThread.setDaemon(true);
            mInfoThread.start();
        }
    }

    /**
     * Moves p to v; has no effect once the phase is v or later.
     */
    public static void noteActivityCreated() {
        advancePhase('v');
    }

    public static void noteForegroundLaunch(boolean colorWarm) {
        // Ignored while the phase is p or v. From rank 2 on it may switch freely between w and h,
        // which reportTags adds to WatcherThread reports.
        if (phaseRank(mPhase) < 2) return;
        mPhase = colorWarm ? 'w' : 'h';
        refreshInfo();
    }

    /**
     * Returns "w" or "h" only; other phases give an empty string, so getReportHeader writes no
     * tags key.
     */
    static String reportTags() {
        char phase = mPhase;
        return (phase == 'w' || phase == 'h') ? String.valueOf(phase) : "";
    }

    /**
     * u, w and h all rank 2, so advancePhase('u') never overrides w or h.
     */
    private static int phaseRank(char phase) {
        switch (phase) {
            case 'p': return 0;
            case 'v': return 1;
            default: return 2;
        }
    }

    private static void advancePhase(char phase) {
        // Equal or lower rank is ignored, so repeated calls do not refresh the name.
        if (phaseRank(phase) <= phaseRank(mPhase)) return;
        mPhase = phase;
        refreshInfo();
    }

    private static void updateInfo() {
        // If ctrl 0x0200 is set, both name threads are stopped instead.
        if ((mCtrl & 0x0200) == 0) {
            startInfoThread();
            refreshInfo();
        } else {
            stopInfoThreads();
        }
    }

    private static void stopInfoThreads() {
        // The stop flag is set before the interrupts, so the woken loops exit instead of renaming
        // again.
        mInfoStop = true;
        if (mInfoThread != null) {
            mInfoThread.interrupt();
            mInfoThread = null;
        }
        if (mIdThread != null) {
            mIdThread.interrupt();
            mIdThread = null;
        }
    }

    /**
     * Wakes the info thread so it renames with current values; does nothing if it is not running.
     */
    private static void refreshInfo() {
        if (mInfoThread != null) {
            mInfoThread.interrupt();
        }
    }

    private static void updateId() {
        // Skipped with ctrl 0x0200 or after stopInfoThreads, so IDs cannot revive a stopped
        // thread.
        if ((mCtrl & 0x0200) != 0 || mInfoStop) return;
        if (mIdThread == null) {
            mIdThread = new Thread(new Runnable() {
                @Override  // Name thread with identification.
                public void run() {
                    Thread thread = Thread.currentThread();
                    while (!mInfoStop) {
                        thread.setName("Id:" + mID);
                        try {
                            // Sleeps indefinitely; only the interrupt from the next updateId or
                            // stopInfoThreads triggers another rename.
                            Thread.sleep(Long.MAX_VALUE);
                        } catch (InterruptedException e) { /* interrupted */ }
                    }
                }
            });
            mIdThread.setDaemon(true);
            mIdThread.start();
        } else {
            mIdThread.interrupt();
        }
    }

    public static void setFlags(int flags) {
        // Stored before refreshInfo so the woken info thread prints the new value.
        mFlags = flags;
        refreshInfo();
        if (anrInstance != null)
            anrInstance.mThread.setFlags(flags);
        if (ueInstance != null)
            ueInstance.setFlags(flags);
    }

    /**
     * Bit 1 starts or keeps the watcher; other bits are only stored for lateInit and logQuit.
     */
    public static synchronized void enable(int mode) {
        synchronized (mModeLock) {
            mMode = mode;
            if ((mMode & 1) != 0 && anrInstance != null) {
                // Holding the watcher's monitor makes resume and isStopped one step against its
                // synchronized stop.
                synchronized (anrInstance.mThread) {
                    // resume() clears the stop request first: a watcher still inside its
                    // one-second stop grace keeps running, and one that has stopped (mHasStopped
                    // becomes true only when run() returns) is run again on the executor.
                    anrInstance.mThread.resume();
                    if (anrInstance.mThread.isStopped())
                        anrInstance.mExecutor.execute(anrInstance.mThread);
                }
            }
        }
    }

    public static synchronized void disable() {
        synchronized (mModeLock) {
            // Native code is told -2 first. The watcher then finishes after its current round plus
            // a one-second grace.
            anrCall(-2);
            if (anrInstance != null)
                anrInstance.mThread.stop();
        }
    }

    public static synchronized void lateInit() {
        synchronized (mModeLock) {
            // mMode is read again inside the UI runnable, so an enable in between changes the
            // value passed.
            if ((mMode & 2) != 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        anrCall(mMode);
                    }
                });
            }
        }
    }

    /**
     * Zeroes the watcher's exit limit so it no longer restarts, marks its reports onexit, and sets
     * flag bit 1 in the info name.
     */
    public static synchronized void exit() {
        if (anrInstance != null)
            anrInstance.mThread.exit();
        if (ueInstance != null)
            ueInstance.exit();
        mFlags |= 1;
        refreshInfo();
    }

    public static void cbTime() {
        // Resetting the maximum makes the next poll call acbCall again, since only new maximum
        // delays are reported.
        if (anrInstance != null)
            anrInstance.mThread.mTimeDiff = 0;
    }

    /**
     * Drops the action when no activity is set.
     */
    private static void runOnUiThread(Runnable action) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
            activity.runOnUiThread(action);
    }

    /**
     * After timeoutMs, one thread holds mANRLock forever by sleeping in a loop. A second later the
     * UI thread blocks on the same lock, so both watchers see a hang. The exception is thrown only
     * if the lock is ever acquired.
     */
    public static synchronized void createANR(final int timeoutMs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (timeoutMs > 0) {
                    try {
                        Thread.sleep(timeoutMs);
                    } catch (InterruptedException e) { /* interrupted */ }
                }
                // Create a background thread with a lock
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mANRLock) {
                            while (true) {
                                try {
                                    // Simulate a ANR by holding the lock forever
                                    Thread.sleep(60000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }).start();

                // Ensure the UI thread tries to acquire the same lock, causing deadlock after 1 second
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mANRLock) {
                            // Intentionally trying to acquire the same lock, causing deadlock and ANR
                            throw new IllegalStateException();
                        }
                    }
                }, 1000);
            }
        }).start();
    }

    /**
     * Reading index 2 of a one-element array throws ArrayIndexOutOfBoundsException on a new
     * thread, which goes uncaught there.
     */
    public static void throwBackgroundJavaException() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String string = String.valueOf((new int[1])[2]);
            }
        }).start();
    }

    /**
     * The same out-of-bounds read on the UI thread; nothing runs if no activity is set.
     */
    public static void throwUIThreadJavaException() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String string = String.valueOf((new int[1])[2]);
            }
        });
    }

    /**
     * Thrown on the caller's thread.
     */
    public static void throwRuntimeException() {
        throw new RuntimeException("Uncaught JVM exception");
    }

    /**
     * The out-of-bounds read throws ArrayIndexOutOfBoundsException on the caller's thread.
     */
    public static void throwNativeException() {
        String string = String.valueOf((new int[1])[2]);
    }

    /**
     * The result of the native call is discarded.
     */
    public static void createGWP() {
        gwpCall();
    }

    private static native void anrCall(int mode);
    /**
     * Receives the poll's post time, the time the wait ended, the previous poll's end time, the
     * time the callback ran (0 if it never ran) and the current flags.
     */
    private static native int acbCall(long now, long cur, long last, long cb, long flags);
	/**
	 * Supplies the ue code when getReport is called with a negative ue.
	 */
	private static native int uepCall();

    // Watches the UI thread for hangs.
    class WatcherThread implements Runnable {
        /**
         * Posts to the main looper, whose thread is the one being watched.
         */
        private final Handler mHandler;
        /**
         * Milliseconds, indexed 0 normal, 1 paused, 2 suspended.
         */
        private final int[] mTimeout;
        private final int mInterval;
        /**
         * Zero means a TIMEOUT writes no report, because writeToFile ignores null.
         */
        private final int mReporters;
        /**
         * Frame limit for main, UnityMain and duplicate or blocked threads; the only depth at
         * which file and line are printed.
         */
        private final int mDepth;
        /**
         * Restart happens only while above zero; exit() sets it to 0.
         */
        private int mExit;
        /**
         * Printed in the header; low values turn off the ctrl mode under 0x0020 or 0x0040.
         */
        private final int mRetry;

        /**
         * Own copy, shadowing the static field. getReport may clear its mode bits, and that change
         * lasts for later reports.
         */
        private int mCtrl;
        private final Locale mLoc;
        private final String mPath;
        private final String mVer;

        /**
         * True until run starts and again after run returns; enable re-executes the watcher only
         * when this is true.
         */
        private boolean mHasStopped;
        /**
         * Set by stop and cleared by resume; run honors it only after a one-second grace.
         */
        private boolean mShouldStop;
        private boolean mIsExit;
        private boolean mPaused;
        private boolean mSuspended;
        /**
         * Starts true, so reports say offline until setFlags clears bit 8.
         */
        private boolean mOffline;
        private String mInfo;
        /**
         * Largest UI delay reported to native code so far; cbTime resets it to 0.
         */
        public long mTimeDiff;

        public WatcherThread(int[] threadTimeout, int threadInterval, int dumps,
                             int threadDepth, int threadExit, int retry, int ctrl, String path, String version) {
            mHasStopped = true;
            mShouldStop = false;
            mIsExit = false;
            mPaused = false;
            mSuspended = false;
            mOffline = true;
            mHandler = new Handler(Looper.getMainLooper());
            mTimeout = threadTimeout;
            mInterval = threadInterval;
            mReporters = dumps;
            mDepth = threadDepth;
            mExit = threadExit;
            mRetry = retry;
            mCtrl = ctrl;
            mLoc = Locale.US;
            mPath = path;
            mVer = version;
        }

        /**
         * The first round starts at once, with interval 0. Each round posts a CallbackThread and
         * waits up to the timeout for the current pause state.
         */
        @Override
        public void run() {

            mHasStopped = false;
            Thread thread = Thread.currentThread();
            thread.setName("Watchcat");
            thread.setPriority(Thread.MAX_PRIORITY);
            Thread uiThread = mHandler.getLooper().getThread();

            // Callback to record elapsed time
            long tsPrev = 0;
            int interval = 0;
            try {
                while (!Thread.interrupted()) {
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) { /* interrupted */ }
                    interval = mInterval;
                    CallbackThread cb = new CallbackThread();
                    mHandler.post(cb);
                    // Suspended wins over paused; e.g. flags 0x6 use index 2.
                    long timeout = mTimeout[mSuspended ? 2 : mPaused ? 1 : 0];
                    long ts = System.currentTimeMillis();
                    cb.await(timeout);
                    long tsCalled = System.currentTimeMillis();
                    long whileDiff = tsCalled - ts;
                    // After a slow but not missed callback, the next round starts without sleeping
                    // so the UI is rechecked at once.
                    if (whileDiff > timeout)
                        interval = 0;
                    // Only a new maximum reaches acbCall, e.g. delays of 120, 80 and 300 ms call
                    // it for 120 and 300. tsPrev is updated either way.
                    if (whileDiff > mTimeDiff) {
                        mTimeDiff = whileDiff;
                        acbCall(ts, tsCalled, tsPrev, cb.time(), mFlags);
                        tsPrev = tsCalled;
                    } else {
                        tsPrev = tsCalled;
                    }
                    // isDone is checked instead of await's result, so a callback that ran just
                    // after the deadline still counts as done.
                    if (!cb.isDone()) {
                        notifyIncident(3);
                        boolean restartFirst = (mCtrl & 0x2000) != 0;
                        // With ctrl 0x2000, restart before writing the report.
                        if (mExit > 0 && restartFirst)
                            restartApp();
                        // Collection is capped at 500 ms; ue -1 makes getReport ask uepCall.
                        String dump = (mReporters != 0) ? getReportWithTimeout(uiThread, "TIMEOUT", -1, 500) : null;
                        writeToFile(mPath, dump);
                        // Otherwise restart after persisting the report.
                        if (mExit > 0 && !restartFirst)
                            restartApp();
                        // The process is killed even when mExit is 0, so every confirmed hang ends
                        // the app.
                        killActivity();
                    }
                    // Stop thread to free CPU.
                    if (mShouldStop) {
                        // resume() during this second cancels the stop. An interrupt here ends the
                        // loop through the outer catch.
                        Thread.sleep(1000);
                        if (mShouldStop)
                            break;
                    }
                }
            } catch (InterruptedException e) { /* interrupted */ }
            // Set on every exit path, so enable can start the watcher again.
            mHasStopped = true;
        }

        /**
         * id is passed as the ue code and 2 s are allowed for the dump. Restart needs both mExit >
         * 0 and the caller's flag; the kill always follows.
         */
        public void logQuit(boolean restart, int id) {
            // Log application stopped with signal number
            Thread dumpThread = mHandler.getLooper().getThread();
            String dump = getReportWithTimeout(dumpThread, "QUIT", id, 2000);
            writeToFile(mPath, dump);
            if (mExit > 0 && restart)
                restartApp();
            killActivity();
        }

        private StringBuilder getReportHeader(StringBuilder builder, String type, int ue) {
            long now = System.currentTimeMillis();
            builder.append("{\"title\":\"ANR Report\"");
            builder.append(",\"ver\":\"").append(mVer).append("\"");
            builder.append(",\"time\":").append(now);
            builder.append(",\"awake\":").append(awakeSeconds());
            builder.append(",\"age\":").append(ageSeconds());
            if (mIsExit)
                builder.append(",\"onexit\":true");
            // paused 2 means paused and suspended; suspended without paused writes nothing.
            if (mPaused)
                builder.append(mSuspended ? ",\"paused\":2" : ",\"paused\":1");
            if (mOffline)
                builder.append(",\"offline\":true");
            // Only a positive code marks ue; 0 from uepCall or logQuit writes nothing.
            if (ue > 0)
                builder.append(",\"ue\":true");
            String tags = ANRWatchCat.reportTags();
            if (!tags.isEmpty())
                builder.append(",\"tags\":\"").append(tags).append('"');
            builder.append(",\"device\":\"X\"");
            builder.append(",\"retry\":").append(mRetry);
            builder.append(",\"cpu\":\"X\"");
            builder.append(",\"type\":\"").append(type).append("\"");
            builder.append(",\"info\":\"").append(mInfo != null ? mInfo : "").append("\"");
            builder.append(",\"callstacks\":[");
            return builder;
        }

        /**
         * The fallback appends '*' to the type, e.g. "TIMEOUT*", marking a header-only report when
         * collection timed out or failed.
         */
        private String getReportWithTimeout(Thread dumpThread, String type, int ue, long timeoutMs) {
            ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
            try {
                Future<String> future = singleExecutor.submit(new java.util.concurrent.Callable<String>() {
                    @Override
                    public String call() {
                        return getReport(dumpThread, type, ue);
                    }
                });
                return future.get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // Timeout or other error -- return fallback report
                StringBuilder builder = new StringBuilder(512);
                getReportHeader(builder, type + "*", ue).append("]}");
                return builder.toString();
            } finally {
                singleExecutor.shutdownNow();
            }
        }

        private String getReport(Thread dumpThread, String type, int ue) {
             Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
             // A non-negative value, such as logQuit's id, is used as given; -1 asks native code.
             int ueCode = ue >= 0 ? ue : uepCall();
             // Collect main, UnityMain and blocked threads first; others depend on the ctrl mode.
             StringBuilder builder = new StringBuilder(8192);
             boolean formatNextThread = true;
             getReportHeader(builder, type, ueCode);
             if (allStackTraces != null) {
                // Fall back to the default mode while the retry count is low.
                if ((mCtrl & 0x0020) != 0 && mRetry < 2)
                    mCtrl = mCtrl & ~0x0003;
                else if ((mCtrl & 0x0040) != 0 && mRetry < 3)
                    mCtrl = mCtrl & ~0x0003;
                int ctrlMode = mCtrl & 0x0003;
                // Mode 2 keeps 4 frames and mode 3 keeps 2; modes 0 and 1 use mDepth for other
                // threads.
                int stackDepth = (ctrlMode == 2) ? 4
                               : (ctrlMode == 3) ? 2
                               : mDepth;
                Thread mainThread = null;
                Thread unityThread = null;
                ArrayList<Thread> mainOrBlocked = new ArrayList<>();
                ArrayList<Thread> otherThreads = new ArrayList<>();
                for (Thread thread:allStackTraces.keySet()) {
                    String tname = thread.getName();
                    // Identity with the watched thread is tried before the name main, so a renamed
                    // UI thread is still found.
                    if (thread == dumpThread) {
                        if (mainThread == null) mainThread = thread;
                        else mainOrBlocked.add(thread);  // duplicate main is reported with blocked threads
                    } else if (tname.equals("main")) {
                        if (mainThread == null) mainThread = thread;
                        else mainOrBlocked.add(thread);
                    } else if (tname.equals("UnityMain")) {
                        unityThread = thread; // Prioritize UnityMain after Main
                    } else if (thread.getState() == Thread.State.BLOCKED) {
                        // Report all BLOCKED threads regardless of mode.
                        mainOrBlocked.add(thread);
                    } else if (ctrlMode == 1) {
                        // Mode 1: capture only threads with com.tellelix.* frames.
                        StackTraceElement[] s = allStackTraces.get(thread);
                        for (int i = 0; i < s.length; i++) {
                            if (s[i].getClassName().startsWith("com.tellelix.")) {
                                otherThreads.add(thread);
                                break;
                            }
                        }
                    } else if (ctrlMode == 2) {
                        // Mode 2: capture RUNNABLE threads not idling in nativePollOnce.
                        if (thread.getState() == Thread.State.RUNNABLE) {
                            StackTraceElement[] s = allStackTraces.get(thread);
                            if (s.length > 0 && !s[0].getMethodName().equals("nativePollOnce"))
                                otherThreads.add(thread);
                        }
                    } else if (ctrlMode == 3) {
                        // Mode 3: all threads, depth 2.
                        otherThreads.add(thread);
                    }
                }

                if (mainThread != null) {
                    StackTraceElement[] stack = allStackTraces.get(mainThread);
                    if (shouldSuppressReport(mainThread, stack)) {
                        // A null report makes writeToFile skip; the caller still restarts and
                        // kills.
                        return null;
                    }
                    appendThread(builder, mainThread, stack, mDepth, true);
                    formatNextThread = false;
                }

                if (unityThread != null) {
                    StackTraceElement[] stack = allStackTraces.get(unityThread);
                    appendThread(builder, unityThread, stack, mDepth, formatNextThread);
                    formatNextThread = false;
                }

                // Duplicate-main and blocked threads come before mode-selected ones and share one
                // budget, e.g. 30 blocked threads leave no room for others.
                int threadCount = MAX_OTHER_THREADS;
                for (Thread thread:mainOrBlocked) {  // Duplicate main and BLOCKED threads.
                    if (threadCount-- <= 0) break;
                    StackTraceElement[] stack = allStackTraces.get(thread);
                    appendThread(builder, thread, stack, mDepth, formatNextThread);
                    formatNextThread = false;
                }

                for (Thread thread:otherThreads) {
                    if (threadCount-- <= 0) break;
                    StackTraceElement[] stack = allStackTraces.get(thread);
                    appendThread(builder, thread, stack, stackDepth, formatNextThread);
                    formatNextThread = false;
                }
            }
            builder.append("]}");
            return builder.toString();
        }

        /**
         * With ctrl 0x0080, while paused but not suspended, a main thread BLOCKED with a
         * CallbackThread frame on top yields no report.
         */
        private boolean shouldSuppressReport(Thread thread, StackTraceElement[] stack) {
            return (mCtrl & 0x0080) != 0
                && mPaused
                && !mSuspended
                && thread.getState() == Thread.State.BLOCKED
                && thread.getName().equals("main")
                && stack != null
                && stack.length > 0
                && stack[0].getClassName().startsWith("com.tellelix.ANRWatchCat$CallbackThread");
        }

        private void appendThread(StringBuilder builder,
                                  Thread thread,
                                  StackTraceElement[] stack,
                                  int frameLimit,
                                  boolean first) {
            // first suppresses the leading comma, so the callers track it with formatNextThread.
            if (!first) builder.append(",");
            builder.append("{");
            builder.append("\"name\":\"").append(thread.getName()).append("\"");
            builder.append(",\"state\":\"").append(thread.getState()).append("\"");
            if (stack != null && stack.length > 0) {
                builder.append(",\"callstack\":[");
                try {
                    // At most frameLimit frames; file and line only at full depth.
                    int limit = stack.length < frameLimit ? stack.length : frameLimit;
                    for (int j = 0; j < limit; j++) {
                        if (j != 0) builder.append(",");
                        StackTraceElement s = stack[j];
                        builder.append("{");
                        builder.append("\"func\":\"").append(s.getClassName()).append(".").append(s.getMethodName());
                        if (s.isNativeMethod()) {
                            builder.append(" [native]");
                        } else if (frameLimit == mDepth) {
                            builder.append(" [").append(s.getFileName()).append(":").append(s.getLineNumber()).append("]");
                        }
                        builder.append("\"}");
                    }
                } catch (Exception e) { /* swallowed -- stack trace may disappear */ }
                builder.append("]");
            }
            builder.append("}");
        }

        /**
         * Synchronized with resume and isStopped, which enable calls under this object's monitor.
         */
        synchronized void stop() {
            mShouldStop = true;
        }

        synchronized boolean isStopped() {
            return mHasStopped;
        }

        synchronized void resume() {
            mShouldStop = false;
        }

        synchronized void exit() {
            mExit = 0;
            mIsExit = true;
        }

        void setInfo(String info) {
            mInfo = info;
        }

        /**
         * Bit 1 (exit) is not read here; exit() sets mIsExit separately.
         */
        void setFlags(int flags) {
            mPaused = (flags & 0x0002) != 0;
            mSuspended = (flags & 0x0004) != 0;
            mOffline = (flags & 0x0008) != 0;
        }
    }

    // UI thread callback recording when it ran.
    class CallbackThread implements Runnable {
        /**
         * Written on the UI thread; stays 0 if the callback never ran.
         */
        private long mTime;
        private final CountDownLatch latch = new CountDownLatch(1);
        private volatile boolean mDone = false;

        @Override
        public void run() {
            // mTime is written before the volatile mDone and the latch, so a reader that sees done
            // also sees the time.
            mTime = System.currentTimeMillis();
            mDone = true;
            latch.countDown();
        }

        /**
         * The timeout and an interrupted wait both return false.
         */
        boolean await(long timeoutMs) {
            try {
                return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        }

        long time() {
            return mTime;
        }

        boolean isDone() {
            return mDone;
        }
    }

    public static void writeToFile(String path, String content) {
        // Null content writes nothing. The file is overwritten, not appended, and any I/O failure
        // is swallowed.
        if (content != null) {
            mFileWriteLock.lock();
            try (FileOutputStream fos = new FileOutputStream(path)) {
                fos.write(content.getBytes("UTF-8"));
            } catch (Exception e) { /* swallowed -- file write is best-effort */ }
            finally {
                mFileWriteLock.unlock();
            }
        }
    }
}
