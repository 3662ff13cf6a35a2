/* Stand-in for the Unity engine's error log: writes to android.util.Log. */
package fp;

import android.util.Log;

public final class ErrorLog {
    private ErrorLog() {}

    public static void error(String message) {
        Log.e("Unity", message);
    }
}
