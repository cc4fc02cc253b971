package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.cyrotia.audioguide.data.hotels.AGAsyncTask;

import java.util.Objects;

/**
 * Hotels
 * <p>
 * This Fragment manages a single background {@link AGAsyncTask}.
 * <p>
 * When the screen is rotated i.e. when an activity is destroyed and recreated, this Fragment's
 * {@link #onAttach(Activity)} and {@link #onDetach()} methods are called but the Fragment
 * itself is retained (see {@code setRetainInstance(true)}).
 * <p>
 * The background task is started when {@link #startTask(AGAsyncTask, Object)} is called.
 * <p>
 * The background task notify of progress updates, completion, and cancellation via {@link AGAsyncTask.TaskCallbacks}.
 *
 * @param <Params>   the type of the parameters sent to the task upon execution
 * @param <Progress> the type of the progress units published during the background computation
 * @param <Result>   the type of the result of the background computation
 */
public class TaskHostFragment<Params, Progress, Result> extends Fragment {

    public AGAsyncTask<Params, Progress, Result> task;
    public AGAsyncTask.TaskCallbacks<Params, Progress, Result> callbacks;

    /**
     * getTag() must be non-null. Tags starting with "task_fragment" leave the task id unchanged;
     * any other tag becomes the id. Null values throw before the task executes.
     */
    public final void startTask(AGAsyncTask<Params, Progress, Result> aTask, Params values) {
        task = aTask;
        if (!getTag().startsWith("task_fragment")) {
            task.setId(getTag());
        }
        task.setCallbacks(callbacks);
        Objects.requireNonNull(values);
        task.execute(values);
    }

    @Override
    public final void onAttach(Activity activity) {
        // The host activity must implement TaskCallbacks, or this cast throws ClassCastException.
        super.onAttach(activity);
        //noinspection unchecked
        callbacks = (AGAsyncTask.TaskCallbacks<Params, Progress, Result>) activity;
        // After recreation, a retained task is rewired to the new activity.
        if (task != null) {
            if (!getTag().startsWith("task_fragment")) {
                task.setId(getTag());
            }
            task.setCallbacks(callbacks);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment and its task across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Drops the reference to the departing activity so the task does not report to it.
        callbacks = null;
        if (task != null) {
            task.setCallbacks(null);
        }
    }
}
