package app.callbacks;

import android.content.DialogInterface;

/**
 * OK on the GPS explanation dialog. It cancels the dialog, so the dialog's cancel listener
 * (ActivityCancelListener) goes on to the permission request.
 */
public final class PermissionOkListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
