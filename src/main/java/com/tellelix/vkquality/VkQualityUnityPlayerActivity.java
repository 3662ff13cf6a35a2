package com.tellelix.vkquality;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import static com.tellelix.vkquality.VkQualityHealth.OVERRIDE_GLES;
import static com.tellelix.vkquality.VkQualityHealth.OVERRIDE_NONE;
import static com.tellelix.vkquality.VkQualityHealth.OVERRIDE_VULKAN;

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
    private int apiOverride = OVERRIDE_NONE;

    /**
     * The boot-scheme code telling how the API was chosen: {@code v.U}/{@code g.U}
     * = user override, {@code g.h} = boot gate, {@code g.t} = timed out, otherwise
     * the probe's code.
     */
    public static volatile String bootInfo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Crash/ANR handlers are installed before any of the decision work.
        VkQualityHealth.install(this);

        VkQualityPrestart.Decision decision = VkQualityPrestart.decide(this);
        // This must be set before super.onCreate, because updateUnityCommandLineArguments reads it
        // during that call.
        this.apiOverride = decision.api;
        bootInfo = decision.info;
        // Only api 2 counts as Vulkan; 0 and 1 are both recorded as not Vulkan.
        VkQualityHealth.recordBootDecision(this, decision.api == OVERRIDE_VULKAN, decision.userForced);

        // Decision made → hand off to the Unity player, which reads
        // -force-vulkan/-force-gles from updateUnityCommandLineArguments.
        super.onCreate(savedInstanceState);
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
