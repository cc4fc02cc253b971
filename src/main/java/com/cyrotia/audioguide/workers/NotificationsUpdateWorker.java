/*
 * Background job that asks the shared notification service to synchronize notifications, passing
 * true, then reports success whenever that call returns without throwing.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotia.audioguide.services.FirebaseService;

public class NotificationsUpdateWorker extends Worker {

    public NotificationsUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        FirebaseService.synchronizeNotifications(true);

        return Result.success();
    }
}
