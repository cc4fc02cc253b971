/*
 * Base class for a unit of sync work: a lazily created list of SyncTasks, an HTTP method, a state,
 * and a Handler that is told of each state change. Subclasses supply parseResponse to read the
 * response stream of one task.
 */
package app.objects;

import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;

public abstract class SyncJob {
    public final int what;
    public final Handler handler;
    public String label;
    public TaskList tasks;
    public SyncState state = SyncState.NEW;
    public HttpWorker.HttpMethod method;
    public abstract boolean parseResponse(SyncTask syncTask, InputStream inputStream);

    public String message = null;

    public final TaskList getTasks() {
        if (this.tasks == null) {
            this.tasks = new TaskList();
        }
        return this.tasks;
    }

    public enum SyncState {
        NEW(1), START(2), WAIT(3),
        OKPART(4), OKLOCAL(5), OKREMOTE(6),
        ERRPART(7), ERRLOCAL(8), ERRREMOTE(9);

        public final int id;

        SyncState(int id) {
            this.id = id;
        }
    }

    public final void setState(SyncState state, SyncTask task) {
        String s = "setState : " + state + " , " + task;
        Log.d(SyncJob.class.getSimpleName(), s);
        this.state = state;

        // Posts with what as the message code, the state's id as arg1 and the task as obj;
        // SyncWorker passes a null task for job-wide states such as START and OKLOCAL.
        handler.obtainMessage(what, state.id, 0, task).sendToTarget();
    }

    public SyncJob(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    public final class TaskList extends ArrayList<SyncTask> {
        @Override
        public final boolean add(SyncTask e) {
            // Null tasks are rejected with a NullPointerException instead of being stored.
            return super.add(Objects.requireNonNull(e));
        }
    }
}
