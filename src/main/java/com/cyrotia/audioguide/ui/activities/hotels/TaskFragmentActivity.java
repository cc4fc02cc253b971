/*
 * Base activity that runs AGAsyncTask instances inside a TaskHostFragment that it finds or adds
 * under a tag. Each start method looks the fragment up by tag and, when it is absent, adds it with
 * commit(). If that commit throws IllegalStateException, it falls back to startTaskCommit, which
 * adds the fragment with commitNow. The taskFragment field holds the fragment last looked up or
 * created. All callbacks are empty, and only the two onPostExecute overloads are not final, so
 * subclasses can react to results but not to progress, cancel or start.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.hotels.AGAsyncTask;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public class TaskFragmentActivity <Params, Progress, Result>
        extends AGActionBarActivity implements AGAsyncTask.TaskCallbacks<Params, Progress, Result> {

    public TaskHostFragment<Params, Progress, Result> taskFragment;


    /**
     * Starts a task fragment-attached instance of AGAsyncTask
     * @param task The task instance
     * @param params The params if they are there
     * @param tag The fragment tag
     */
    public final void startTask(
            AGAsyncTask<Params, Progress, Result> task, Params params, String tag) {
        if (tag == null) {
            // Default tag example: task class com.x.LoadTask gives "task_fragmentcom.x.LoadTask".
            // Anonymous or local classes have a null canonical name, so they all share
            // "task_fragmentnull".
            tag = "task_fragment" + task.getClass().getCanonicalName();
        }
        taskFragment = (TaskHostFragment
                <Params, Progress, Result>) getSupportFragmentManager().findFragmentByTag(tag);
        boolean submitScheduled;
        if (taskFragment == null) {
            taskFragment = new TaskHostFragment<>();
            try {
                androidx.fragment.app.FragmentTransaction transaction =
                        getSupportFragmentManager().beginTransaction();
                // Container id 0 adds the fragment without a view, only to host the task.
                transaction.add(0, taskFragment, tag);
                transaction.commit();
                submitScheduled = false;
            } catch (IllegalStateException e) {
                // startTaskCommit repeats the lookup, adds the fragment with commitNow and starts
                // the task itself, so this flag stops the task from starting twice below.
                submitScheduled = true;
                startTaskCommit(task, params, tag);
            }
        } else {
            submitScheduled = false;
        }
        if (!submitScheduled) {
            // After commit() the add is only scheduled, yet the task is handed to the fragment
            // object at once.
            taskFragment.startTask(task, params);
        }
    }

    /**
     * Like startTask(), but the tag is used as given and an
     * IllegalStateException while starting the task is ignored.
     * @param task The submitted task
     * @param params The optional parameters
     * @param tag The fragment tag
     */
    public final void startTaskSafe(AGAsyncTask task, Object params, String tag) {
        boolean submitError;
        taskFragment = (TaskHostFragment<Params, Progress, Result>)
                getSupportFragmentManager().findFragmentByTag(tag);
        if (taskFragment == null) {
            taskFragment = new TaskHostFragment<>();
            try {
                androidx.fragment.app.FragmentTransaction tr =
                        getSupportFragmentManager().beginTransaction();
                tr.add(0, taskFragment, tag);
                tr.commit();
                submitError = false;
            } catch (IllegalStateException ex) {
                ex.toString();
                submitError = true;
                startTaskCommit(task, (Params) params, tag);
            }
        } else {
            submitError = false;
        }
        if (!submitError) {
            try {
                taskFragment.startTask(task, (Params) params);
            } catch (IllegalStateException ex) {
                ex.toString();
            }
        }
    }

    /**
     * Uses the same lookup and default tag as startTask, but adds a missing fragment with
     * commitNow, so it is attached before the task starts. No exception is caught here.
     */
    public final void startTaskCommit(
            AGAsyncTask<Params, Progress, Result> task, Params params, String tag) {
        if (tag == null) {
            tag = "task_fragment" + task.getClass().getCanonicalName();
        }
        taskFragment = (TaskHostFragment
                <Params, Progress, Result>) getSupportFragmentManager().findFragmentByTag(tag);
        if (taskFragment == null) {
            taskFragment = new TaskHostFragment<>();
            androidx.fragment.app.FragmentTransaction transaction =
                    getSupportFragmentManager().beginTransaction();
            transaction.add(0, taskFragment, tag);
            transaction.commitNow();
        }
        taskFragment.startTask(task, params);
    }

    @Override
    public void onPostExecute(Result result) { }

    @Override
    public void onPostExecute(Result result, String sender) { }

    @Override
    public final void onProgressUpdate(Progress percent) { }

    @Override
    public final void onProgressUpdate(Progress percent, String sender) { }

    @Override
    public final void onCancelled() { }

    @Override
    public final void onCancelled(String sender) { }

    @Override
    public final void onPreExecute() { }

    @Override
    public final void onPreExecute(String sender) { }
}
