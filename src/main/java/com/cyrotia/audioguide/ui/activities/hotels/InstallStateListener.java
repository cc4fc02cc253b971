/*
 * Listens to Play Core app update progress for the start page and acts once the download has
 * finished. The activity's pendingAsyncCount chooses the action, and in both handled cases the
 * listener unregisters itself.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Dialog;

import app.dialog.AlertDialogBuilder;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.cyrotia.audioguide.london.R;

public final class InstallStateListener implements InstallStateUpdatedListener {
    public final HotelInfoStartPageActivity activity;

    @Override // com.google.android.play.core.listener.StateUpdatedListener
    public void onStateUpdate(InstallState installState) {
        // 11 is InstallStatus.DOWNLOADED; every other status is ignored.
        if (installState.installStatus() == 11) {
            // Value 1 asks the user first with a dialog that cannot be dismissed by touching
            // outside; its restart button runs AppUpdateCompleteClickListener.
            if (this.activity.pendingAsyncCount == 1) {
                HotelInfoStartPageActivity hotelInfoStartPageActivity = this.activity;
                Dialog buildWithPositive = AlertDialogBuilder.instance.buildWithPositive(hotelInfoStartPageActivity, null, hotelInfoStartPageActivity.getString(R.string.update_just_download), hotelInfoStartPageActivity.getString(R.string.restart), new AppUpdateCompleteClickListener(hotelInfoStartPageActivity));
                buildWithPositive.setCanceledOnTouchOutside(false);
                buildWithPositive.show();
                hotelInfoStartPageActivity.unregisterInstallStateUpdListener();
                return;
            }
            // Value 2 installs straight away with completeUpdate, without asking; any other value
            // leaves the listener registered.
            if (this.activity.pendingAsyncCount == 2) {
                this.activity.unregisterInstallStateUpdListener();
                this.activity.appUpdateManager.completeUpdate();
            }
        }
    }

    public InstallStateListener(HotelInfoStartPageActivity hotelInfoStartPageActivity) {
        this.activity = hotelInfoStartPageActivity;
    }
}
