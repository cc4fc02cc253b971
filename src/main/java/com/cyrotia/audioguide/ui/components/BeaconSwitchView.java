/*
 * Switch that starts and stops the beacon service and shows link-capable text beside it. The
 * constructor styles the switch, sizes its text from AGActionBarActivity.bottomBarLayoutMode and
 * checks it when the service is running. Turning it on starts the service at once when Bluetooth
 * is on. When there is no adapter or Bluetooth is off, a two-button dialog asks first. Turning it
 * off stops a running service and asks the hosting activity to refresh. setInfo replaces the
 * switch's text.
 */
package com.cyrotia.audioguide.ui.components;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import app.dialog.AlertDialogBuilder;
import app.settings.AppPreferences;
import app.ui.support.LinkClickMethod;
import beacon.BeaconServiceController;

public class BeaconSwitchView
        extends LinearLayout
{
    public Switch beaconSwitch;

    public BeaconSwitchView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.layout_beacon_switch_view, this);

        if (isInEditMode()) {
            return;
        }

        beaconSwitch = (Switch) findViewById(R.id.beaconSwitch);
        beaconSwitch.setTextIsSelectable(true);
        beaconSwitch.setFocusable(true);
        beaconSwitch.setLongClickable(true);
        beaconSwitch.setLinksClickable(true);

        // Writes a static field shared through LinkClickMethod, so the most recently built view's
        // context replaces any earlier one.
        LinkClickMethod.context = getContext();
        beaconSwitch.setMovementMethod(LinkClickMethod.instance);
        beaconSwitch.setTextColor(getResources().getColor(R.color.color_white_true));
        beaconSwitch.setLinkTextColor(getResources().getColor(R.color.color_blue_true));
        // 16 is the default size. Modes 1 and 2 raise it to 18 and 22; any other mode keeps 16.
        beaconSwitch.setTextSize(16);

        if (AGActionBarActivity.bottomBarLayoutMode == 1) {
            beaconSwitch.setTextSize(18);
        } else if (AGActionBarActivity.bottomBarLayoutMode == 2) {
            beaconSwitch.setTextSize(22);
        }

        // Set before the listener is attached, so the initial state neither starts nor stops the
        // service.
        beaconSwitch.setChecked(BeaconServiceController.isServiceRunning());

        beaconSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // A device with no Bluetooth adapter is handled the same way as one with
                    // Bluetooth turned off.
                    if ((BluetoothAdapter.getDefaultAdapter() == null) || (!BluetoothAdapter.getDefaultAdapter().isEnabled())) {
                        final String title = "";
                        final String message = context.getString(R.string.contact_trace_ble_enable);
                        final String positiveLabel = context.getString(R.string.enable_bluetooth);
                        final String negativeLabel = context.getString(R.string.cancel);
                        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive choice does the same preference write and service
                                // start as the Bluetooth-on branch below.
                                AppPreferences.instance.setString("beacon_notification_type", "window");
                                BeaconServiceController.startService();
                            }
                        };
                        final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Resets the switch to the service's real state. If that unchecks
                                // it, this listener runs again with false and stops nothing,
                                // because the service is not running.
                                beaconSwitch.setChecked(BeaconServiceController.isServiceRunning());
                            }
                        };

                        AlertDialogBuilder.instance.buildWithTwoButtons(context, title, message, positiveLabel, negativeLabel, positiveListener, negativeListener,
                                                                             R.layout.alert_dialog_vertical_2).show();
                    } else {
                        AppPreferences.instance.setString("beacon_notification_type", "window");
                        BeaconServiceController.startService();
                    }
                } else if (BeaconServiceController.isServiceRunning()) {
                    // The cast below requires the context to be an AGActionBarActivity. Unchecking
                    // while the service is already stopped does nothing.
                    BeaconServiceController.stopService();
                    ((AGActionBarActivity) context).refreshBeaconContent();
                }
            }
        });
    }

    public void setInfo(CharSequence htmlString) {
        beaconSwitch.setText(htmlString);
    }
}
