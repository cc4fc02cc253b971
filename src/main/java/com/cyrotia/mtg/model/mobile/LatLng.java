/*
 * Compared by value, so it can key a map or set, but it must not be changed while stored there,
 * since the setters change its hash.
 */
package com.cyrotia.mtg.model.mobile;

/**
 * A geographic position in degrees.
 */
public class LatLng {

	private double lat;
	private double lng;

	public LatLng() {
	}

	public LatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof LatLng))
			return false;
		LatLng other = (LatLng) obj;
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which agrees
		// with the doubleToLongBits values used in hashCode.
		return Double.compare(lat, other.lat) == 0 && Double.compare(lng, other.lng) == 0;
	}

	@Override
	public int hashCode() {
		long bits = Double.doubleToLongBits(lat) * 31 + Double.doubleToLongBits(lng);
		return (int) (bits ^ (bits >>> 32));
	}

	@Override
	public String toString() {
		return lat + "," + lng;
	}
}
