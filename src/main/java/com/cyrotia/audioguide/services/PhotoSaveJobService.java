/*
 * Handles content-URI job triggers on API 24 and above, passing the URI to PictureTakenReceiver
 * for the photo job id or to VideoTakenReceiver for the video job id. It acts only when the
 * application context is an AGApplication and at least one URI was reported.
 */
package com.cyrotia.audioguide.services;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.cyrotia.audioguide.AGApplication;

import java.util.Objects;

import logging.Logger2;

@TargetApi(24)
public class PhotoSaveJobService extends JobService {

    public static final String TAG = PhotoSaveJobService.class.getName();

    static {
        new Handler();
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        Context context = getApplicationContext();
        // With any other context type the job ends here without processing and still returns true,
        // as on the normal path.
        if (context instanceof AGApplication == false)
            return true;

        AGApplication ag = (AGApplication) context;

        Uri[] mUris;

        Objects.toString(params);

        mUris = params.getTriggeredContentUris();

        if (!(mUris == null || mUris.length == 0)) {

            if (mUris != null && mUris.length > 0) {
                for (Uri mUri : mUris) {
                    mUri.toString();
                }
            }

            // The job id selects photo or video handling; any other id processes nothing. Each
            // pass hands over the first URI.
            try {
                //if it is triggered by photo
                if (params.getJobId() == 7863457)
                    for (int i = 0; i < mUris.length; i++) {
                        if (mUris.length > 0 && mUris[0] != null) {
                            new PictureTakenReceiver().processPicture(context, mUris[0]);
                        }
                    }
                //if triggered by video
                else if (params.getJobId() == 4566456)
                    for (int i = 0; i < mUris.length; i++) {
                        if (mUris.length > 0 && mUris[0] != null) {
                            new VideoTakenReceiver().processVideo(context, mUris[0]);
                        }
                    }
            } catch (IllegalStateException e) {
                Logger2.error(TAG, "IllegalStateException @53", e);
            }
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job when it is stopped early.
        return true;
    }
}
