/*
 * Runs one data refresh on a dedicated HandlerThread. It may sync chat messages first, then it
 * refills the app data container, and then it stops its own thread. Chat sync runs when fewer than
 * two hotels with active chat exist, a token is stored and the connection is usable. With two or
 * more such hotels, it runs only when the current hotel id is missing from the allowed-hotels list
 * in the chat database. A chat failure is logged and does not skip the container fill.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.HandlerThread;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.json.JsonRequestHelper;

import java.util.List;

import app.settings.AppPreferences;
import app.state.AppState;
import logging.Logger2;
import com.cyrotia.audioguide.ui.activities.chat.ChatHotel;
import com.cyrotia.audioguide.ui.activities.chat.ChatSyncHelper;

public final class FullAppDataRefreshRunnable implements Runnable {

    /**
     * Thread whose looper runs this runnable; run() quits it in finally, so each posted instance
     * ends its thread whether the work succeeds or throws.
     */
    public final HandlerThread thread;

    @Override
    public void run() {
        try {
            // The preference value is used as a count here; the two branches split on it at 2, and
            // both need a non-empty token and a usable connection.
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
                        List<ChatHotel> gr = ChatDB.getInstance().getAllAllowedHotels();
                        // Stays true unless the stored hotel id is among the allowed hotels. For
                        // example, stored "h1" with allowed ["h2"] starts a sync, while allowed
                        // ["h1","h2"] does not.
                        boolean startNew = true;
                        for (ChatHotel h : gr) {
                            if (AppPreferences.instance.getHotelId().equals(h.id)) {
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
            // Reached on every path after the chat step, because the inner try blocks keep chat
            // exceptions from leaving the outer try early.
            JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), true, false);
        } catch (Exception e) {
            Logger2.error("HotelInfoQRScanActivity", "Exception!!!", e);
        } finally {
            // quitSafely lets messages that are already due finish before the looper exits;
            // without it the thread created by the caller would keep running.
            thread.quitSafely();
        }
    }

    public FullAppDataRefreshRunnable(HandlerThread thread) {
        this.thread = thread;
    }
}
