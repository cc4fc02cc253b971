/*
 * Runs one of eight actions on a stored object, chosen by the integer code what. Code 0 closes a
 * call's remote peer connection and clears both video views. Code 1 runs a message fetch and then
 * stops its HandlerThread. Code 2 moves the current hotel from "state_1" to "state_2" and restarts
 * the main activity. Codes 3 to 7 show an error or toast, hide loading views, restart image
 * auto-scrolling or leave the call screen. Each code must be paired with an object of the type its
 * case casts to, or run throws ClassCastException; unknown codes do nothing.
 */
package app.call.webrtc;

import android.content.Intent;
import android.os.HandlerThread;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity.MessageHolderListener;
import com.cyrotia.audioguide.ui.activities.chat.ChatSyncHelper;
import com.cyrotia.audioguide.ui.activities.chat.ImageResourceCallback;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoInformationActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;

import app.settings.AppPreferences;


import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;


import logging.Logger2;


/**
 * Runnable, выполняющий действие, выбранное по коду what
 */
final public class BackgroundTaskRunnable implements Runnable {

    /**
     * Object the chosen case acts on; it is cast without a type check.
     */
    public final Object task;

    public final int what;

    public BackgroundTaskRunnable(Object task, int what) {
        this.what = what;
        this.task = task;
    }

    @Override
    public final void run() {

        switch (what) {
            case 0:
                PeerSession session = (PeerSession) this.task;
                // Only the remote peer's connection is closed here; the local peer and the factory
                // are released by the session actions of the other runnables.
                session.peerHandler.peerConnection.close();
                // Both renderers are cleared so neither view keeps showing the last frame once the
                // connection is closed.
                session.activity.remoteView.clearImage();
                session.activity.localView.clearImage();
                break;
            case 1:
                HandlerThread thread1 = (HandlerThread) this.task;
                try {
                    // The fetch runs synchronously on whatever thread calls run; the HandlerThread
                    // passed in is only stopped afterwards.
                    new ChatSyncHelper.GetMessagesTask().call();
                }catch(Exception e1){
                    Logger2.error("AGActionBarActivity","Exception!!!", e1);
                }finally{
                    // quit in finally stops the thread even when the fetch throws; unlike
                    // quitSafely, it drops any messages still queued on it.
                    thread1.quit();
                }
                break;
            case 2:
                AGActionBarActivity activity2 = (AGActionBarActivity) this.task;
                if (AppPreferences.instance.getHotelId() != null) {
                    try {
                        // The lock serializes this read-modify-write of the stored map with other
                        // code synchronizing on partnerModeLock.
                        synchronized (FirebaseService.partnerModeLock) {
                            Map<String, String> partnersInAlterMode = AppPreferences.instance.getJsonMap("partnersInAlterMode");
                            String hotelState = partnersInAlterMode.get(AppPreferences.instance.getHotelId());
                            // state_1 -> state_2 и перезапуск приложения с очисткой стека
                            if (hotelState != null &&
                                    hotelState.equals("state_1") &&
                                    AGActionBarActivity.enableAlterMode()) {
                                    // enableAlterMode() is called only when the state is
                                    // "state_1", and the entry becomes "state_2" only when it
                                    // returns true; the updated map is then saved under the same
                                    // key.
                                    partnersInAlterMode.put(AppPreferences.instance.getHotelId(), "state_2");
                                    AppPreferences.instance.putJsonMap(partnersInAlterMode, "partnersInAlterMode");
                                    Intent intent = new Intent(activity2, AGApplication.mainActivityClass);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    // The paired overridePendingTransition(0, 0) calls make the
                                    // restart happen without an animation.
                                    activity2.overridePendingTransition(0, 0);
                                    activity2.startActivity(intent);
                                    activity2.overridePendingTransition(0, 0);
                                    FirebaseService.notificationCounter.set(0);
                                    activity2.finish();
                            }
                        }
                    } catch (Exception e2) {
                        // Errors in the lookup, save or restart are logged and swallowed, so run
                        // always returns normally.
                        Logger2.error("AGActionBarActivity", "Exception!!!", e2);
                    }
                }
                break;
            case 3:
                ChatSessionActivity activity3 = (ChatSessionActivity) this.task;
                // The toast uses the activity as context and includes the openViduUrl value;
                // onBackPressed then leaves the screen.
                Toast.makeText(activity3, "Error connecting to " + activity3.openViduUrl, Toast.LENGTH_LONG).show();
                activity3.onBackPressed();
                break;
            case 4:
                ImageResourceCallback callback1 = (ImageResourceCallback) this.task;
                // Hiding is delegated to the static helper, which receives the callback itself.
                ImageResourceCallback.hideLoadingView(callback1);
                break;
            case 5:
                MessageHolderListener rr = (MessageHolderListener) this.task;
                // The error text is read from the listener's activity resources, so that activity
                // must still be reachable through rr.
                AGActionBarActivity.showToast(rr.activity.getResources().getString(R.string.something_went_wrong));
                break;
            case 6:
                HotelInfoInformationActivity activity6 = (HotelInfoInformationActivity) this.task;
                activity6.autoScrollImages();
                break;
            case 7:
                HotelInfoServicesActivity activity5 = (HotelInfoServicesActivity) this.task;
                // Spinner hiding is delegated to the activity's static helper.
                HotelInfoServicesActivity.hideSpinner(activity5);
                break;
            default: {
                // (a private lambda body of Twitter Kit's SessionMonitor, verifying the stored
                // sessions, stood here; it cannot be called from outside that library, and no app
                // code posts this kind)
            }
        }

    }

}
