/*
 * Does nothing when a dialog is dismissed, for dialogs that need a listener but take no action.
 */
package com.cyrotia.audioguide.ui.activities;

import android.content.DialogInterface;

public final class EmptyDismissListener implements DialogInterface.OnDismissListener
{
    @Override
    public final void onDismiss(DialogInterface dialog)
    {

    }
}
