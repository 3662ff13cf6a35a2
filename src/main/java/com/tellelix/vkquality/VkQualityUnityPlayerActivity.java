package com.tellelix.vkquality;

import android.os.Bundle;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity host activity that decides between Vulkan and GLES before
 * {@code super.onCreate()} and passes the result to Unity as
 * {@code -force-vulkan} / {@code -force-gles} through
 * {@link #updateUnityCommandLineArguments(String)}.
 *
 * <p>Decision order: the user override, then the boot-gate marker (forces GLES),
 * then the VkQuality probe. Every wait is bounded by
 * {@link VkQualityHealth#getBootBudgetMs}; a timeout falls back to GLES.
 */
public class VkQualityUnityPlayerActivity extends UnityPlayerActivity {

    private static final String TAG = "VKQ";

    /**
     * The render API passed to Unity in {@link #updateUnityCommandLineArguments},
     * {@code OVERRIDE_NONE} until decided. Written once on the main thread before
     * {@code super.onCreate()}.
     */
    private int apiOverride = 0;

    /**
     * The boot-scheme code telling how the API was chosen: {@code v.U}/{@code g.U}
     * = user override, {@code g.h} = boot gate, {@code g.t} = timed out, otherwise
     * the probe's code.
     */
    public static volatile String bootInfo = "";

    /** {@link #apiOverride} values. */
    private static final int OVERRIDE_NONE   = 0;
    private static final int OVERRIDE_GLES   = 1;
    private static final int OVERRIDE_VULKAN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Crash/ANR handlers are installed before any of the decision work.
        VkQualityHealth.install(this);

        // This reuses the provider's worker if it started first, otherwise starts one. Either way
        // the code below waits on this seed.
        VkQualityPrestart.Seed seed = VkQualityPrestart.claimOrStart(this);
        // One deadline covers both waits, so the probe gets only what the base leg left. It must
        // use uptimeMillis, the clock waitFor compares against.
        long deadline = SystemClock.uptimeMillis() + VkQualityHealth.getBootBudgetMs(this);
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
                VkQualityHealth.consumeBootGate(this);
            } else if (VkQualityHealth.consumeBootGate(this) == 1) {
                // Boot gate tripped: force GLES.
                info = "g.h";
                api = OVERRIDE_GLES;
            } else {
                VkQualityPrestart.ensureProbe(this, seed);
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
        // This must be set before super.onCreate, because updateUnityCommandLineArguments reads it
        // during that call.
        this.apiOverride = api;
        bootInfo = info;
        // Only api 2 counts as Vulkan; 0 and 1 are both recorded as not Vulkan.
        VkQualityHealth.recordBootDecision(this, api == OVERRIDE_VULKAN, userForced);

        // Decision made → hand off to the Unity player, which reads
        // -force-vulkan/-force-gles from updateUnityCommandLineArguments.
        super.onCreate(savedInstanceState);
    }

    /**
     * Block this (main) thread on the base or probe leg until the seed reports it
     * done or the deadline passes, whichever first. Returns true if the leg
     * finished, false on timeout.
     */
    private boolean waitFor(VkQualityPrestart.Seed seed, boolean probe, long deadline) {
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

    /**
     * Append the decided render-API force to the Unity command line:
     * {@code -force-vulkan} for Vulkan, {@code -force-gles} for GLES, nothing
     * otherwise.
     */
    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        if (apiOverride == OVERRIDE_VULKAN) {
            return appendCommandLineArgument(cmdLine, "-force-vulkan");
        }
        if (apiOverride == OVERRIDE_GLES) {
            return appendCommandLineArgument(cmdLine, "-force-gles");
        }
        // OVERRIDE_NONE: leave the command line untouched so the project's own
        // default backend applies.
        return cmdLine;
    }

    private String appendCommandLineArgument(String cmdLine, String extra) {
        if (extra == null || extra.isEmpty()) return cmdLine;
        // A null or empty command line yields the flag alone, with no leading space.
        if (cmdLine == null || cmdLine.isEmpty()) return extra;
        return cmdLine + " " + extra;
    }
}
