/*
 * Background job that asks the shared notification service to request partner context values, then
 * reports success once that call returns, without checking any outcome.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotia.audioguide.services.FirebaseService;

public class SubscribeWorkerCheckContextValues extends Worker {

    public SubscribeWorkerCheckContextValues(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        FirebaseService.requestPartnerContextValues();

        return Result.success();
    }
}
