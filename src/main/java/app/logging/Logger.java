package app.logging;

import android.util.Log;

/**
 * Log output of the backup SDK. The tag is public so that a request can name its app id in it.
 */
public class Logger {

    /**
     * Mutable and shared: changing it retags all later output from every class.
     */
    public static String tag = "CsBackup";

    public static void logWarning(String message) {
        Log.w(tag, message);
    }

    public static void logVerbose(String message) {
        Log.v(tag, message);
    }

    public static void logDebug(String message) {
        Log.d(tag, message);
    }

    /**
     * Warning level; logFailure is the error-level variant.
     */
    public static void logException(String message, Throwable exception) {
        Log.w(tag, message, exception);
    }

    public static void logFailure(String message, Throwable exception) {
        Log.e(tag, message, exception);
    }
}
