/*
 * Dialog button handler that only dismisses the dialog that sent the click.
 */
package com.cyrotia.audioguide.ui.activities;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
