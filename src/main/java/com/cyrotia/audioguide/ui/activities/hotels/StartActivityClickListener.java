/*
 * Dialog button listener that starts the activity described by the stored intent.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.content.Intent;

import logging.Logger2;

public final class StartActivityClickListener implements DialogInterface.OnClickListener {
    public final HotelInfoSelfProtectionPillsActivity activity;
    public final Intent intent;

    public StartActivityClickListener(HotelInfoSelfProtectionPillsActivity hotelInfoSelfProtectionPillsActivity, Intent intent) {
        this.activity = hotelInfoSelfProtectionPillsActivity;
        this.intent = intent;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Any failure to start, such as an ActivityNotFoundException when no app handles the
        // intent, is logged and does not reach the dialog.
        try {
            this.activity.startActivity(this.intent);
        } catch (Exception e) {
            Logger2.error("HotelInfoSelfProtectionPillsActivity", "Exception!!!", e);
        }
    }
}
