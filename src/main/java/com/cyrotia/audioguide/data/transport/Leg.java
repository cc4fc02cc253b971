package com.cyrotia.audioguide.data.transport;

/**
 * One part of an itinerary made on foot or with one vehicle. Times are epoch milliseconds, the
 * duration is in seconds; mode is WALK, BUS, TRAM, RAIL, SUBWAY, FUNICULAR or FERRY.
 */
public class Leg {
    public String mode;
    public long startTime;
    public long endTime;
    public double duration;
    public String headsign;
    public String routeColor;
    public Place from;
    public Place to;
    public LegGeometry legGeometry;

    public String getMode() {
        return mode;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public double getDuration() {
        return duration;
    }

    public String getHeadsign() {
        return headsign;
    }

    public String getRouteColor() {
        return routeColor;
    }

    public Place getFrom() {
        return from;
    }

    public Place getTo() {
        return to;
    }

    public LegGeometry getLegGeometry() {
        return legGeometry;
    }
}
