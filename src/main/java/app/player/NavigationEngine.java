/*
 * Assembles the navigation components around one engine and reads its distance settings from
 * preferences. Each location update goes to the superclass, and getTracker hands out the event
 * dispatcher. RouteController.startRoute stores that dispatcher as the active tracker.
 */
package app.player;

import android.location.Location;

import app.settings.AppPreferences;
import nav.route.EventDispatcher;
import nav.route.FinishDetector;
import nav.route.NavigationListener;
import nav.route.Notifier;
import nav.route.PositionTracker;
import nav.route.RerouteNavigator;
import nav.route.RouteLocator;
import nav.route.SegmentNavigator;
import nav.route.StepNavigator;
import nav.route.StopDetector;
import nav.route.TurnDetector;
import nav.route.WaypointNavigator;

/**
 * This class is a default implementation of navigation engine
 *
 */
public final class NavigationEngine extends NavigationManager {
  /**
   * These initializers run right after super(controller) returns and before the preference reads
   * below. Any component that reads a distance in its constructor therefore sees 0.
   */
  public PositionTracker positionTracker = new PositionTracker();
  public RouteLocator routeLocator = new RouteLocator(this);
  public TurnDetector turnDetector = new TurnDetector(this);
  public RerouteNavigator routeMonitor = new RerouteNavigator(this);
  public StopDetector stopDetector = new StopDetector(this);
  public FinishDetector finishDetector = new FinishDetector(this);
  public SegmentNavigator speedMonitor = new SegmentNavigator(this);
  public StepNavigator segmentTracker = new StepNavigator(this);
  public WaypointNavigator deviationDetector = new WaypointNavigator(this);
  public Notifier notifier = new Notifier(this);
  // dispatches audible events
  public EventDispatcher eventDispatcher = new EventDispatcher(this);
  /**
   * The four distances come from int preferences widened to double. The defaults are 5, 30, 30 and
   * 30.
   */
  public double thresholdDistance;
  public double segmentEndpointRadius;
  public double turnNotificationDistance;
  public double routeStopNotificationDistance;
  public double defaultSpeed;

  /**
   * Constructor.
   */
  public NavigationEngine(RouteController controller) {
    super(controller);
    thresholdDistance = AppPreferences.instance.prefs.getInt("engine_treshold_distance", 5);
    segmentEndpointRadius = AppPreferences.instance.prefs.getInt("engine_segment_endpoint_radius", 30);
    turnNotificationDistance = AppPreferences.instance.prefs.getInt(
        "engine_turn_notification_distance", 30);
    routeStopNotificationDistance = AppPreferences.instance.prefs.getInt(
        "engine_route_stop_notification_distance", 30);
    // 10000 m / 3600 s = 2.777…, kept at double precision.
    defaultSpeed = 2.7777777777777777; // 10 km/h in m/s
  }

  /**
   * Process location update by calling all dependent components
   */
  @Override
  public final void onLocationChanged(Location pnt) {
    // The returned name is discarded. If getPlaybackState() returns null, this throws before the
    // location reaches the superclass.
    this.getPlaybackState().name();
    super.onLocationChanged(pnt);
  }

  /**
   * @return event dispatcher
   */
  @Override
  public final NavigationListener getTracker() {
    return eventDispatcher;
  }
}
