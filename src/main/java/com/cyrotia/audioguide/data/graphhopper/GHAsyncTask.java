package com.cyrotia.audioguide.data.graphhopper;

import android.os.AsyncTask;

/**
 * AsyncTask whose background work may throw: the error is kept and the task finishes with a null
 * result, so onPostExecute can ask hasError and report it.
 */
public abstract class GHAsyncTask<A, B, C> extends AsyncTask<A, B, C> {
    private Throwable error;

    public abstract C saveDoInBackground(A... params) throws Exception;

    @Override
    public final C doInBackground(A... params) {
        try {
            return saveDoInBackground(params);
        } catch (Throwable t) {
            error = t;
            return null;
        }
    }

    public boolean hasError() {
        return error != null;
    }

    public Throwable getError() {
        return error;
    }

    public String getErrorMessage() {
        if (hasError()) {
            return error.getMessage();
        }
        return "No Error";
    }

    /** Publishes progress of the task from outside it, e.g. from a download listener. */
    @SuppressWarnings("unchecked")
    public static <B> void publishUpdate(GHAsyncTask<?, B, ?> task, B[] values) {
        task.publishProgress(values);
    }
}
