/*
 * Runnable whose kind, fixed at construction, picks both the job and the type that target is cast
 * to, so a mismatched pair throws ClassCastException. Kind 0 sets a remote peer's renderer
 * visibility, and kinds 1 and 2 show the generic error toast through a messages activity or its
 * holder listener. Kind 3 runs on a HandlerThread: it decides from the count of hotels with active
 * chat whether to fetch chat messages, then refills the app data container and ends the thread.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.os.HandlerThread;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;

import app.call.webrtc.RemotePeer;
import logging.Logger2;
import app.settings.AppPreferences;
import app.state.AppState;

public final class ChatRunnable implements Runnable {
    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                RemotePeer remotePeer = (RemotePeer) this.target;
                remotePeer.renderer.setVisibility(0);
                return;
            case 1:
                CustomHolderMessagesActivity customHolderMessagesActivity = (CustomHolderMessagesActivity) this.target;
                AGActionBarActivity.showToast(customHolderMessagesActivity.getResources().getString(R.string.something_went_wrong));
                return;
            case 2:
                CustomHolderMessagesActivity.MessageHolderListener messageHolderListener = (CustomHolderMessagesActivity.MessageHolderListener) this.target;
                AGActionBarActivity.showToast(messageHolderListener.activity.getResources().getString(R.string.something_went_wrong));
                return;
            case 3:
                HandlerThread handlerThread = (HandlerThread) this.target;
                try {
                    // At most one hotel has active chat, so messages are fetched whenever a token
                    // is stored and the connection is usable; for example, a count of 1 fetches.
                    if (AppPreferences.instance.getHotelsWithActiveChatExist() < 2 && !HotelInfoPreferences.getToken().isEmpty() && AppState.isConnectionUsable()) {
                        try {
                            new ChatSyncHelper.GetMessagesTask().call();
                        } catch (Exception e) {
                            Logger2.error("HotelInfoParentForLoadPartnerActivity", "Exception!!!", e);
                        }
                    } else if (AppPreferences.instance.getHotelsWithActiveChatExist() >= 2 && !HotelInfoPreferences.getToken().isEmpty()
                            && AppState.isConnectionUsable() && AppPreferences.instance.getHotelId() != null) {
                        try {
                            // Fetch only when the current hotel is not among the allowed chat hotels.
                            boolean z = false;
                            // With two or more hotels, a current hotel id "h7" with allowed hotels
                            // h2 and h7 sets z and skips the fetch; with only h2 allowed, it
                            // fetches.
                            for (ChatHotel chatHotel : ChatDB.getInstance().getAllAllowedHotels()) {
                                if (AppPreferences.instance.getHotelId().equals(chatHotel.getId())) {
                                    z = true;
                                    break;
                                }
                            }
                            if (!z) {
                                new ChatSyncHelper.GetMessagesTask().call();
                            }
                        } catch (Exception e) {
                            Logger2.error("HotelInfoParentForLoadPartnerActivity", "Exception!!!", e);
                        }
                    }
                    // The app data container is refilled whether or not messages were fetched,
                    // including when neither branch applied.
                    JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), true, false);
                } catch (Exception e) {
                    Logger2.error("HotelInfoParentForLoadPartnerActivity", "Exception!!!", e);
                } finally {
                    // Ends the worker thread even when the refill throws; quitSafely still lets
                    // messages that are already due run first.
                    handlerThread.quitSafely();
                }
                return;
            default:
                HotelInfoServicesActivity hotelInfoServicesActivity = (HotelInfoServicesActivity) this.target;
                // Kinds other than 0 to 3, negative ones included, land here and need a
                // HotelInfoServicesActivity target.
                hotelInfoServicesActivity.ready = true;
                return;
        }
    }

    public ChatRunnable(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }
}
