package nav.route;

/**
 * The navigation engine's route state; the navigators read and move it on every fix.
 */
public final class PositionTracker extends RouteState {
    public PositionTracker() {
    }
}
