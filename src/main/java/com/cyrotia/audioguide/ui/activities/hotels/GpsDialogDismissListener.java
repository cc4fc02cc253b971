/*
 * Dismiss handler for the GPS dialog that records whether the user asked not to see the dialog
 * again.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import app.settings.AppPreferences;
import com.cyrotia.audioguide.london.R;

public final class GpsDialogDismissListener implements DialogInterface.OnDismissListener {
    public final Dialog dialog;

    public GpsDialogDismissListener(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Runs on every dismissal, however it happens. If the box is unchecked or missing, nothing is
     * written and any value stored earlier stays.
     */
    public final void onDismiss(DialogInterface dialogInterface) {
        CheckBox checkBox = (CheckBox) this.dialog.findViewById(R.id.dialog_check_box);
        if (checkBox != null && checkBox.isChecked()) {
            // The flag is stored as the string "true", not as a boolean.
            AppPreferences.instance.setString("hideGPSDialog", "true");
        }
    }
}
