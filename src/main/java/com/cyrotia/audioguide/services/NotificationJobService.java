/*
 * Handles JobScheduler jobs for the app. onStartJob does nothing unless the application context is
 * an AGApplication; for job id 46732123 it builds an AsyncTask whose onPostExecute reports the job
 * finished and asks for a reschedule. It returns true on every path, which tells the system the
 * job is still in progress.
 */
package com.cyrotia.audioguide.services;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.cyrotia.audioguide.AGApplication;

import java.util.Objects;

import logging.Logger2;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NotificationJobService extends JobService {

    public static final String TAG = NotificationJobService.class.getName();

    @Override
    public boolean onStartJob(final JobParameters params) {

        Context context = getApplicationContext();
        // Any other context type returns true without finishing the job.
        if (context instanceof AGApplication == false)
            return true;

        AGApplication app = (AGApplication) context;

        Objects.toString(params);

        try {
            // Any other job id falls through the switch and does nothing beyond returning true.
            switch (params.getJobId()) {
                case 46732123: {
                    AsyncTask<String, Float, String> asyncTask = new AsyncTask<String, Float, String>() {
                        @Override
                        protected String doInBackground(String... params) {
                            return "";
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            jobFinished(params, true);
                        }
                    };
                    break;
                }
            }
        } catch (IllegalStateException e) {
            Logger2.logException(TAG, "IllegalStateException @53", e);
        }
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters parameters) {
        return true;
    }
}
