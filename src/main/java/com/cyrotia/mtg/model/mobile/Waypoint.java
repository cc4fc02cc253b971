package com.cyrotia.mtg.model.mobile;

import java.util.ArrayList;
import java.util.List;

/**
 * A point of a route, the pois told there, and the stops leading to it in either direction.
 */
public class Waypoint {

	private LatLng location;
	private List<String> pois;
	private RouteStop routeStop;
	private RouteStop routeStopReverse;

	public LatLng getLocation() {
		return location;
	}

	public void setLocation(LatLng location) {
		this.location = location;
	}

	/**
	 * Never null: an empty list is created on first access.
	 */
	public List<String> getPois() {
		if (pois == null) {
			pois = new ArrayList<String>();
		}
		return pois;
	}

	public void setPois(List<String> pois) {
		this.pois = pois;
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	public RouteStop getRouteStopReverse() {
		return routeStopReverse;
	}

	public void setRouteStopReverse(RouteStop routeStopReverse) {
		this.routeStopReverse = routeStopReverse;
	}
}
