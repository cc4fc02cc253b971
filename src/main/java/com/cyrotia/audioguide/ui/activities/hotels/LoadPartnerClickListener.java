/*
 * Handles confirming the loading of a partner. A signed-in user, with both a token and a user id
 * stored, goes directly to the QR scan; otherwise the device is registered anonymously first.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import app.state.AppState;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.hotel.DeviceForm;

public final class LoadPartnerClickListener implements DialogInterface.OnClickListener {
    public final HotelInfoParentForLoadPartnerActivity activity;
    public final String partnerId;
    public final String partnerName;

    public LoadPartnerClickListener(HotelInfoParentForLoadPartnerActivity hotelInfoParentForLoadPartnerActivity, String str, String str2) {
        this.activity = hotelInfoParentForLoadPartnerActivity;
        this.partnerId = str;
        this.partnerName = str2;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Both values must be non-empty; if either is empty the registration path runs.
        if (!HotelInfoPreferences.getToken().isEmpty() && !HotelInfoPreferences.getUserId().isEmpty()) {
            this.activity.scanQrWithExtra(this.partnerId, this.partnerName);
        } else {
            // Not signed in yet: register the device first
            String deviceId = AppState.getDeviceId();
            // Without a device id, registration cannot start, so only an error message is shown.
            if (deviceId != null) {
                // Destination id and partner id are joined with '|' into one value, e.g. "d1|p1", so the
                // register task receives both.
                Object[] params = {new DeviceForm(deviceId), this.partnerId + "|" + this.partnerName};
                // The task is started under the key "R_A" with two parameters: the device form and
                // a string of partnerId and partnerName joined by '|', for example "p1|Name".
                this.activity.startTask(new HotelInfoParentForLoadPartnerActivity.AnonymousRegisterTask(), params, "R_A");
            } else {
                AGActionBarActivity.showMessage(this.activity.getString(R.string.something_went_wrong));
            }
        }
    }
}
