// Stand-in for the ad SDK (not part of this project, no network): its log, through android.util.Log.
package ir.tapsell.plus;

import android.util.Log;

public class Logger {
    public static void debugLog(boolean always, String tag, String message) {
        Log.d(tag, message);
    }

    public static void errorLog(String tag, String message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }
}
