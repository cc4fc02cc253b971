/*
 * Broadcast receiver that only logs each broadcast it gets; it does not itself start or restart
 * any service.
 */
package com.cyrotia.audioguide.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServiceStopReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ServiceStopReceiver", "onReceive: SERVICE RESTARTED.....");
    }
}
