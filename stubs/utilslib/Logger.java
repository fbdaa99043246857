/*
 * Stand-in for the Logger of the utilslib helper library, which no registry serves: forwards
 * to android.util.Log.
 */
package utilslib;

import android.util.Log;

public final class Logger {

    private static final String TAG = "Passenger";

    private Logger() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String message, Throwable t) {
        Log.d(TAG, message, t);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
