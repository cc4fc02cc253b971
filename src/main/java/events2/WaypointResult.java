/*
 * Carries one Waypoint as an Event3 payload in the public waypoint field.
 */
package events2;

import com.cyrotia.mtg.model.mobile.Waypoint;

import app.player.PoiRegistry;

public final class WaypointResult implements Event3 {
    public Waypoint waypoint;
    
    public WaypointResult(Waypoint waypoint2, PoiRegistry.PoiQuery poiQuery) {
        this.waypoint = waypoint2;
    }
}
