/*
 * Lets the user move a favorite POI from the editor menu. A click hides the edit menu and shows a
 * one-second tip. It then installs a PositionSelectedListener in AppData, so the next map tap
 * supplies the POI's new location.
 */
package com.cyrotia.audioguide.ui.activities;

import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;

import app.poi.PoiItem;

public final class ChangeLocationClickListener implements View.OnClickListener {

    public final RouteActivity activity;
    public final PoiItem poi;

    @Override
    public final void onClick(View view) {
        activity.editPanel.hideMenu();
        RouteActivity routeActivity = activity;
        routeActivity.showDialogWithTimeout(1000L, routeActivity.getString(R.string.planning_tool_select_point_tip));
        AppData.getInstance().setPositionSelector(new PositionSelectedListener(this));
    }

    public ChangeLocationClickListener(RouteActivity activity, PoiItem poi) {
        this.activity = activity;
        this.poi = poi;
    }
}
