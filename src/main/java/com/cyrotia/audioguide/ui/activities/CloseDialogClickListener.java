package com.cyrotia.audioguide.ui.activities;

import android.content.DialogInterface;

/**
 * Closes the dialog whose button was pressed.
 */
public final class CloseDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
