/*
 * Permission callback that starts a photo capture, a video capture or a sound recorder setup on
 * the activity, chosen by the type string "photo", "video" or "audio". Denied and granted outcomes
 * start the same action. A grant also restarts location updates first, passing 60000. Any other
 * type starts nothing.
 */
package app.callbacks;

import android.content.Context;

import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import app.location.LocationTracker;

public final class MediaPermissionListener extends PermissionRequestListener {
    public final AGActionBarActivity activity;
    public final String type;
    public final Context context;
    public MediaPermissionListener(AGActionBarActivity activity, String type, Context context) {
        this.activity = activity;
        this.type = type;
        this.context = context;
    }
    @Override
    public void onPermissionsDenied() {
        // equals is called on the literal, so a null type matches no branch instead of throwing.
        if ("photo".equals(this.type)) {
            this.activity.capturePhoto();
        } else if ("video".equals(this.type)) {
            this.activity.captureVideo();
        } else if ("audio".equals(this.type)) {
            this.activity.setupSoundRecorder(this.context);
        }
    }

    @Override
    public void onPermissionsGranted() {
        LocationTracker.instance.restartLocationUpdates(60000L);
        if ("photo".equals(this.type)) {
            this.activity.capturePhoto();
        } else if ("video".equals(this.type)) {
            this.activity.captureVideo();
        } else if ("audio".equals(this.type)) {
            this.activity.setupSoundRecorder(this.context);
        }
    }
}
