/*
 * Handles the microphone permission answer. On grant it starts audio capture through the activity,
 * using the context held by the click listener. On denial it shows a toast and clears the static
 * audioRecordingStarting flag, so a later recording attempt is not blocked.
 */
package com.cyrotia.audioguide.ui.activities;

import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.audioguide.london.R;

public final class AudioPermissionResultListener extends PermissionRequestListener {

    public final AudioPermissionClickListener clickListener;

    public AudioPermissionResultListener(final AudioPermissionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onPermissionsGranted() {
        clickListener.activity.captureMedia("audio", clickListener.context);
    }

    @Override
    public void onPermissionsDenied() {
        AGActionBarActivity.showToast(clickListener.activity.getResources().getString(R.string.permissions_microphone_access_denied));
        AGActionBarActivity.audioRecordingStarting = false;
    }
}
