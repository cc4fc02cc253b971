/*
 * Click listener that forwards any click on its view to the owning map activity as a text choice.
 */
package com.cyrotia.audioguide.ui.activities;

import android.view.View;

public final class FastMapClickListener implements View.OnClickListener {
    public final FastMapActivity activity;

    public FastMapClickListener(FastMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onViewTextChosen(null, "0");
    }
}
