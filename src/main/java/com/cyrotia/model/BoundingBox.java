/*
 * Geographic rectangle held as four public edge values, with helpers that derive corners, centre
 * and span and test whether a location lies inside. The longitude edges come from envelope
 * dimension 0 and the latitude edges from dimension 1.
 */
package com.cyrotia.model;

import com.cyrotia.mtg.model.misc.Location;

public class BoundingBox {
    public double east;
    public double north;
    public double south;
    public double west;


    @Override
    public String toString() {
        // Printed in the order west, east, south, north, which differs from the constructor's
        // argument order.
        return "["+west+", "+east+", "+south+", "+north+"]";
    }

    public BoundingBox() {
    }

    /**
     * Arguments come in the order north, south, east, west.
     */
    public BoundingBox(double north, double south, double east, double west) {
        this.north = north;
        this.south = south;
        this.east = east;
        this.west = west;
    }

    public BoundingBox(Envelope e) {
        // Dimension 0 supplies the west and east edges; dimension 1 supplies south and north.
        this.west = e.getMinimum(0);
        this.south = e.getMinimum(1);
        this.east = e.getMaximum(0);
        this.north = e.getMaximum(1);
    }

    public LatLon getCenter() {
        // Plain midpoint of each axis: north 10, south 0, east 20, west 10 gives (5, 15).
        return new LatLon((this.north+this.south)/2, (this.east+this.west)/2);
    }

    public LatLon getNECornerPoint() {
        return new LatLon(this.north, this.east);
    }

    public LatLon getNWCornerPoint() {
        return new LatLon(this.north, this.west);
    }

    public LatLon getSECornerPoint() {
        return new LatLon(this.south, this.east);
    }

    public LatLon getSWCornerPoint() {
        return new LatLon(this.south, this.west);
    }

    public LatLon getSize() {
        // Returns extents rather than a point: north 10, south 4, east 8, west 2 gives (6, 6).
        return new LatLon(this.north-this.south, this.east-this.west);
    }

    /**
     * All four edges are inclusive, so a point lying exactly on the border counts as inside.
     */
    public boolean has(Location location) {
        return location.getLng() >= this.west && location.getLng() <= this.east && location.getLat() >= this.south && location.getLat() <= this.north;
    }

}
