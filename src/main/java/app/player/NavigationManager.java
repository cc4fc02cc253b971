/*
 * Links a RouteController to location tracking. The constructor builds a POI registry, a POI
 * locator and a RouteTracker that receives this manager. Location fixes and mode queries are
 * forwarded to the active tracker.
 */
package app.player;

import android.location.Location;

import app.poi.LabelledItem;
import events2.RouteModeResult.RouteMode;
import nav.route.NavigationListener;
import nav.route.RouteTracker;

import java.util.ArrayList;
import java.util.HashMap;

public class NavigationManager {

	public NavigationListener activeTracker;
	public PoiLocator nearbyLocator;
	public RouteTracker locationTracker;
	public PoiRegistry poiRegistry;
	public LabelledItem dataSource;
	public RouteController controller;
	
	public double nearbyDistance = 150;
	
	public double nearbyDistanceMax = 1000;

	public NavigationManager(RouteController routeController) {
		this.controller = routeController;
		new HashMap<>();
		new ArrayList<>();
		poiRegistry = new PoiRegistry();
		nearbyLocator = new PoiLocator();
		locationTracker = new RouteTracker(this);
		// This must follow the RouteTracker assignment, because getTracker returns locationTracker
		// and would otherwise give null.
		activeTracker = getTracker();
	}

	public void onLocationChanged(Location newLoc) {
			newLoc.toString();
			// The tracker is set in the constructor, so it is never null here.
			activeTracker.onLocationChanged(newLoc);		
	}


	public NavigationListener getTracker() {
			return locationTracker;
	}
	
	public final RouteMode getPlaybackState() {
		return activeTracker.getMode();
	}
}
