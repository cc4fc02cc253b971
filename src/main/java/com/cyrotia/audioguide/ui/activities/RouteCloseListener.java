package com.cyrotia.audioguide.ui.activities;

import android.view.View;

/**
 * Runs when the route editor panel of the map is closed: the panel goes away and the map shows
 * the markers and routes button of the normal view again.
 */
public final class RouteCloseListener implements View.OnClickListener {
    public final FastMapActivity activity;

    public RouteCloseListener(FastMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.routeEditorPanel.setVisibility(View.GONE);
        activity.reloadMarkers();
        activity.updateRoutesButton();
    }
}
