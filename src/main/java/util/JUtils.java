package util;

import android.util.Log;

/**
 * Shared log level of the player code (android.util.Log priorities).
 */
public final class JUtils {
    public static int logLevel = Log.INFO;
}
