/*
 * Keeps the latest value of a tracked condition and tells registered listeners when it changes.
 * Subclasses start and stop the underlying tracking and read the current value. All listener-set
 * and state changes happen under one lock. setState skips equal values and posts the notification
 * to the main-thread executor, so listeners never run on the caller's thread.
 */
package app.tracker;

import android.content.Context;

import constraint.ConstraintListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import taskexec.TaskExecutor;
import taskexec.WorkerTaskExecutor;

import worklog.TagFormatter;

public abstract class ConstraintTracker<T> {
    public static final String TAG = TagFormatter.createTag("ConstraintTracker");

    public final Context appContext;
    public final TaskExecutor taskExecutor;

    public final Object lock = new Object();
    public final LinkedHashSet<ConstraintListener<T>> listeners = new LinkedHashSet<>();
    /**
     * Guarded by lock. It is null until the first setState call.
     */
    public T state;

    public ConstraintTracker(Context context, TaskExecutor taskExecutor) {
        // Keeps the application context, so the tracker does not hold on to a shorter-lived
        // context passed in.
        this.appContext = context.getApplicationContext();
        this.taskExecutor = taskExecutor;
    }

    /**
     * Removes the listener.
     *
     * @param listener the listener
     */
    public final void removeListener(ConstraintListener<T> listener) {
        synchronized (lock) {
            // Tracking stops only when a listener was actually removed and the set became empty.
            // Removing an unknown listener never stops tracking.
            if (this.listeners.remove(listener) && listeners.isEmpty()) {
                stopTracking();
            }
        }
    }

    /**
     * Sets the new state.
     *
     * @param newState the new state
     */
    public final void setState(final T newState) {
        synchronized (lock) {
            // Values are equal by reference or by equals. Null to null is treated as no change,
            // and null to a value notifies.
            if (state == newState || (state != null && state.equals(newState))) {
                return;
            }
            state = newState;
            // Listeners are copied under the lock, so listeners added or removed afterwards do not
            // affect this dispatch. taskExecutor must be a WorkerTaskExecutor, or the cast throws
            // ClassCastException.
            List<ConstraintListener<T>> l = new ArrayList<>(listeners);
            ((WorkerTaskExecutor) taskExecutor).mainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (ConstraintListener<T> listener : l) {
                        // Reads the field when the task runs, not newState. If the state changes
                        // again before then, listeners see the newer value.
                        listener.onConstraintChanged(state);
                    }
                }
            });
        }
    }

    /**
     * Initializes tracking.
     */
    public abstract void startTracking();

    /**
     * Removes tracking.
     */
    public abstract void stopTracking();

    /**
     * Returns the latest state.
     *
     * @return the latest state
     */
    public abstract T readState();
}
