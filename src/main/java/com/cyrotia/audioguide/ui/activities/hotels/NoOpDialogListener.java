/*
 * A dialog button listener whose click does nothing; one static instance is shared because it
 * holds no state.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

/**
 * Hotels
 */
public final class NoOpDialogListener implements DialogInterface.OnClickListener {

    public final static NoOpDialogListener instance = new NoOpDialogListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // No action
    }
}
