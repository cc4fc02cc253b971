package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.HandlerThread;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.json.JsonRequestHelper;

import app.settings.AppPreferences;
import app.state.AppState;
import logging.Logger2;
import com.cyrotia.audioguide.ui.activities.chat.ChatHotel;
import com.cyrotia.audioguide.ui.activities.chat.ChatSyncHelper;

/**
 * Runs once on its own HandlerThread and quits it in finally, so the thread ends even when loading
 * throws.
 */
public final class AppDataRefreshRunnable implements Runnable {

    public final HandlerThread thread;

    @Override
    public void run() {
        try {
            // Chat sync needs a token and a usable connection. With fewer than two hotels with
            // active chat, messages are always fetched. With two or more, they are fetched only
            // when the current hotel is missing from the allowed chat hotels. A failed sync does
            // not stop the load.
            if ((AppPreferences.instance.getHotelsWithActiveChatExist() < 2
                && !HotelInfoPreferences.getToken().isEmpty() && AppState.isConnectionUsable())) {
                try {
                    new ChatSyncHelper.GetMessagesTask().call();
                } catch (Exception e) {
                    Logger2.error("HotelInfoQRScanActivity", "Exception!!!", e);
                }
            } else {
                if (AppPreferences.instance.getHotelsWithActiveChatExist() >= 2 &&
                    !HotelInfoPreferences.getToken().isEmpty() && AppState.isConnectionUsable() && AppPreferences.instance.getHotelId() != null) {
                    try {
                        boolean startNew = true;
                        for (ChatHotel h : ChatDB.getInstance().getAllAllowedHotels()) {
                            if (AppPreferences.instance.getHotelId().equals(h.hotelId)) {
                                startNew = false;
                                break;
                            }
                        }
                        if (startNew) {
                            new ChatSyncHelper.GetMessagesTask().call();
                        }
                    } catch (Exception e) {
                        Logger2.error("HotelInfoQRScanActivity", "Exception!!!", e);
                    }
                }
            }
            // Passes false as the first fill flag, unlike FullAppDataRefreshRunnable.
            JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), false, false);
        } catch (Exception e) {
            Logger2.error("HotelInfoQRScanActivity", "Exception!!!", e);
        } finally {
            thread.quitSafely();
        }
    }

    public AppDataRefreshRunnable(HandlerThread thread) {
        this.thread = thread;
    }
}
