package app.log;

import android.util.Log;

/**
 * Writes a shielded crash to the log before its report file is saved.
 */
public final class CrashLog {
    public static final String TAG = "CrashLog";

    public static void record(Throwable th) {
        Log.e(TAG, "Shielded crash", th);
    }
}
