/*
 * Small working replacement for the VkQuality library (no registry here serves it). It has no device
 * list: it decides from the platform alone. StartVkQualityWithFlags fails with -2 (no Vulkan) when the
 * package manager lacks the system feature android.hardware.vulkan.version. GetVkQuality gives 3 (old
 * device, GLES) below Android 10, 2 (future Android, Vulkan) above Android 14, and 5 (no device match,
 * GLES) otherwise; before a start or after StopVkQuality it gives -1.
 */
package com.google.android.games.vkquality;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class VKQuality {
    private final Context context;
    private boolean started;

    public VKQuality(Context context) {
        this.context = context;
    }

    public int StartVkQualityWithFlags(String assetsFilename, int flags) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION)) {
            return -2;
        }
        started = true;
        return 0;
    }

    public int GetVkQuality() {
        if (!started) return -1;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 3;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return 2;
        return 5;
    }

    public void StopVkQuality() {
        started = false;
    }
}
