/*
 * Small working replacement for the emulator detector library com.framgia.android.emulator (no
 * registry here serves it). It decides from the device's build properties alone (fingerprint, model,
 * manufacturer, product, hardware), matching the names that emulator images carry, and answers the
 * listener at once on the calling thread.
 */
package com.framgia.android.emulator;

import android.content.Context;
import android.os.Build;

public final class EmulatorDetector {

    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }

    private EmulatorDetector() {
    }

    public static EmulatorDetector with(Context context) {
        return new EmulatorDetector();
    }

    public void detect(OnEmulatorDetectorListener listener) {
        if (listener != null) {
            listener.onResult(checkBuild());
        }
    }

    private static boolean checkBuild() {
        return has(Build.FINGERPRINT, "generic") || has(Build.FINGERPRINT, "emulator")
                || has(Build.MODEL, "google_sdk") || has(Build.MODEL, "emulator")
                || has(Build.MODEL, "android sdk built for")
                || has(Build.MANUFACTURER, "genymotion")
                || has(Build.PRODUCT, "sdk") || has(Build.PRODUCT, "vbox86p") || has(Build.PRODUCT, "emulator")
                || has(Build.HARDWARE, "goldfish") || has(Build.HARDWARE, "ranchu") || has(Build.HARDWARE, "vbox86");
    }

    private static boolean has(String value, String part) {
        return value != null && value.toLowerCase(java.util.Locale.ROOT).contains(part);
    }
}
