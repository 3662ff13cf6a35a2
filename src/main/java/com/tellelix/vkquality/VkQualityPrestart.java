package com.tellelix.vkquality;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.games.vkquality.VKQuality;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import static com.tellelix.vkquality.VkQualityHealth.OVERRIDE_GLES;
import static com.tellelix.vkquality.VkQualityHealth.OVERRIDE_NONE;
import static com.tellelix.vkquality.VkQualityHealth.OVERRIDE_VULKAN;

/**
 * Runs the Vulkan-vs-GLES decision for a {@link VkQualityUnityPlayerActivity} or
 * {@link Consumer} launcher (such as {@code MainActivity}) on background threads
 * and hands the results over through a {@link Seed}.
 *
 * <p>The work is split into two legs:
 * <ul>
 *   <li>a <b>base</b> leg — resolves the user override and scans the boot-gate
 *       marker ({@link VkQualityHealth}). It is started from the ContentProvider in
 *       the main process when the launcher activity consumes the decision, or from
 *       {@link #claimOrStart} otherwise.</li>
 *   <li>a <b>probe</b> leg — {@code StartVkQualityWithFlags("", 0)} →
 *       {@code GetVkQuality()} → {@code StopVkQuality()}. It is started on demand by
 *       {@link #ensureProbe}.</li>
 * </ul>
 * Both legs publish their results under {@link Seed#lock} and wake waiters with
 * {@code notifyAll}.
 */
public final class VkQualityPrestart {

    private static final String TAG = "VKQ";
    // Unused flag: the probe leg is started from ensureProbe, not at prestart.
    private static final boolean PROBE_AT_PRESTART = false;

    /** The cached Vulkan decision stays fresh for this long after a probe. */
    private static final long PROBE_FRESH_MS = 60_000L;


    private VkQualityPrestart() { }

    /**
     * Holds both legs' results under a wait/notify monitor, plus the handoff
     * state. The {@code base*} fields are filled by the base leg, the
     * {@code probe*} fields by the probe leg.
     */
    static final class Seed {
        final Object lock = new Object();
        // --- base leg ---
        boolean baseDone;
        int userOverride = OVERRIDE_NONE;
        // --- probe leg ---
        boolean probeDone;
        boolean probeSpawned;
        boolean probeUsable;
        long probeTsElapsed;
        int probeApi = OVERRIDE_NONE;
        String probeInfo = "g.u";
        // --- handoff ---
        boolean claimed;     // the activity claimed this seed
    }

    /**
     * Called from the ContentProvider. In the main process, when the launcher
     * activity is a {@link VkQualityUnityPlayerActivity} or a {@link Consumer},
     * starts the base leg once and keeps its seed for the activity to claim.
     */
    public static void prestartFromProvider(Context context) {
        try {
            final Context app = context.getApplicationContext();
            // The provider runs in every process that installs it. Only the main process starts a
            // worker, so other processes spawn no thread.
            if (!isMainProcess(app)) return;                 // per-process isolation
            if (!launcherConsumesDecision(app)) return;      // only the decision-consuming launcher
            synchronized (VkQualityPrestart.class) {
                // The class monitor makes repeated provider calls start at most one base worker.
                // The seed stays here after it is claimed, so a later claim sees claimed=true and
                // starts its own worker.
                if (providerSeed != null) return;            // already spawned
                providerSeed = startBaseWorker(app);
            }
        } catch (Throwable t) {
            // Pre-warm is best-effort: never let a provider-install crash the launch.
        }
    }

    /** Start the one background thread resolving the base leg; returns its seed. */
    private static Seed startBaseWorker(final Context app) {
        final Seed seed = new Seed();
        // The thread starts before the seed is returned. A waiter that arrives after the worker
        // finished still returns at once, because waitFor checks baseDone before waiting.
        new Thread(new Runnable() {
            @Override public void run() { runBaseLegs(app, seed); }
        }, "VkQualityDecide").start();
        return seed;
    }

    /**
     * The activity's claim point. Returns the provider-spawned seed if present and
     * not yet claimed, else starts the base worker from the activity context and
     * returns a new seed.
     */
    static Seed claimOrStart(Context context) {
        Seed seed = null;
        synchronized (VkQualityPrestart.class) {
            // providerSeed is written under the class monitor, so it is read under it too. The
            // claim itself happens under seed.lock, the monitor the worker and waiters share.
            if (providerSeed != null) seed = providerSeed;
        }
        if (seed != null) {
            synchronized (seed.lock) {
                // Only the first claim gets the provider's seed. Any later activity instance gets
                // a fresh base worker.
                if (!seed.claimed) { seed.claimed = true; return seed; }
            }
            // already claimed → fall through to a fresh start
        }
        return startBaseWorker(context.getApplicationContext());
    }

    /**
     * Start the probe leg for the given seed.
     *
     * <p>No-op when a fresh probe reading is already in hand
     * ({@code probeDone && probeUsable} within {@link #PROBE_FRESH_MS}) or when a
     * probe is already running.
     */
    static void ensureProbe(Context context, Seed seed) {
        final Context app = context.getApplicationContext();
        synchronized (seed.lock) {
            // Fresh cache already in hand → nothing to do, no thread.
            if (seed.probeDone && seed.probeUsable
                    && (SystemClock.elapsedRealtime() - seed.probeTsElapsed) <= PROBE_FRESH_MS) {
                return;
            }
            // A probe is already queued/running → don't dispatch a duplicate.
            if (!seed.probeDone && seed.probeSpawned) return;
            // Reset so a previous-but-stale result can't be read as "done".
            seed.probeDone = false;
            seed.probeUsable = false;
            seed.probeSpawned = true;
        }
        new Thread(new Runnable() {
            // With checkNotReady false, a start failure stays usable, with api 0 and an "n.e"
            // code, and is cached like any other reading.
            @Override public void run() { runProbeLeg(app, seed, /*checkNotReady=*/false); }
        }, "VkQualityDecide").start();
    }

    /** What the launcher implements: it takes a {@link #decide} result before Unity starts. */
    public interface Consumer { }

    /** A decided render API: 2 Vulkan, 1 GLES, 0 none; its boot-scheme code; whether the user forced it. */
    public static final class Decision {
        public final int api;
        public final String info;
        public final boolean userForced;

        Decision(int api, String info, boolean userForced) {
            this.api = api;
            this.info = info;
            this.userForced = userForced;
        }
    }

    /**
     * Decides between Vulkan and GLES on the calling (main) thread: the user override, then the
     * boot-gate marker (forces GLES), then the VkQuality probe. Every wait is bounded by
     * {@link VkQualityHealth#getBootBudgetMs}; a timeout falls back to GLES with "g.t".
     */
    public static Decision decide(Context context) {
        // This reuses the provider's worker if it started first, otherwise starts one. Either way
        // the code below waits on this seed.
        Seed seed = claimOrStart(context);
        // One deadline covers both waits, so the probe gets only what the base leg left. It must
        // use uptimeMillis, the clock waitFor compares against.
        long deadline = SystemClock.uptimeMillis() + VkQualityHealth.getBootBudgetMs(context);
        int api;
        String info = "g.t";
        boolean userForced;
        // On a base timeout the result is GLES with "g.t", and the boot gate is not consumed.
        if (waitFor(seed, /*probe=*/false, deadline)) {
            int userOverride;
            synchronized (seed.lock) { userOverride = seed.userOverride; }
            userForced = userOverride != OVERRIDE_NONE;
            if (userForced) {
                api = userOverride == OVERRIDE_VULKAN ? OVERRIDE_VULKAN : OVERRIDE_GLES;
                info = api == OVERRIDE_VULKAN ? "v.U" : "g.U";
                // This is called for its effect only; the user override wins over the gate.
                VkQualityHealth.consumeBootGate(context);
            } else if (VkQualityHealth.consumeBootGate(context) == 1) {
                // Boot gate tripped: force GLES.
                info = "g.h";
                api = OVERRIDE_GLES;
            } else {
                ensureProbe(context, seed);
                if (waitFor(seed, /*probe=*/true, deadline)) {
                    // probeApi is 0 when the VkQuality start failed. That becomes OVERRIDE_NONE
                    // and leaves Unity's command line unchanged.
                    synchronized (seed.lock) { api = seed.probeApi; info = seed.probeInfo; }
                } else {
                    // info stays "g.t" on a probe timeout.
                    api = OVERRIDE_GLES;
                }
            }
        } else {
            userForced = false;
            api = OVERRIDE_GLES;
        }
        return new Decision(api, info, userForced);
    }

    /**
     * Block this (main) thread on the base or probe leg until the seed reports it
     * done or the deadline passes, whichever first. Returns true if the leg
     * finished, false on timeout.
     */
    private static boolean waitFor(Seed seed, boolean probe, long deadline) {
        synchronized (seed.lock) {
            while (probe ? !seed.probeDone : !seed.baseDone) {
                // remaining is recomputed each pass, so spurious wakeups and interrupts never
                // extend the budget.
                long remaining = deadline - SystemClock.uptimeMillis();
                if (remaining <= 0) return false;            // budget exhausted → timeout
                try {
                    // remaining is positive here, so this never becomes wait(0), which would block
                    // with no timeout.
                    seed.lock.wait(remaining);
                } catch (InterruptedException e) {
                    // loop re-checks the flag + deadline
                }
            }
            return true;
        }
    }

    // ---- decision-legs worker ---------------------------------------------

    private static void runBaseLegs(Context context, Seed seed) {
        // Resolve the user override and scan the boot gate, then publish baseDone.
        int userOverride = OVERRIDE_NONE;
        try {
            // An override of 0 means none.
            userOverride = VkQualityHealth.resolveUserOverride(context);
        } catch (Throwable t) { /* internal fault → no override */ }
        // This call has no catch. If it throws, baseDone is never set and the activity's wait ends
        // at the deadline with GLES.
        VkQualityHealth.scanBootGate(context);
        // The override is stored before baseDone under one lock, so a waiter never sees baseDone
        // with the default override.
        synchronized (seed.lock) { seed.userOverride = userOverride; seed.baseDone = true; seed.lock.notifyAll(); }
    }

    private static void runProbeLeg(Context context, Seed seed, boolean checkNotReady) {
        // These defaults apply only if runVkQualityDecision throws: GLES, code "g.x", marked
        // usable so it is cached for PROBE_FRESH_MS.
        int probeApi = OVERRIDE_GLES;
        String probeInfo = "g.x";
        boolean probeUsable = true;
        try {
            // A one-element array serves as the out parameter for the boot code.
            String[] infoOut = new String[]{"g.u"};
            probeApi = runVkQualityDecision(context, infoOut);
            probeInfo = infoOut[0];
            if (checkNotReady && probeInfo.startsWith("n.e")) { probeUsable = false; }  // start failed
        } catch (Throwable t) {
            probeInfo = "g.x";                   // threw
            probeApi = OVERRIDE_GLES;
            probeUsable = true;
        }
        synchronized (seed.lock) {
            seed.probeApi = probeApi;
            seed.probeInfo = probeInfo;
            seed.probeUsable = probeUsable;
            // The timestamp is taken at publish time, so the freshness window counts from the end
            // of the probe.
            seed.probeTsElapsed = SystemClock.elapsedRealtime();
            seed.probeDone = true;
            seed.lock.notifyAll();               // wake the activity regardless of which leg it's waiting on
        }
    }

    // ---- the decision call -------------------------------------------------

    /**
     * Run the one-shot Vulkan-vs-GLES decision.
     *
     * <p>{@code GetVkQuality()} results 0, 1 and 2 choose Vulkan; every other value
     * chooses GLES. When {@code StartVkQualityWithFlags} fails, no API is chosen.
     *
     * @return 2 (Vulkan), 1 (GLES) or 0 (start failed)
     *         ({@code infoOut[0]} gets the boot-scheme code).
     */
    private static int runVkQualityDecision(Context context, String[] infoOut) {
        VKQuality vkQuality = new VKQuality(context);
        int startFlags = 0;
        int status = vkQuality.StartVkQualityWithFlags("", startFlags);
        if (status != 0) {
            // A status of -2 gives "n.e-2". StopVkQuality is not called on this path.
            infoOut[0] = "n." + "e" + status;
            return OVERRIDE_NONE;
        }
        int decision = vkQuality.GetVkQuality();
        infoOut[0] = bootCode(decision);
        // 0 to 2 give 2 (Vulkan). 3 to 6, negative results and any other value give 1 (GLES), with
        // the code "g.u" for values outside 0 to 6.
        int api = (decision == 0
                || decision == 1
                || decision == 2) ? OVERRIDE_VULKAN : OVERRIDE_GLES;
        // This runs only after a result is read. If GetVkQuality throws, it is skipped and the
        // caller records GLES.
        vkQuality.StopVkQuality();
        return api;
    }

    /** Map a {@code GetVkQuality} result to a 3-char boot code. */
    private static String bootCode(int quality) {
        switch (quality) {
            case 0:  return "v.d";
            case 1:  return "v.p";
            case 2:  return "v.f";
            case 3:  return "g.o";
            case 4:  return "g.r";
            case 5:  return "g.n";
            case 6:  return "g.p";
            default: return "g.u";
        }
    }

    @SuppressWarnings("unused")
    private static String recommendationName(int r) {
        switch (r) {
            case 0:   return "VULKAN_BECAUSE_DEVICE_MATCH";
            case 1:   return "VULKAN_BECAUSE_PREDICTION_MATCH";
            case 2:   return "VULKAN_BECAUSE_FUTURE_ANDROID";
            case 3:   return "GLES_BECAUSE_OLD_DEVICE";
            case 4:   return "GLES_BECAUSE_OLD_DRIVER";
            case 5:   return "GLES_BECAUSE_NO_DEVICE_MATCH";
            case 6:   return "GLES_BECAUSE_PREDICTION_MATCH";
            case -2:  return "RECOMMENDATION_NOT_READY";
            case -1:  return "RECOMMENDATION_ERROR_NOT_INITIALIZED";
            default:  return "UNKNOWN(" + r + ")";
        }
    }

    @SuppressWarnings("unused")
    private static String startErrorName(int r) {
        switch (r) {
            case -1: return "ERROR_INITIALIZATION_FAILURE";
            case -2: return "ERROR_NO_VULKAN";
            case -3: return "ERROR_INVALID_DATA_VERSION";
            case -4: return "ERROR_INVALID_DATA_FILE";
            case -5: return "ERROR_MISSING_DATA_FILE";
            default: return "UNKNOWN(" + r + ")";
        }
    }

    /**
     * True when this process's name equals the package name, or when the name
     * can't be determined. Uses {@link Application#getProcessName} on API 28+,
     * else {@code /proc/self/cmdline}.
     */
    private static boolean isMainProcess(Context context) {
        String proc;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            proc = Application.getProcessName();
        } else {
            proc = null;
            try {
                FileInputStream in = new FileInputStream("/proc/self/cmdline");
                try {
                    byte[] buf = new byte[256];
                    // n is -1 for an empty file, so the scan below does not run and proc stays
                    // null. Only the first 256 bytes are read.
                    int n = in.read(buf);
                    int end = 0;
                    while (end < n && buf[end] != 0) end++;
                    if (end > 0) {
                        proc = new String(buf, 0, end, StandardCharsets.UTF_8).trim();
                    }
                } finally {
                    in.close();
                }
            } catch (Throwable ignored) {
                // best-effort — a null proc below leaves this true
            }
        }
        // An unknown name counts as the main process, so prestart is not skipped there.
        if (proc == null) return true;
        return proc.equals(context.getPackageName());
    }

    /**
     * True when the package's launch activity is (a subclass of)
     * {@link VkQualityUnityPlayerActivity} or implements {@link Consumer}, i.e.
     * something will consume the decision. False when it can't be resolved.
     */
    private static boolean launcherConsumesDecision(Context context) {
        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
            if (launch == null || launch.getComponent() == null) return false;
            // initialize=false loads the class without running its static initializers. A missing
            // class lands in the catch and returns false.
            Class<?> declared = Class.forName(launch.getComponent().getClassName(), false,
                    VkQualityPrestart.class.getClassLoader());
            return VkQualityUnityPlayerActivity.class.isAssignableFrom(declared)
                    || Consumer.class.isAssignableFrom(declared);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True when this process is in the foreground ({@code IMPORTANCE_FOREGROUND}
     * or better).
     */
    @SuppressWarnings("unused")
    private static boolean isForegroundImportance() {
        try {
            ActivityManager.RunningAppProcessInfo info =
                    new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            // Lower importance values are more important, so <= FOREGROUND means foreground or
            // above.
            return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The seed started by {@link #prestartFromProvider} and claimed once by
     * {@link #claimOrStart}.
     */
    private static Seed providerSeed;
}
