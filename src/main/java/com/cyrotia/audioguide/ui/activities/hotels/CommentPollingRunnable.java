/*
 * Polls the shared AppData slot for a just-posted comment up to ten times, sleeping half a second
 * after each empty read, so the wait lasts about five seconds at most. A comment whose id is
 * "error" only clears the slot. Any other comment checks the activity's POI date: if expired, the
 * UI thread shows the expired state, otherwise HotelUiRunnable opens the comment grid.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.couch.data.Comment;
import app.call.webrtc.TaskRunnable;

public final class CommentPollingRunnable implements Runnable{

    public final HotelInfoPOICommentsGridActivity activity;

    public int pollCount;

    public CommentPollingRunnable(HotelInfoPOICommentsGridActivity activity) {
        super();
        this.activity = activity;
        this.pollCount = 0;
    }

    @Override
    public final void run() {
        while (pollCount < 10) {
            pollCount++;
            Comment comment = AppData.getInstance().getJustMadeComment();
            if (comment != null) {
                // Forcing pollCount to the limit ends the loop after this pass, so a found comment
                // is handled only once.
                pollCount = 10;
                if (comment.getId().equals("error")) {
                    AppData.getInstance().setJustMadeComment(null);
                } else {
                    long date = UserDb.getDateInUTC(activity.userPoiDate);
                    if (activity.isExpired(date)) {
                        activity.expired = true;
                        activity.runOnUiThread(new TaskRunnable(activity, 6));
                    } else {
                        activity.runOnUiThread(new HotelUiRunnable(
                                this, comment, 0));
                    }
                }
            } else {
                try {
                    Thread.sleep(500);
                } catch (Exception ignored) { }
            }
        }
    }
}
