/*
 * Dismiss listener that records that the GPS dialog should no longer be shown, storing "true"
 * under the hideGPSDialog preference when the dialog's check box is ticked.
 */
package com.cyrotia.audioguide.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import app.settings.AppPreferences;

import com.cyrotia.audioguide.london.R;

public final class HideGpsDialogDismissListener implements DialogInterface.OnDismissListener {
    public final Dialog dialog;

    public HideGpsDialogDismissListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        CheckBox checkBox = dialog.findViewById(R.id.dialog_check_box);
        // A missing or unticked box leaves the preference untouched.
        if (checkBox != null && checkBox.isChecked())
            AppPreferences.instance.setString("hideGPSDialog", "true");
    }
}
