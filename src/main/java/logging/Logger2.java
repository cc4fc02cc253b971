/*
 * Static pass-throughs to android.util.Log under the caller's tag. The error, logException,
 * exception and logError methods all write at ERROR level, warn at WARN, log at INFO, debug at
 * DEBUG, and wtf goes to Log.wtf. When a throwable is given, it is passed along with the message.
 */
package logging;

import android.util.Log;

/**
 * Logging facade of the app. Every call goes to android.util.Log under the caller's tag.
 */
public final class Logger2 {

    /**
     * Every error-style overload here ends in Log.e, so picking one over another changes nothing
     * in the output.
     */
    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logException(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public static void exception(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public static void logError(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Despite its name, log writes at INFO rather than DEBUG, with the throwable passed to Log.i.
     */
    public static void log(String tag, String message, Throwable error) {
        Log.i(tag, message, error);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void wtf(String tag, String message) {
        Log.wtf(tag, message);
    }
}
