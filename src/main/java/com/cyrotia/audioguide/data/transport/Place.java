package com.cyrotia.audioguide.data.transport;

/**
 * Where a leg starts or ends: a stop, or the start or end point of the trip.
 */
public class Place {
    public String name;
    public double lat;
    public double lon;
    /** Position of the stop along its trip; counts the stops a leg passes. */
    public int stopSequence;

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public int getStopSequence() {
        return stopSequence;
    }
}
