/*
 * On click, clears the route screen edit panel's menu items and edited point, then calls
 * movePointUp on the route editor panel for the given point.
 */
package app.callbacks;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.RouteActivity;
import com.cyrotia.mtg.model.mobile.favorites.Point;

public class RoutePointRemoveClickListener implements View.OnClickListener {
    private final RouteActivity activity;
    private final Point point;

    public RoutePointRemoveClickListener(RouteActivity activity, Point point) {
        this.activity = activity;
        this.point = point;
    }

    @Override
    public void onClick(View v) {
        activity.editPanel.clearMenuItems();
        activity.editPanel.clearEditedPoint();
        activity.routeEditorPanel.movePointUp(point);
    }
}
