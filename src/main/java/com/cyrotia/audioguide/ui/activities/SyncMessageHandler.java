/*
 * Main-thread handler for sync results from the data-management screen: it routes on the message's
 * what value, matching the DBTOSRV (2) and UPDATEALL (1) ids, and logs a label for each.
 */
package com.cyrotia.audioguide.ui.activities;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.objects.SyncTask;

public final class SyncMessageHandler extends Handler {

    public void handleMessage(Message msg) {
        ManageData.log("handleMessage " + msg.what + " , " + msg.arg1);

        String info;

        SyncTask task = (SyncTask) msg.obj;

        if (msg.what == ManageData.SyncType.DBTOSRV.id) {
            // Results without a task or a task box are dropped silently; any other what value is
            // ignored too.
            if (task == null || task.box == null)
                return;

            info = " DBTOSRV ";
        } else {
            if (msg.what == ManageData.SyncType.UPDATEALL.id) {
                if (task == null || task.box == null)
                    return;

                info = " UPDATEALL  ";
            } else {
                return;
            }
        }

        ManageData.log(info);

    }

    public SyncMessageHandler(Looper mainLooper) {
        super(mainLooper);
    }
}
