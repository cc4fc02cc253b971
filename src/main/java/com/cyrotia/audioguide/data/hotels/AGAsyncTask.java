/*
 * Wraps AsyncTask so that each UI-thread lifecycle step is forwarded to a listener that can be
 * swapped at any time. A host sets the listener with setCallbacks and may name the task with
 * setId. Each of the four overridden hooks reads the listener once and does nothing when it is
 * null. Otherwise it calls the overload that takes the sender when an id is set, and the plain one
 * when it is not.
 */
package com.cyrotia.audioguide.data.hotels;

import android.os.AsyncTask;

/**
 * AsyncTask that reports to the TaskCallbacks of the activity hosting it, passing its id (the tag
 * of its TaskHostFragment) so one activity can tell several tasks apart.
 */
public abstract class AGAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * A task calls only one overload of each pair, chosen by whether its id is null, so a listener
     * serving several named tasks receives only the sender variants.
     */
    public interface TaskCallbacks<Params, Progress, Result> {
        void onPreExecute();

        void onPreExecute(String sender);

        void onProgressUpdate(Progress percent);

        void onProgressUpdate(Progress percent, String sender);

        void onCancelled();

        void onCancelled(String sender);

        void onPostExecute(Result result);

        void onPostExecute(Result result, String sender);
    }

    /**
     * volatile, so a listener set from another thread is seen by the hooks; each hook copies it to
     * a local so the null check and the call use the same listener.
     */
    private volatile TaskCallbacks<Params, Progress, Result> callbacks;
    private String id;

    public void setCallbacks(TaskCallbacks<Params, Progress, Result> callbacks) {
        this.callbacks = callbacks;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    protected void onPreExecute() {
        TaskCallbacks<Params, Progress, Result> c = callbacks;
        if (c != null) {
            if (id != null) {
                c.onPreExecute(id);
            } else {
                c.onPreExecute();
            }
        }
    }

    /**
     * final, so subclasses cannot change the forwarding; only values[0] reaches the listener, so
     * publishProgress(a, b) reports just a, and a call with no values reports nothing.
     */
    @SafeVarargs
    @Override
    protected final void onProgressUpdate(Progress... values) {
        TaskCallbacks<Params, Progress, Result> c = callbacks;
        if (c != null && values != null && values.length > 0) {
            if (id != null) {
                c.onProgressUpdate(values[0], id);
            } else {
                c.onProgressUpdate(values[0]);
            }
        }
    }

    @Override
    protected void onCancelled() {
        TaskCallbacks<Params, Progress, Result> c = callbacks;
        if (c != null) {
            if (id != null) {
                c.onCancelled(id);
            } else {
                c.onCancelled();
            }
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        TaskCallbacks<Params, Progress, Result> c = callbacks;
        if (c != null) {
            if (id != null) {
                c.onPostExecute(result, id);
            } else {
                c.onPostExecute(result);
            }
        }
    }
}
