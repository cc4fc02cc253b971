/*
 * Holds a latitude and longitude as plain mutable doubles, with no range check on either value.
 */
package com.cyrotia.mtg.model.misc;

/**
 * A position in degrees.
 */
public class Location {

	private double lat;
	private double lng;

	/**
	 * Leaves both values at 0.0 until the setters are called.
	 */
	public Location() {
	}

	public Location(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	@Override
	public String toString() {
		return "lat: " + lat + ", lng: " + lng;
	}
}
