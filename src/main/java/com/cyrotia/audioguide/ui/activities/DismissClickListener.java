/*
 * Dialog button handler that only dismisses the dialog in which the button was clicked.
 */
package com.cyrotia.audioguide.ui.activities;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
