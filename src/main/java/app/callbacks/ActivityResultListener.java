/*
 * Serves as two Activity Result API callbacks and one Play Core success listener, with the int
 * kind given at construction choosing the path. Kind 0 treats the target as AGActionBarActivity
 * and, once the started activity returns, starts the capture named by its dialogMediaType,
 * sometimes showing a GPS dialog or restarting location updates first. Any other kind treats the
 * target as CustomHolderMessagesActivity and loads a picked image on a fresh HandlerThread.
 * onSuccess ignores kind and hands an AppUpdateInfo to GreenLaunchPageActivity, so the target must
 * fit whichever path the caller uses.
 */
package app.callbacks;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.goterl.lazysodium.LazySodium;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.chat.LoadImageUriRunnable;
import com.cyrotia.audioguide.ui.activities.green.GreenLaunchPageActivity;

import app.settings.AppPreferences;
import app.state.AppState;
import app.location.LocationTracker;
import logging.Logger2;

import java.util.Objects;
import java.util.UUID;

public final class ActivityResultListener implements ActivityResultCallback, OnSuccessListener {
    public final AppCompatActivity target;
    /**
     * Picks the branch in onActivityResult: 0 for the capture flow, any other value for the chat
     * image pick; the cast in each branch throws ClassCastException if target is another activity
     * type.
     */
    public final int kind;

    public ActivityResultListener(AppCompatActivity activityBase, int i) {
        this.kind = i;
        this.target = activityBase;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.kind) {
            case 0:
                AGActionBarActivity aGActionBarActivity = (AGActionBarActivity) this.target;
                ActivityResult activityResult = (ActivityResult) obj;
                LazySodium lazySodiumAndroid = AGActionBarActivity.lazySodium;
                Objects.requireNonNull(aGActionBarActivity);
                try {
                    // With location off, the capture starts at once with no GPS prompt; the
                    // returned result code is not looked at anywhere in this branch.
                    if (!AppState.instance.isLocationEnabled()) {
                        if ("photo".equals(aGActionBarActivity.dialogMediaType)) {
                            aGActionBarActivity.capturePhoto();
                            return;
                        } else if ("video".equals(aGActionBarActivity.dialogMediaType)) {
                            aGActionBarActivity.captureVideo();
                            return;
                        } else if ("audio".equals(aGActionBarActivity.dialogMediaType)) {
                            aGActionBarActivity.setupSoundRecorder(aGActionBarActivity.appContext);
                            return;
                        } else {
                            return;
                        }
                    } else if (AppPreferences.instance.getStringPreference("gps_popup_shown") == null) {
                        aGActionBarActivity.showGpsDialog(aGActionBarActivity.dialogMediaType, aGActionBarActivity.appContext);
                        return;
                    } else {
                        // Location is on and the popup was already shown: updates restart at a
                        // 60000 ms interval only if hasPermissions accepts both location
                        // permissions, and the capture proceeds either way.
                        String[] strArr = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
                        if (aGActionBarActivity.hasPermissions(strArr)) {
                            LocationTracker.instance.restartLocationUpdates(60000L);
                        }
                        // An unknown or null dialogMediaType does nothing; calling equals on the
                        // literal keeps a null type from throwing.
                        if ("photo".equals(aGActionBarActivity.dialogMediaType)) {
                            aGActionBarActivity.capturePhoto();
                            return;
                        } else if ("video".equals(aGActionBarActivity.dialogMediaType)) {
                            aGActionBarActivity.captureVideo();
                            return;
                        } else if ("audio".equals(aGActionBarActivity.dialogMediaType)) {
                            aGActionBarActivity.setupSoundRecorder(aGActionBarActivity.appContext);
                            return;
                        } else {
                            return;
                        }
                    }
                } catch (Exception e) {
                    // A failure in the location or preference checks still falls through to the
                    // same capture dispatch, so it never stops the recording step.
                    Logger2.logException("AGActionBarActivity", "Exception!!!", e);
                    if ("photo".equals(aGActionBarActivity.dialogMediaType)) {
                        aGActionBarActivity.capturePhoto();
                        return;
                    } else if ("video".equals(aGActionBarActivity.dialogMediaType)) {
                        aGActionBarActivity.captureVideo();
                        return;
                    } else if ("audio".equals(aGActionBarActivity.dialogMediaType)) {
                        aGActionBarActivity.setupSoundRecorder(aGActionBarActivity.appContext);
                        return;
                    } else {
                        return;
                    }
                }
            default:
                CustomHolderMessagesActivity customHolderMessagesActivity = (CustomHolderMessagesActivity) this.target;
                ActivityResult result = (ActivityResult) obj;
                String str = CustomHolderMessagesActivity.currentRandomString;
                Objects.requireNonNull(customHolderMessagesActivity);
                // -1 is Activity.RESULT_OK; any other code, cancel included, only shows the
                // bad_result toast.
                if (result.getResultCode() == -1) {
                    try {
                        // A null result Intent makes this throw; the catch below turns that into
                        // the generic error toast.
                        Uri uri = result.getData().getData();
                        // Only MIME types containing "image" go on; others get the not-image toast
                        // and return before needsRefresh is cleared.
                        if (!customHolderMessagesActivity.getMimeType(uri).contains("image")) {
                            AGActionBarActivity.showToast(customHolderMessagesActivity.getString(R.string.chat_file_not_image));
                            return;
                        } else {
                            // Thread name is a random UUID followed by the epoch milliseconds, so
                            // each pick gets its own name; the same string and the thread itself
                            // go to LoadImageUriRunnable.
                            String str2 = UUID.randomUUID().toString() + System.currentTimeMillis();
                            HandlerThread handlerThread = new HandlerThread(str2);
                            handlerThread.start();
                            new Handler(handlerThread.getLooper()).post(new LoadImageUriRunnable(customHolderMessagesActivity, uri, handlerThread, str2));
                        }
                    } catch (Exception e2) {
                        AGActionBarActivity.showToast(customHolderMessagesActivity.getResources().getString(R.string.something_went_wrong));
                        Logger2.logException("CustomHolderMessagesActivity", "Exception!!!", e2);
                    }
                } else {
                    AGActionBarActivity.showToast(customHolderMessagesActivity.getResources().getString(R.string.bad_result));
                }
                // Reached after a posted load, a caught failure or a non-OK result; only the
                // non-image return skips it.
                customHolderMessagesActivity.needsRefresh = false;
                return;
        }
    }

    @Override
    public final void onSuccess(Object obj) {
        // Unchecked cast: when used as a success listener, this instance needs a
        // GreenLaunchPageActivity target.
        GreenLaunchPageActivity.handleAppUpdateInfo((GreenLaunchPageActivity) this.target, (AppUpdateInfo) obj);
    }
}
