/*
 * Broadcast receiver that fires the PendingIntent carried in the "activityPendingIntent" extra, so
 * the action is whatever that intent was built to do; a cancelled intent is silently ignored.
 */
package com.cyrotia.audioguide.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CloseButtonReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("activityPendingIntent");

        try
        {
            pendingIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {

        }
    }
}
