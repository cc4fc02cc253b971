/*
 * Handles a dialog being cancelled by calling requestVitalPermissions on the
 * PermissionsInitActivity given to the constructor; the dialog itself is left untouched.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.PermissionsInitActivity;

public final class ActivityCancelListener implements DialogInterface.OnCancelListener {

    public final PermissionsInitActivity owner;

    public ActivityCancelListener(PermissionsInitActivity activity) {
        this.owner = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        owner.requestVitalPermissions();
    }
}
