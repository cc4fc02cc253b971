package com.cyrotia.audioguide.data.transport.graphhopper;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A GraphHopper leg: type "walk" or "pt". Times are ISO-8601 strings; the geometry is GeoJSON, so
 * each coordinate is [lon, lat]. A "pt" leg lists the stops it passes.
 */
public class Leg {
    public String type;
    @SerializedName("departure_time")
    public String departureTime;
    @SerializedName("arrival_time")
    public String arrivalTime;
    public double distance;
    @SerializedName("trip_headsign")
    public String tripHeadsign;
    @SerializedName("route_id")
    public String routeId;
    /** GTFS route type of a "pt" leg: 0 tram, 1 subway, 2 rail, 3 bus, 4 ferry, 5..7 cable lines. */
    @SerializedName("route_type")
    public Integer routeType;
    public Geometry geometry;
    public List<Stop> stops = new ArrayList<>();

    public String getType() {
        return type;
    }

    /** GeoJSON line of the leg. */
    public static class Geometry {
        public List<double[]> coordinates = new ArrayList<>();
    }

    /** A stop of a "pt" leg. */
    public static class Stop {
        @SerializedName("stop_name")
        public String stopName;
        @SerializedName("stop_sequence")
        public int stopSequence;
        public Geometry1 geometry;
    }

    /** GeoJSON point: [lon, lat]. */
    public static class Geometry1 {
        public double[] coordinates;
    }
}
