/* Stand-in for the Unity engine's logcat helper: writes to android.util.Log at the given priority. */
package vk;

import android.util.Log;

public final class Logcat {
    private Logcat() {}

    public static void log(int priority, String message) {
        Log.println(priority, "Unity", String.valueOf(message));
    }
}
