/*
 * Toggles one time slot of the self-protection pill schedule: it flips the slot's check mark and
 * adds or removes the slot's time text in activity.state.times. The list is capped at 12 entries,
 * and the time buttons are redrawn after every change.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;
import android.widget.ImageView;

import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.util.ListIterator;

public final class PillToggleClickListener implements View.OnClickListener {
    public final HotelInfoSelfProtectionPillEditActivity activity;
    public final int position;
    public final ImageView checkMark;

    public PillToggleClickListener(HotelInfoSelfProtectionPillEditActivity hotelInfoSelfProtectionPillEditActivity, int i, ImageView imageView) {
        this.activity = hotelInfoSelfProtectionPillEditActivity;
        this.position = i;
        this.checkMark = imageView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        HotelInfoSelfProtectionPillEditActivity activity = this.activity;
        int position = this.position;
        ImageView checkMark = this.checkMark;
        PushHistoryDB pushHistoryDB = HotelInfoSelfProtectionPillEditActivity.database;
        // 8 is View.GONE, so a hidden mark means the slot is being switched on.
        if (checkMark.getVisibility() == 8) {
            // The cap is checked before anything changes: with 12 times already set, the message
            // is shown and both the mark and the list stay as they are.
            if (activity.state.times.size() + 1 > 12) {
                AGActionBarActivity.showMessage("Too many time points");
                return;
            }
            checkMark.setVisibility(0);
        } else {
            checkMark.setVisibility(8);
        }
        String time = (String) activity.midnightTimes.get(position);
        // In period 2 the slot text comes from the noon times at the same position (the slot's
        // angle), so the position must be a key of both maps.
        if (activity.period == 2) {
            time = (String) activity.noonTimes.get(position);
        }
        // Remove the time if it is already set, otherwise add it
        boolean removed = false;
        // Only the first matching entry is removed; duplicates can only come from elsewhere, since
        // this method adds a time only when it is absent.
        ListIterator iterator = activity.state.times.listIterator();
        while (iterator.hasNext()) {
            if (((String) iterator.next()).equals(time)) {
                iterator.remove();
                removed = true;
                break;
            }
        }
        if (!removed) {
            activity.state.times.add(time);
        }
        // Called on both paths so the buttons match the updated list.
        activity.renderTimeButtons();
    }
}
