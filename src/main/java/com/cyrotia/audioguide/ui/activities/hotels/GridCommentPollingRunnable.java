/*
 * Does the same bounded polling as CommentPollingRunnable: up to ten reads of AppData's just-made
 * comment, 500 ms apart. A comment whose id is "error" clears the slot. Any other comment is
 * posted to the UI thread as a DispatchRunnable with mode 2, with no expiry check.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.ui.activities.chat.DispatchRunnable;

public final class GridCommentPollingRunnable implements Runnable{

    public final HotelInfoPOIGridActivity activity;

    public int pollCount;

    public GridCommentPollingRunnable(HotelInfoPOIGridActivity activity) {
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
                // Setting the count to the limit stops polling as soon as a comment is seen.
                pollCount = 10;
                if (comment.getId().equals("error")) {
                    AppData.getInstance().setJustMadeComment(null);
                } else {
                    activity.runOnUiThread(new DispatchRunnable(this, comment, 2));
                }
            } else {
                try {
                    Thread.sleep(500);
                } catch (Exception ignored) { }
            }
        }
    }
}
