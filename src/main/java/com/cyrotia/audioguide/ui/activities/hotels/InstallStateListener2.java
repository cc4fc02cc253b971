/*
 * Install-state listener for in-app updates, used by two activities and chosen by type. Type 0
 * serves HotelInfoHotelAndCityEnterActivity and any other value serves HotelInfoServicesActivity.
 * Once an update is downloaded, update mode 1 asks the user before restarting and mode 2 completes
 * the update at once.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Dialog;

import app.dialog.AlertDialogBuilder;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public final class InstallStateListener2 implements InstallStateUpdatedListener {
    public final int type;
    public final AGActionBarActivity target;

    /**
     * The target must match the type, because onStateUpdate casts it.
     */
    public InstallStateListener2(AGActionBarActivity aGActionBarActivity, int i) {
        this.type = i;
        this.target = aGActionBarActivity;
    }

    @Override
    public final void onStateUpdate(InstallState state) {
        switch (this.type) {
            case 0: {
                HotelInfoHotelAndCityEnterActivity activity = (HotelInfoHotelAndCityEnterActivity) this.target;
                // 11 is the "downloaded" install status
                if (state.installStatus() == 11) {
                    // Any other update mode ignores the finished download.
                    if (activity.updateMode == 1) {
                        // For this activity, showing the restart prompt and unregistering are both
                        // left to the activity's own method.
                        activity.dialogForCompleteUpdateAndUnregister();
                    } else if (activity.updateMode == 2) {
                        activity.unregisterInstallStateUpdListener();
                        // The Play Core completeUpdate call installs the downloaded update and
                        // restarts the app, so the listener is removed before it.
                        activity.appUpdateManager.completeUpdate();
                    }
                }
                return;
            }
            default: {
                HotelInfoServicesActivity activity = (HotelInfoServicesActivity) this.target;
                if (state.installStatus() == 11) {
                    if (activity.updateMode == 1) {
                        Dialog dialog = AlertDialogBuilder.instance.buildWithPositive(activity, null,
                                activity.getString(R.string.update_just_download), activity.getString(R.string.restart),
                                new ServicesUpdateClickListener(activity));
                        // The prompt can't be dismissed by tapping outside it, so the user has to
                        // answer it.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        // Unregistering right after showing the prompt means later state updates
                        // are not seen while the dialog is open.
                        activity.unregisterInstallStateUpdListener();
                    } else if (activity.updateMode == 2) {
                        activity.unregisterInstallStateUpdListener();
                        activity.appUpdateManager.completeUpdate();
                    }
                }
                return;
            }
        }
    }
}
