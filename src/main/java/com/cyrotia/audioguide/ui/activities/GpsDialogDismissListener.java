/*
 * When the GPS dialog closes, saves hideGPSDialog as "true" if the dialog's check box exists and
 * is ticked. An unticked box leaves any earlier saved value as it is.
 */
package com.cyrotia.audioguide.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.cyrotia.audioguide.london.R;

import app.settings.AppPreferences;

public final class GpsDialogDismissListener implements DialogInterface.OnDismissListener
{
    public final Dialog dialog;

    public GpsDialogDismissListener(Dialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        CheckBox checkBox = dialog.findViewById(R.id.dialog_check_box);

        if (checkBox != null && checkBox.isChecked()) {
            AppPreferences.instance.setString("hideGPSDialog", "true");
        }
    }
}
