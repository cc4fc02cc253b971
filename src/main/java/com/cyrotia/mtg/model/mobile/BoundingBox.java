/*
 * Stores the four edges as doubles with no check that north lies above south or west below east;
 * toString prints them in the order north, east, south, west.
 */
package com.cyrotia.mtg.model.mobile;

/**
 * A rectangle of latitudes (south to north) and longitudes (west to east).
 */
public class BoundingBox {

	private double north;
	private double south;
	private double east;
	private double west;

	public BoundingBox() {
	}

	/**
	 * The arguments go clockwise from north (north, east, south, west), which is not the order the
	 * fields are declared in.
	 */
	public BoundingBox(double north, double east, double south, double west) {
		this.north = north;
		this.east = east;
		this.south = south;
		this.west = west;
	}

	public double getNorth() {
		return north;
	}

	public double getSouth() {
		return south;
	}

	public double getEast() {
		return east;
	}

	public double getWest() {
		return west;
	}

	public void setNorth(double north) {
		this.north = north;
	}

	public void setSouth(double south) {
		this.south = south;
	}

	public void setEast(double east) {
		this.east = east;
	}

	public void setWest(double west) {
		this.west = west;
	}

	@Override
	public String toString() {
		return "north=" + north + " east=" + east + " south=" + south + " west=" + west;
	}
}
