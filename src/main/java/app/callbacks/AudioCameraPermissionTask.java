/*
 * Runnable that, when run, asks the held activity for the audio-recording and camera permissions
 * in a single request. The outcome goes to a ChatLaunchPermissionListener built from the same
 * activity and the four values captured at construction. Those values are passed through
 * unchanged, so the listener receives exactly what was given when the task was created.
 */
package app.callbacks;

import android.Manifest;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public final class AudioCameraPermissionTask implements Runnable {
    public final AGActionBarActivity activity;
    public final String path;
    public final String name;
    public final String pathSuffix;
    public final Boolean allowed;

    public AudioCameraPermissionTask(AGActionBarActivity activity, String path, String name, String pathSuffix, Boolean allowed) {
        this.activity = activity;
        this.path = path;
        this.name = name;
        this.pathSuffix = pathSuffix;
        this.allowed = allowed;
    }

    @Override
    public void run() {
        AGActionBarActivity actionBarActivity = this.activity;
        String path = this.path;
        String name = this.name;
        String pathSuffix = this.pathSuffix;
        Boolean allowed = this.allowed;
        // Both permissions go in one array, so one listener receives the outcome for the pair
        // together.
        actionBarActivity.requestPermissions2(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, new ChatLaunchPermissionListener(actionBarActivity, path, name, pathSuffix, allowed));
    }
}
