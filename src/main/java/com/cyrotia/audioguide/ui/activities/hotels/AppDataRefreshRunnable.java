/*
 * Runs once on its own HandlerThread after a partner switch: it may pull chat messages, then
 * refills the shared app data container, then stops its thread. Chat sync needs a non-empty token
 * and a usable connection; with fewer than two active-chat hotels it always runs, with two or more
 * only when the current hotel id is not among ChatDB's allowed hotels.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.HandlerThread;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.ui.activities.chat.ChatHotel;
import com.cyrotia.audioguide.ui.activities.chat.ChatSyncHelper;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import app.settings.AppPreferences;
import app.state.AppState;
import logging.Logger2;

public final class AppDataRefreshRunnable implements Runnable {
    /**
     * The thread whose looper runs this task; run() quits it when it finishes.
     */
    public final HandlerThread thread;

    public AppDataRefreshRunnable(HandlerThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        try {
            if (AppPreferences.instance.getHotelsWithActiveChatExist() < 2 && !HotelInfoPreferences.getToken().isEmpty() && AppState.isConnectionUsable()) {
                try {
                    new ChatSyncHelper.GetMessagesTask().call();
                } catch (Exception e) {
                    Logger2.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
                }
            } else if (AppPreferences.instance.getHotelsWithActiveChatExist() >= 2 && !HotelInfoPreferences.getToken().isEmpty() && AppState.isConnectionUsable()) {
                try {
                    if (AppPreferences.instance.getHotelId() != null) {
                        // Stays true unless the current hotel id matches an allowed chat hotel,
                        // and a match skips the sync.
                        boolean flag = true;
                        ChatDB chatDB = ChatDB.getInstance();

                        for (ChatHotel chatHotel : chatDB.getAllAllowedHotels()) {
                            if (AppPreferences.instance.getHotelId().equals(chatHotel.id)) {
                                flag = false;
                                break;
                            }
                        }

                        if (flag) {
                            new ChatSyncHelper.GetMessagesTask().call();
                        }
                    }
                } catch (Exception e) {
                    Logger2.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
                }
            }
            // Runs after either chat branch, and also when neither branch applies.
            JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), false, false);
        } catch (Exception e) {
            Logger2.error("HotelInfoPartnersHistoryActivity", "Exception!!!", e);
        } finally {
            // In finally so the thread stops even when the refresh throws; quitSafely still
            // delivers messages that are already due.
            thread.quitSafely();
        }
    }
}
