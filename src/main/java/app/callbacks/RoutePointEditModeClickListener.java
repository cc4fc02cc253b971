/*
 * Puts the route screen's edit panel into edit mode for one point: the menu items are cleared
 * first, then edit mode is switched on and the point is shown.
 */
package app.callbacks;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.RouteActivity;
import com.cyrotia.mtg.model.mobile.favorites.Point;

public class RoutePointEditModeClickListener implements View.OnClickListener {
    private final RouteActivity activity;
    private final Point point;

    public RoutePointEditModeClickListener(RouteActivity activity, Point point) {
        this.activity = activity;
        this.point = point;
    }

    @Override
    public void onClick(View v) {
        activity.editPanel.clearMenuItems();
        activity.editPanel.setEditMode(true);
        activity.editPanel.showRoutePoint(point);
    }
}
