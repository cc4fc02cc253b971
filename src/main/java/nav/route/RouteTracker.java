package nav.route;

import app.player.NavigationManager;

/**
 * Default handler of a navigation session without a route engine: keeps the POIs around the walker
 * registered and reports the ones added and removed.
 */
public final class RouteTracker extends NavigationTracker {
    public RouteTracker(NavigationManager navigationManager) {
        super(navigationManager);
    }
}
