package nav.route;

import com.cyrotia.mtg.model.mobile.DirectionsStep;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.RouteStop;
import com.cyrotia.mtg.model.mobile.Waypoint;

import app.poi.RouteItem;

/**
 * Where the walker is on the route: the waypoint last reached, the route stop whose leg is
 * followed, the current step and segment of that leg, the direction of travel, and the progress
 * along the segment (targetDistance) as the navigators measure it.
 */
public class RouteState {
    public enum Direction {
        Forward,
        Reverse
    }

    public RouteItem route;
    public Waypoint waypoint;
    public RouteStop routeStop;
    public DirectionsStep currentStep;
    public LatLng segmentStart;
    public LatLng segmentEnd;
    public Direction direction = Direction.Forward;
    public double targetDistance;
    public double offset;

    public void setStep(DirectionsStep step) {
        this.currentStep = step;
    }

    public boolean isForward() {
        return direction == Direction.Forward;
    }

    @Override
    public String toString() {
        return "RouteState(" + direction + ", waypoint=" + waypoint + ", step=" + currentStep + ", at=" + targetDistance + ")";
    }
}
