package com.cyrotia.audioguide.data.map;

import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.ArrayList;

/**
 * Geographic box given by its north and south latitudes and east and west longitudes.
 */
public class BoundingBox {
    public final double north;
    public final double east;
    public final double south;
    public final double west;

    public BoundingBox(double north, double east, double south, double west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    public BoundingBox(com.cyrotia.mtg.model.mobile.BoundingBox box) {
        this(box.getNorth(), box.getEast(), box.getSouth(), box.getWest());
    }

    /**
     * The smallest box holding every point of the list, which must not be empty.
     */
    public static BoundingBox fromLatLngs(ArrayList<LatLng> points) {
        double north = -90, south = 90, east = -180, west = 180;
        for (LatLng p : points) {
            north = Math.max(north, p.getLat());
            south = Math.min(south, p.getLat());
            east = Math.max(east, p.getLng());
            west = Math.min(west, p.getLng());
        }
        return new BoundingBox(north, east, south, west);
    }

    /** Edges count as inside. */
    public boolean contains(LatLng point) {
        return point.getLat() <= north && point.getLat() >= south && point.getLng() <= east && point.getLng() >= west;
    }

    public LatLng getCenter() {
        return new LatLng((north + south) / 2, (east + west) / 2);
    }

    public double getLatitudeSpan() {
        return Math.abs(north - south);
    }

    public double getLongitudeSpan() {
        return Math.abs(east - west);
    }

    /**
     * A new box grown on every side by the given percentage of its span; 100 triples the width.
     */
    public BoundingBox expand(int percent) {
        double dLat = getLatitudeSpan() * percent / 100.0;
        double dLng = getLongitudeSpan() * percent / 100.0;
        return new BoundingBox(north + dLat, east + dLng, south - dLat, west - dLng);
    }

    @Override
    public String toString() {
        return "N:" + north + " E:" + east + " S:" + south + " W:" + west;
    }
}
