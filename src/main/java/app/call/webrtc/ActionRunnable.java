/*
 * Runs one of six unrelated actions on a stored object, chosen by the integer code what. Code 0
 * releases a PeerSession's peer connection factory. Code 1 moves the current hotel from "state_3"
 * to "state_0" and restarts the main activity. Codes 2 to 5 hide spinners, show an error toast or
 * restart image auto-scrolling on the activity or callback passed in. Each code must be paired
 * with an object of the type its case casts to, or run throws ClassCastException; any other code
 * does nothing.
 */
package app.call.webrtc;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.chat.ImageResourceCallback;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoInformationActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;

import app.settings.AppPreferences;

import java.util.Map;

import logging.Logger2;

import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;

/**
 * Runnable, выполняющий действие, выбранное по коду what
 */
final public class ActionRunnable implements Runnable {

    /**
     * Object the chosen case acts on; its runtime type must match the cast in the case selected by
     * what, since no type check is made.
     */
    public final Object task;

    /**
     * Selects the case in run; values outside 0 to 5 fall to the default branch and have no
     * effect.
     */
    public final int what;

    public ActionRunnable(Object task, int what) {
        this.what = what;
        this.task = task;
    }

    @Override
    public final void run() {

        switch (what) {
            case 0:
                PeerSession session = (PeerSession) this.task;
                // The null check makes a repeated run harmless: after the first dispose the field
                // is null, so dispose is not called again on the same factory.
                if (session.factory != null) {
                    session.factory.dispose();
                    // Clearing the reference means a later run of this case, or any other null
                    // check on the field, skips the disposed factory.
                    session.factory = null;
                }
                break;
            case 1:
                AGActionBarActivity activity1 = (AGActionBarActivity) this.task;
                // Without a hotel id there is no map entry to look up, so the whole state change
                // is skipped.
                if (AppPreferences.instance.getHotelId() != null) {
                    try {
                        // Holding partnerModeLock keeps the read, change and write-back of the
                        // partnersInAlterMode map from interleaving with other code that locks the
                        // same object.
                        synchronized (FirebaseService.partnerModeLock) {
                            Map<String, String> partnersInAlterMode = AppPreferences.instance.getJsonMap("partnersInAlterMode");
                            String hotelState = partnersInAlterMode.get(AppPreferences.instance.getHotelId());
                            // state_3 -> state_0 и перезапуск приложения с очисткой стека
                            if (hotelState != null &&
                                    hotelState.equals("state_3") &&
                                    AGActionBarActivity.disableAlterMode()) {
                                    // Short-circuit evaluation means disableAlterMode() runs only
                                    // when the stored state is "state_3", and the map is rewritten
                                    // only if it returned true; e.g. {hotelId: "state_3"} becomes
                                    // {hotelId: "state_0"} and is saved back under the same key.
                                    partnersInAlterMode.put(AppPreferences.instance.getHotelId(), "state_0");
                                    AppPreferences.instance.putJsonMap(partnersInAlterMode, "partnersInAlterMode");
                                    Intent intent = new Intent(activity1, AGApplication.mainActivityClass);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    // Calling overridePendingTransition(0, 0) both before and
                                    // after startActivity suppresses the transition animation
                                    // around the restart.
                                    activity1.overridePendingTransition(0, 0);
                                    activity1.startActivity(intent);
                                    activity1.overridePendingTransition(0, 0);
                                    // The shared notification counter goes back to zero as part of
                                    // the restart, before this activity finishes.
                                    FirebaseService.notificationCounter.set(0);
                                    activity1.finish();
                            }
                        }
                    } catch (Exception e1) {
                        // Any failure while reading, writing or restarting is only logged, so run
                        // returns normally and the caller never sees the exception.
                        Logger2.error("AGActionBarActivity", "Exception!!!", e1);
                    }
                }
                break;
            case 2:
                CustomHolderMessagesActivity activity5 = (CustomHolderMessagesActivity) this.task;
                CustomHolderMessagesActivity.hideSpinner(activity5);
                break;
            case 3:
                ImageResourceCallback callback1 = (ImageResourceCallback) this.task;
                // The spinner may be null; then only the hiding is skipped, and the error toast
                // below is still shown.
                if (callback1.activity.spinnerLayout != null) {
                    callback1.activity.spinnerLayout.setVisibility(View.GONE);
                    callback1.activity.spinnerLayout.invalidate();
                }
                AGActionBarActivity.showToast(callback1.activity.getResources().getString(R.string.something_went_wrong));
                break;
            case 4:
                HotelInfoInformationActivity activity6 = (HotelInfoInformationActivity) this.task;
                activity6.autoScrollImages();
                break;
            case 5:
                HotelInfoStartPageActivity activity9 = (HotelInfoStartPageActivity) this.task;
                // findViewById returns null when the layout has no spinnerRL view, hence the
                // check.
                final RelativeLayout spinner = activity9.findViewById(R.id.spinnerRL);
                if (spinner != null) {
                    spinner.setVisibility(View.GONE);
                    spinner.setAlpha(1.0f);
                }
                // The in-progress flag is cleared even when no spinner view was found.
                activity9.goToCityInProgress = false;
                break;
            default:
                // (a private lambda body of the WebRTC library stood here; it cannot be called from outside org.webrtc, and no app code posts this kind)
                break;
        }

    }

}
