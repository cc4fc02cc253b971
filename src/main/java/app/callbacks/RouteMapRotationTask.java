/*
 * Runnable that turns the route screen's compass view to match the map's rotation as read when the
 * task runs, not when it is created.
 */
package app.callbacks;

import com.cyrotia.audioguide.ui.activities.RouteActivity;

public final class RouteMapRotationTask implements Runnable {
    public final RouteActivity activity;

    public RouteMapRotationTask(RouteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        RouteActivity routeActivity = this.activity;
        routeActivity.compassView.setRotation(routeActivity.mapFragment.mapView.getMapRotation());
    }
}
