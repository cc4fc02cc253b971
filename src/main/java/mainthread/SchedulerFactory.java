/*
 * Lazily builds one executor, shared process-wide, that posts each Runnable to a Handler on the
 * main Looper.
 */
package mainthread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Gives the executor that runs work on the Android main thread.
 */
public final class SchedulerFactory {
    private static volatile Executor mainThread;

    public static Executor mainThread() {
        // Double-checked locking: the volatile field publishes the built executor, and the second
        // check stops racing callers from building two.
        if (mainThread == null) {
            synchronized (SchedulerFactory.class) {
                if (mainThread == null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    mainThread = handler::post;
                }
            }
        }
        return mainThread;
    }
}
