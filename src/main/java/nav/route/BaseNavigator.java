/*
 * Shared step and segment logic for the route navigators. Each navigator holds the session, reads
 * and writes the position tracker's RouteState, and uses the nearby locator's projection as a
 * scratch result. isWithinSegment projects the last location onto a segment and stores the segment
 * length and the along-distance in that projection. getProgress and getTolerance read those values
 * back, so they reflect the most recent segment test. snapToSegment, checkOffRoute and
 * checkArrival build on this, and the counters in Countdowns hold back decisions until several
 * location updates in a row agree.
 */
package nav.route;

import android.location.Location;

import com.cyrotia.audioguide.ui.activities.hotels.GeoUtils;
import com.cyrotia.mtg.model.mobile.DirectionsStep;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.RouteStop;
import com.cyrotia.mtg.model.mobile.Waypoint;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.player.NavigationEngine;
import app.player.NavigationManager;
import app.player.PoiLocator;
import app.player.RouteProvider;

public abstract class BaseNavigator extends NavigationTracker {
    public Countdowns countdowns = new Countdowns();

    /**
     * Counters start at 2. A check decrements its counter on each qualifying update and fires when
     * the counter reaches zero, which is on the second update in a row; it resets the counter to 2
     * when it fires or when an update does not qualify.
     */
    public final class Countdowns {
        public int reverseCountdown = 2;
        public int pendingCount = 2;
        public int altCount = 2;
        public int stopCountdown = 2;
    }

    public BaseNavigator(NavigationEngine navigationEngine) {
        super(navigationEngine);
    }

    @Override // nav.route.NavigationTracker, nav.route.NavigationListener
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
    }

    @Override // nav.route.NavigationTracker
    public final NavigationManager getSession() {
        // The cast holds because the constructor takes a NavigationEngine; assigning any other
        // NavigationManager to the public session field would make it throw.
        return (NavigationEngine) this.session;
    }

    public final boolean isForward() {
        return getState().isForward();
    }

    public final boolean isNearStop() {
        RouteState state = getState();
        // Compares the last location with the route stop's own location, using the session's
        // routeStopNotificationDistance as the radius.
        return isWithinRadius(state.routeStop.getLocation().getLat(), state.routeStop.getLocation().getLng(), ((NavigationEngine) this.session).routeStopNotificationDistance);
    }

    public final void advanceToWaypoint(RouteState.Direction direction) {
        LatLng segmentStart;
        // Moves the waypoint one place in the given direction, then switches to that waypoint's
        // stop for the direction when it has one. The earlier stop is kept so the current step can
        // be found in its leg.
        selectWaypoint(direction);
        RouteStop routeStop = getState().routeStop;
        if (getState().waypoint != null) {
            if (direction == RouteState.Direction.Reverse) {
                if (getState().waypoint.getRouteStopReverse() != null) {
                    getState().routeStop = getState().waypoint.getRouteStopReverse();
                }
            } else if (getState().waypoint.getRouteStop() != null) {
                getState().routeStop = getState().waypoint.getRouteStop();
            }
        }
        DirectionsStep directionsStep3 = ((NavigationEngine) this.session).positionTracker.currentStep;
        // Mirrors the current step's position. With 5 steps and the current step at index 1, the
        // step at index 3 is chosen; the index is computed from the earlier leg's length but
        // applied to the new leg's steps.
        int indexOf = Arrays.asList(routeStop.getLeg().getSteps()).indexOf(directionsStep3);
        int length = (routeStop.getLeg().getSteps().length - indexOf) - 1;
        getState().setStep(getState().routeStop.getLeg().getSteps()[length]);
        DirectionsStep currentStep = getCurrentStep();
        // Walks the step's path one segment at a time, starting from the step's start location,
        // and stops at the first segment that contains the location. The final segment ends at the
        // step's end location rather than at the last path point.
        for (int i = 1; i < currentStep.getPath().length - 1; i++) {
            LatLng latLng = currentStep.getPath()[i];
            if (i == 1) {
                segmentStart = currentStep.getStartLocation();
            } else {
                segmentStart = currentStep.getPath()[i - 1];
            }
            if (snapToSegment(segmentStart, latLng)) {
                getState().setStep(currentStep);
                return;
            }
        }
        if (snapToSegment(currentStep.getPath()[currentStep.getPath().length - 2], currentStep.getEndLocation())) {
            getState().setStep(currentStep);
        }
    }

    public final Waypoint selectWaypoint(RouteState.Direction direction) {
        // Stores the chosen waypoint in the state; an index past either end of the list makes get
        // throw IndexOutOfBoundsException.
        Waypoint waypoint = getWaypoints().get(getWaypointIndex(direction));
        getState().waypoint = waypoint;
        return waypoint;
    }

    public final void setOffset(double d) {
        getState().offset = d;
    }

    public final void setTargetDistance(double d) {
        getState().targetDistance = d;
    }

    public final void updateStepPoints(DirectionsStep directionsStep) {
        // Sets the first segment of a step: from the start location to the second path point, or
        // to the end location when the path has fewer than two points.
        getState().segmentStart = directionsStep.getStartLocation();
        RouteState state = getState();
        if (directionsStep.getPath().length > 1) {
            state.segmentEnd = directionsStep.getPath()[1];
        } else {
            state.segmentEnd = directionsStep.getEndLocation();
        }
    }

    public final boolean checkOffRoute(double d) {
        // An update qualifies when d is below the target distance and the location is farther than
        // turnNotificationDistance from the current step's start. After two qualifying updates in
        // a row, the direction flips and the method returns true.
        boolean z = true;
        if (d < getState().targetDistance && !isWithinRadius(getCurrentStep().getStartLocation().getLat(), getCurrentStep().getStartLocation().getLng(), ((NavigationEngine) this.session).turnNotificationDistance)) {
            Countdowns countdowns = this.countdowns;
            countdowns.reverseCountdown--;
            if (countdowns.reverseCountdown > 0) {
                z = false;
            }
            if (z) {
                this.countdowns.reverseCountdown = 2;
                if (isForward()) {
                    RouteState state = getState();
                    Objects.requireNonNull(state);
                    state.direction = RouteState.Direction.Reverse;
                } else {
                    RouteState state2 = getState();
                    Objects.requireNonNull(state2);
                    state2.direction = RouteState.Direction.Forward;
                }
                return true;
            }
            return false;
        }
        Countdowns countdowns2 = this.countdowns;
        Objects.requireNonNull(countdowns2);
        countdowns2.reverseCountdown = 2;
        return false;
    }

    public final boolean checkArrival() {
        // Returns true on the second update in a row in which the location falls outside the
        // current segment. As a side effect, isWithinSegment refreshes the shared projection.
        boolean z = true;
        if (!isWithinSegment(getState().segmentStart, getState().segmentEnd)) {
            Countdowns countdowns = this.countdowns;
            countdowns.stopCountdown--;
            if (countdowns.stopCountdown > 0) {
                z = false;
            }
            if (z) {
                this.countdowns.stopCountdown = 2;
                return true;
            }
            return false;
        }
        Countdowns countdowns2 = this.countdowns;
        Objects.requireNonNull(countdowns2);
        countdowns2.stopCountdown = 2;
        return false;
    }

    public final DirectionsStep getCurrentStep() {
        return getState().currentStep;
    }

    public final DirectionsStep[] getSteps2() {
        return getState().routeStop.getLeg().getSteps();
    }

    public final int getWaypointIndex(RouteState.Direction direction) {
        // Returns the neighbouring index, which is -1 or the list size at the ends. A waypoint not
        // in the list gives 0 going forward and -2 in reverse.
        int indexOf = getWaypoints().indexOf(getState().waypoint);
        if (direction == RouteState.Direction.Forward) {
            return indexOf + 1;
        }
        return indexOf - 1;
    }

    public final RouteProvider getRouteModel() {
        return ((NavigationEngine) this.session).nearbyLocator;
    }

    public final double getOffsetFromRoute() {
        // The gap between the target distance and the progress is reported only when its magnitude
        // exceeds thresholdDistance. A target of 50, progress of 42 and threshold of 10 give a gap
        // of 8, so 0 is returned.
        double progress = getProgress();
        double targetDistance = getState().targetDistance;
        double d = targetDistance - progress;
        double d2 = ((NavigationEngine) this.session).thresholdDistance;
        if (Math.abs(d) > d2) {
            return d;
        }
        return 0.0d;
    }

    public final double getTolerance() {
        // Returns the length of the segment last tested by isWithinSegment, not the locator's
        // tolerance.
        return ((NavigationEngine) this.session).nearbyLocator.projection.segmentLength;
    }

    public final void resetTargetDistance() {
        // The negative tolerance is the lowest along-distance that isWithinSegment accepts, so the
        // progress on any accepted segment is at least this target.
        getState().targetDistance = ((NavigationEngine) this.session).nearbyLocator.tolerance * (-1.0d);
    }

    public final boolean snapToSegment(LatLng latLng, LatLng latLng2) {
        // On success the segment becomes current, the target distance is set to the progress along
        // it, and the offset is set to the segment's length.
        if (isWithinSegment(latLng, latLng2)) {
            getState().segmentStart = latLng;
            getState().segmentEnd = latLng2;
            setTargetDistance(getProgress());
            setOffset(getTolerance());
            return true;
        }
        return false;
    }

    public final boolean isWithinSegment(LatLng latLng, LatLng latLng2) {
        RouteProvider routeModel = getRouteModel();
        // Uses the location saved by onLocationChanged, so at least one update must have arrived
        // before this is called.
        Location location = this.lastLocation;
        PoiLocator locator = (PoiLocator) routeModel;
        Objects.requireNonNull(locator);
        double latitude = location.getLatitude();
        double x = GeoUtils.projectX(latitude, location.getLongitude());
        double y = GeoUtils.projectY(latitude);
        double x1 = GeoUtils.projectX(latLng.getLat(), latLng.getLng());
        double y1 = GeoUtils.projectY(latLng.getLat());
        double x2 = GeoUtils.projectX(latLng2.getLat(), latLng2.getLng());
        double y2 = GeoUtils.projectY(latLng2.getLat());
        double segmentLength = GeoUtils.planarDistance(x1, y1, x2, y2);
        // Position of the location projected onto the segment, measured from its start
        double along = ((y2 - y1) * (y - y1) + (x2 - x1) * (x - x1)) / segmentLength;
        PoiLocator.Projection projection = locator.projection;
        // The length and along-distance are written to the shared projection before the range
        // test, so they change even when the test fails.
        projection.segmentLength = segmentLength;
        projection.along = along;
        double tolerance = locator.tolerance;
        boolean outside;
        // Accepts positions up to one tolerance before the start or past the end; for length 100
        // and tolerance 10, along 105 still passes. The perpendicular distance, found by
        // Pythagoras from the distance to the start, must also be within tolerance. A zero-length
        // segment makes along NaN, so every comparison fails and false is returned.
        if (along >= -1.0d * tolerance && along <= segmentLength + tolerance) {
            double distance = GeoUtils.planarDistance(x1, y1, x, y);
            locator.projection.offset = Math.sqrt(Math.pow(distance, 2.0d) - Math.pow(along, 2.0d));
            outside = !(locator.projection.offset <= locator.tolerance);
        } else {
            outside = true;
        }
        return !outside;
    }

    public final boolean isWithinRadius(double d, double d1, double d2) {
        PoiLocator locator = ((NavigationEngine) this.session).nearbyLocator;
        double latitude = this.lastLocation.getLatitude();
        double longitude = this.lastLocation.getLongitude();
        Objects.requireNonNull(locator);
        // Compares the planar distance between the projected points with the radius d2, inclusive;
        // d and d1 are taken as latitude and longitude.
        return GeoUtils.planarDistance(GeoUtils.projectX(latitude, longitude), GeoUtils.projectY(latitude), GeoUtils.projectX(d, d1), GeoUtils.projectY(d)) <= d2;
    }

    public final double getProgress() {
        return ((PoiLocator) getRouteModel()).projection.along;
    }

    public final RouteState getState() {
        return ((NavigationEngine) this.session).positionTracker;
    }

    public final List<Waypoint> getWaypoints() {
        return getState().route.getWaypoints();
    }
}
