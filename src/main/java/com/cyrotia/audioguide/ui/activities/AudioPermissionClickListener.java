/*
 * Dialog button handler that asks the activity for RECORD_AUDIO. The result listener gets this
 * object back, so it can reach the same activity and context once the user answers.
 */
package com.cyrotia.audioguide.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;

public final class AudioPermissionClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final AGActionBarActivity activity;

    public AudioPermissionClickListener(AGActionBarActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.requestPermissions2(new String[] {Manifest.permission.RECORD_AUDIO }, new AudioPermissionResultListener(this));
    }
}
