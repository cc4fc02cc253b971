package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.cyrotia.audioguide.london.R;

import app.settings.AppPreferences;

/**
 * Dismiss handler of the offline download offer: a ticked "do not ask again" box adds the
 * current city and hotel ids to "noMoreAskingForTheseIds", so the offer is not shown for them
 * again. An unticked or missing box changes nothing.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final Dialog dialog;

    public DialogDismissListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        CheckBox checkBox = dialog.findViewById(R.id.dialog_check_box);
        if (checkBox == null || !checkBox.isChecked()) {
            return;
        }
        String ids = AppPreferences.instance.getString("noMoreAskingForTheseIds");
        if (ids == null) {
            ids = "";
        }
        String cityId = AppPreferences.instance.getDestinationIdOrNull();
        String hotelId = AppPreferences.instance.getHotelId();
        if (cityId != null && !ids.contains(cityId)) {
            ids = ids + cityId + ";";
        }
        if (hotelId != null && !ids.contains(hotelId)) {
            ids = ids + hotelId + ";";
        }
        AppPreferences.instance.putString("noMoreAskingForTheseIds", ids);
    }
}
