/*
 * Background job that first syncs chat messages when that is allowed, then reloads the app data
 * container. It runs on its own HandlerThread and stops that thread when it is done. Whether
 * messages are fetched depends on how many hotels have an active chat, on the hotel token, on
 * whether the connection is usable and on the allowed-hotel list in ChatDB.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.HandlerThread;

import app.settings.AppPreferences;
import app.state.AppState;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.ui.activities.chat.ChatHotel;
import com.cyrotia.audioguide.ui.activities.chat.ChatSyncHelper;
import logging.Logger2;

import java.util.Iterator;

public final class HotelDataSyncTask implements Runnable {
    public final HandlerThread thread;

    /**
     * The thread passed in should be the one this task runs on, because run() ends it.
     */
    public HotelDataSyncTask(HandlerThread handlerThread) {
        this.thread = handlerThread;
    }

    public final void run() {
        try {
            // With a count below 2, messages are fetched whenever the token is non-empty and the
            // connection is usable.
            if (AppPreferences.instance.getHotelsWithActiveChatExist() < 2 && !HotelInfoPreferences.getToken().isEmpty() && AppState.isConnectionUsable()) {
                try {
                    // A failed fetch is logged and does not stop the data reload below.
                    new ChatSyncHelper.GetMessagesTask().call();
                } catch (Exception e) {
                    Logger2.error("HotelInfoPOIBusinessActivity", "Exception!!!", e);
                }
            } else if (AppPreferences.instance.getHotelsWithActiveChatExist() >= 2 && !HotelInfoPreferences.getToken().isEmpty() && AppState.isConnectionUsable()
                    && AppPreferences.instance.getHotelId() != null) {
                try {
                    // fetch messages only when the current hotel is not yet among the allowed ones
                    boolean notAllowed = true;
                    Iterator<ChatHotel> iterator = ChatDB.getInstance().getAllAllowedHotels().iterator();
                    while (iterator.hasNext()) {
                        ChatHotel hotel = iterator.next();
                        // The current hotel id is read again on each pass. Example: count 3 and
                        // current id "h1" with "h1" in the allowed list, so no fetch happens.
                        if (AppPreferences.instance.getHotelId().equals(hotel.id)) {
                            notAllowed = false;
                            break;
                        }
                    }
                    if (notAllowed) {
                        new ChatSyncHelper.GetMessagesTask().call();
                    }
                } catch (Exception e) {
                    Logger2.error("HotelInfoPOIBusinessActivity", "Exception!!!", e);
                }
            }
            // This reload runs whether or not messages were fetched. The first flag is true here,
            // while AppDataRefreshTask passes false.
            JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), true, false);
        } catch (Exception e) {
            Logger2.error("HotelInfoPOIBusinessActivity", "Exception!!!", e);
        } finally {
            // quitSafely lets messages already due on the thread finish, and it runs even when an
            // exception was thrown.
            this.thread.quitSafely();
        }
    }
}
