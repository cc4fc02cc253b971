package com.cyrotia.mtg.model.mobile;

/**
 * A stop of a route with the leg that leads to it.
 */
public class RouteStop {

	private DirectionsLeg leg;

	public DirectionsLeg getLeg() {
		return leg;
	}

	public void setLeg(DirectionsLeg leg) {
		this.leg = leg;
	}
}
