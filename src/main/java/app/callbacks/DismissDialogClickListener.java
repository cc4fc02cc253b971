/*
 * Dialog button listener that closes the dialog whichever button was pressed.
 */
package app.callbacks;

import android.content.DialogInterface;

public final class DismissDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
