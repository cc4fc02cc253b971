/*
 * Dialog click listener whose handler is empty, so a click triggers no action of its own.
 */
package com.cyrotia.audioguide.ui.activities;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
