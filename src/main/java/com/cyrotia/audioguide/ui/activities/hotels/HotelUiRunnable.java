/*
 * Small dispatcher meant for the UI thread, in which target and payload are untyped and are cast
 * according to mode. CommentPollingRunnable builds it with mode 0. Any other mode expects a
 * HotelInfoStartPageActivity as target and a String hotel id as payload.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;
import android.widget.RelativeLayout;

import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.london.R;

public final class HotelUiRunnable implements Runnable {

    public final Object payload;

    public final Object target;

    public final int mode;

    @Override
    public final void run() {
        // mode 0: hand the new comment to the comments grid; otherwise hide the spinner and open the city
        switch (mode) {
            case 0: {
                CommentPollingRunnable pollRunnable = (CommentPollingRunnable) target;
                Comment comment = (Comment) payload;
                pollRunnable.activity.openCommentGrid(comment);
                break;
            }

            default: {
                HotelInfoStartPageActivity activity = (HotelInfoStartPageActivity) target;
                String hotelId = (String) payload;
                // findViewById returns null if the current layout has no spinnerRL; the city is
                // opened either way.
                RelativeLayout spinnerRL =
                        (RelativeLayout) activity.findViewById(R.id.spinnerRL);
                if (spinnerRL != null) {
                    spinnerRL.setVisibility(View.GONE);
                    // Alpha goes back to 1 while the spinner is hidden, so it is fully opaque the
                    // next time it is shown.
                    spinnerRL.setAlpha(1);
                }
                activity.openMultiCityActivity(hotelId);
            }
        }
    }

    public HotelUiRunnable(Object target, Object payload, int mode) {
        super();
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }
}
