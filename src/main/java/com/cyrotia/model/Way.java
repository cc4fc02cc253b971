package com.cyrotia.model;

/**
 * The way between two points of a route ("departureId|arrivalId"), how it is travelled, its
 * length in meters and duration in minutes.
 */
public class Way {

	public static enum WTYPE {
		foot, bike, car, bus, train, ship, cableway
	}

	private String id;
	private WTYPE wtype;
	private int distanceRoute;
	private int duration;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public WTYPE getWtype() {
		return wtype;
	}

	public void setWtype(WTYPE wtype) {
		this.wtype = wtype;
	}

	public int getDistanceRoute() {
		return distanceRoute;
	}

	public void setDistanceRoute(int distanceRoute) {
		this.distanceRoute = distanceRoute;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
}
