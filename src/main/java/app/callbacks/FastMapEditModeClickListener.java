/*
 * Puts the fast map's edit panel into edit mode for one route point: the menu items are cleared
 * first, then edit mode is switched on and the given point is shown in the panel.
 */
package app.callbacks;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.mobile.favorites.Point;

public class FastMapEditModeClickListener implements View.OnClickListener {
    private final FastMapActivity activity;
        private final Point point;

    public FastMapEditModeClickListener(FastMapActivity activity, Point point) {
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
