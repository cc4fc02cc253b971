/*
 * Runs one of three UI jobs chosen by the integer kind. Kind 0 adds a chat image message to the
 * listener's activity. Kind 1 caches a help-item response in the local database and shows it. Kind
 * 2 sets a loaded bitmap on a picture view. The receiver and argument are cast inside run, so each
 * kind must be paired with the types its branch expects or a ClassCastException follows, and any
 * other kind does nothing.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.cyrotia.audioguide.data.hotels.HelpData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoIntroFromMenuActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoIntroFromMenuActivity.ViewTextCallback;

import app.ui.adapter.ImageLoadListener.ImageHolder;
import logging.Logger2;

import java.util.List;
import java.util.Objects;

import org.webrtc.EglRenderer;

/**
 * Runs one of several small tasks, chosen by {@code kind}, on the receiver with the given argument.
 */
public final class ChatTaskRunnable2 implements Runnable {
    public final int kind;
    public final Object receiver;
    public final Object argument;

    public ChatTaskRunnable2(Object receiver, Object argument, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        if (kind == 0) {
            ImageLoadListener imageLoadListener = (ImageLoadListener) this.receiver;
            ChatMessage chatMessage = (ChatMessage) this.argument;
            // This runs on whichever thread the instance is posted to; ImageLoadListener posts
            // kind 0 through runOnUiThread.
            CustomHolderMessagesActivity.addImageMessage(imageLoadListener.activity, chatMessage);
        } else if (kind == 1) {
            ViewTextCallback viewTextCallback = (ViewTextCallback) this.receiver;
            ResponseHolder responseHolder = (ResponseHolder) this.argument;
            Objects.requireNonNull(viewTextCallback);
            boolean hasRows = false;
            // A missing holder, a missing body or a non-null response code all count as failure
            // and fall back to the help rows already stored in the database, leaving the table
            // untouched.
            if (responseHolder == null || responseHolder.getResponse() == null || responseHolder.getResponseCode() != null) {
                HotelInfoIntroFromMenuActivity activity = viewTextCallback.activity;
                activity.loadHelpFromDb();
                return;
            }
            HelpData[] response = (HelpData[]) responseHolder.getResponse();
            if (response.length > 0) {
                HotelInfoIntroFromMenuActivity activity = viewTextCallback.activity;
                Objects.requireNonNull(activity);
                if (response.length != 0) {
                    // The table is cleared before inserting so that it holds exactly this
                    // response. A failed insert is logged and the remaining rows are still
                    // written, while a failure in getInstance or in the delete skips all inserts.
                    try {
                        PushHistoryDB instance = PushHistoryDB.getInstance();
                        instance.deleteAllRowsInIntroHelp();
                        for (HelpData helpData : response) {
                            try {
                                instance.insertOrUpdateIntroHelp(helpData);
                            } catch (Exception e) {
                                Logger2.error("HotelInfoIntroFromMenuActivity", "Exception!!!", e);
                            }
                        }
                    } catch (Exception e) {
                        Logger2.error("HotelInfoIntroFromMenuActivity", "Exception!!!", e);
                    }
                }
            }
            // What is shown is read back from the database, so it reflects what was actually
            // stored. If three rows are returned and all are inserted, the list has three entries
            // and those three are shown.
            try {
                PushHistoryDB db = PushHistoryDB.getInstance();
                List<HelpData> allIntroHelpRows = db.getAllIntroHelpRows();
                if (!allIntroHelpRows.isEmpty()) {
                    hasRows = true;
                }
                // The raw response is shown only when the table reads back empty. An empty
                // response array leaves earlier cached rows in place, and those are shown instead
                // if any exist.
                if (!hasRows) {
                    HotelInfoIntroFromMenuActivity activity = viewTextCallback.activity;
                    activity.showHelpItems(response);
                    return;
                }
                HelpData[] rows = new HelpData[allIntroHelpRows.size()];
                for (int i = 0; i < allIntroHelpRows.size(); i++) {
                    rows[i] = allIntroHelpRows.get(i);
                }
                HotelInfoIntroFromMenuActivity activity = viewTextCallback.activity;
                activity.showHelpItems(rows);
            } catch (Exception e) {
                // A read failure leaves nothing to show, so the screen is closed through
                // onBackPressed after logging.
                Logger2.error("HotelInfoIntroFromMenuActivity", "Exception!!!", e);
                viewTextCallback.activity.onBackPressed();
            }
        } else if (kind != 2) {
            // (a private lambda body of the WebRTC library stood here; it cannot be called from outside org.webrtc, and no app code posts this kind)
        } else {
            ImageHolder imageHolder = (ImageHolder) this.receiver;
            Bitmap bitmap = (Bitmap) this.argument;
            Objects.requireNonNull(imageHolder);
            // Building the drawable from the adapter activity's resources gives it that display's
            // density for scaling.
            BitmapDrawable bitmapDrawable = new BitmapDrawable(imageHolder.outer.holder.getAdapter().activity.getResources(), bitmap);
            imageHolder.outer.holder.pictureView.setImageDrawable(bitmapDrawable);
        }
    }
}
