/*
 * Dialog choice that stores "window" as the beacon notification type and then starts the beacon
 * service, so the type is saved before the service starts.
 */
package com.cyrotia.audioguide.ui.activities;

import android.content.DialogInterface;

import app.settings.AppPreferences;

import beacon.BeaconServiceController;

public final class BeaconWindowClickListener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        AppPreferences.instance.setString("beacon_notification_type", "window");
        BeaconServiceController.startService();
    }
}
