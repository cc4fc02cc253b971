/*
 * Watches the filter popup's search field. After each edit it shows the clear icon only when the
 * trimmed text is non-empty and records the edit time in the activity's shared startTime holder.
 * It starts a search task when that holder was 0.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import app.tasks2.TaskHandleQuickClickOnSearchWord;

import java.util.Date;

/**
 * {@link HotelInfoRouteActivity}
 */
public final class RouteSearchTextWatcher implements TextWatcher {

    public final HotelInfoRouteActivity activity;

    public RouteSearchTextWatcher(HotelInfoRouteActivity hotelInfoRouteActivity) {
        this.activity = hotelInfoRouteActivity;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        if (activity.filterPopup.searchField.getText().toString().trim().isEmpty()) {
            activity.filterPopup.clearIcon.setVisibility(View.GONE);
        } else {
            activity.filterPopup.clearIcon.setVisibility(View.VISIBLE);
        }

        // The previous time is read before the new one is written. The task is handed the same
        // holder, which each later edit updates.
        long current = new Date().getTime();
        long previous = activity.startTime.millis;
        activity.startTime.millis = current;

        // only the first keystroke starts the search task
        if (previous == 0) {
            new TaskHandleQuickClickOnSearchWord(activity.startTime, activity.nodeId, activity.filterPopup.searchField.getText()).execute();
        }
    }
}
