package com.cyrotia.mtg.model.mobile;

/**
 * A crowded place shown on the map as a circle; type tells how crowded.
 */
public class MapCluster {

	public static enum TYPE {
		low, medium, high
	}

	private double lat;
	private double lng;
	private double radius;
	private TYPE type;

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public double getRadius() {
		return radius;
	}

	public TYPE getType() {
		return type;
	}
}
