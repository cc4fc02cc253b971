/*
 * Runnable that, when run, closes the given WebActivity2 without a confirmation step and then
 * quits the given HandlerThread's looper, in that order.
 */
package app.callbacks;

import android.os.HandlerThread;

import com.cyrotia.audioguide.ui.activities.WebActivity2;

public final class ActivityQuitRunnable implements Runnable {
    public final WebActivity2 activity;
    public final HandlerThread thread;

    public ActivityQuitRunnable(WebActivity2 webActivity2, HandlerThread handlerThread) {
        this.activity = webActivity2;
        this.thread = handlerThread;
    }

    @Override
    public final void run() {
        this.activity.exitWithoutConfirm();
        this.thread.quit();
    }
}
