package com.cyrotia.model;

/**
 * A latitude and a longitude in degrees.
 */
public class LatLon {

	public final double lat;
	public final double lon;

	public LatLon(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	@Override
	public String toString() {
		return "[" + lat + ", " + lon + "]";
	}
}
