/*
 * Picks a graphics API before the Unity player starts and passes it on as a command-line flag.
 * onCreate asks VkQualityPrestart for a decision, keeps its api value in apiOverride, and hands
 * its info and outcome to VkQualityHealth before calling super.onCreate.
 * updateUnityCommandLineArguments reads apiOverride to append -force-vulkan or -force-gles.
 */
package com.tellelix;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.tellelix.vkquality.VkQualityHealth;
import com.tellelix.vkquality.VkQualityPrestart;
import com.tellelix.vkquality.VkQualityUnityPlayerActivity;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends com.unity3d.player.UnityPlayerActivity implements VkQualityPrestart.Consumer
{
    private static final String TAG = "VKQ";
    // 0 = no override, 1 = OpenGL ES, 2 = Vulkan
    private int apiOverride = VkQualityHealth.OVERRIDE_NONE;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        this._showModYoloToast();

        VkQualityHealth.install(this);
        VkQualityPrestart.Decision decision = VkQualityPrestart.decide(this);
        apiOverride = decision.api;
        VkQualityUnityPlayerActivity.bootInfo = decision.info;
        // Recorded as a boolean, so any api other than 2, including 0, counts as not Vulkan.
        VkQualityHealth.recordBootDecision(this, decision.api == VkQualityHealth.OVERRIDE_VULKAN, decision.userForced);

        super.onCreate(savedInstanceState);
    }

    @Override
    public String updateUnityCommandLineArguments(String cmdLine)
    {
        if (apiOverride == VkQualityHealth.OVERRIDE_VULKAN)
        {
            return appendCommandLineArgument(cmdLine, "-force-vulkan");
        }
        if (apiOverride == VkQualityHealth.OVERRIDE_GLES)
        {
            return appendCommandLineArgument(cmdLine, "-force-gles");
        }
        // Any other value, including the default 0, leaves the arguments untouched.
        return cmdLine;
    }

    private String appendCommandLineArgument(String cmdLine, String argument)
    {
        if (argument == null || argument.isEmpty())
        {
            return cmdLine;
        }
        // With no existing arguments the flag is returned alone, so there is no leading space; for
        // example null plus -force-gles gives -force-gles.
        if (cmdLine == null || cmdLine.isEmpty())
        {
            return argument;
        }
        return cmdLine + " " + argument;
    }


    public void _showModYoloToast()
    {
        String message = "apkportal.example";
        Context context = this;
        int duration = Toast.LENGTH_SHORT;
        Toast.makeText(context, message, duration).show();
    }
}
