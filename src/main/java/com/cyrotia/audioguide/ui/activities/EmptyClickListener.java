/*
 * Does nothing when a dialog button is clicked, for dialogs that need a listener but no action.
 */
package com.cyrotia.audioguide.ui.activities;

import android.content.DialogInterface;

public final class EmptyClickListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
