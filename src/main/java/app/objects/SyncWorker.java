/*
 * Runnable that applies each task's DataBox to the local ObjectDatabase and reports progress
 * through the job's setState messages. It runs a job only while it is NEW, then moves it to START
 * and reports OKPART or ERRPART for each task. A job with no tasks ends as OKLOCAL, and otherwise
 * the last task's result remains the job's state.
 */
package app.objects;

import android.util.Log;

import java.util.Iterator;

public final class SyncWorker implements Runnable {

    public SyncJob job;

    public SyncWorker(SyncJob job) {
        this.job = job;
    }

    public static void log(String s) {
        Log.d("DBWorker", s);
    }

    @Override
    public final void run() {
        SyncJob syncJob = job;
        log("run : " + syncJob.state + ", " + syncJob.getTasks().size());
        SyncJob job2 = job;
        // A job that has already left NEW is skipped, so a second worker for the same job does
        // nothing.
        if (job2.state != SyncJob.SyncState.NEW) {
            return;
        }
        job2.setState(SyncJob.SyncState.START, null);
        if (job.getTasks().size() == 0) {
            job.setState(SyncJob.SyncState.OKLOCAL, null);
            return;
        }
        log("RQ size : " + job.getTasks().size());
        Iterator<SyncTask> it = job.getTasks().iterator();
        while (it.hasNext()) {
            SyncTask next = it.next();
            try {
                ObjectDatabase.instance.fillObjects(next.box);
                job.setState(SyncJob.SyncState.OKPART, next);
            } catch (Exception e) {
                // A failing task is reported, and the loop goes on with the next task.
                job.setState(SyncJob.SyncState.ERRPART, next);
                log("Exception!!!" + e);
                e.printStackTrace();
            }
        }
    }
}
