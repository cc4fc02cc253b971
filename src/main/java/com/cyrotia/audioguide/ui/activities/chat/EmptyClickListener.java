package com.cyrotia.audioguide.ui.activities.chat;

import android.content.DialogInterface;

/**
 * Holds no state, so one instance can serve any dialog.
 */
public final class EmptyClickListener implements DialogInterface.OnClickListener {
    public EmptyClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Does nothing; used for dialog buttons that need no action.
    }
}
