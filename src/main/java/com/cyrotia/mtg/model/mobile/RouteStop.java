package com.cyrotia.mtg.model.mobile;

/**
 * A stop of a route: where it is and the leg that leads to it.
 */
public class RouteStop {

	private LatLng location;
	private DirectionsLeg leg;

	public LatLng getLocation() {
		return location;
	}

	public void setLocation(LatLng location) {
		this.location = location;
	}

	public DirectionsLeg getLeg() {
		return leg;
	}

	public void setLeg(DirectionsLeg leg) {
		this.leg = leg;
	}
}
