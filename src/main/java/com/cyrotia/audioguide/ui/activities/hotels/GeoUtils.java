package com.cyrotia.audioguide.ui.activities.hotels;

/**
 * Distances on the Earth in metres. The planar projection is equirectangular, scaled by the
 * cosine of the latitude, which is close enough over the few hundred metres a route segment spans.
 */
public final class GeoUtils {
    /** Mean Earth radius in metres. */
    public static final double EARTH_RADIUS = 6371008.8d;

    private GeoUtils() {
    }

    public static double haversineDistance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Projected x in metres of a point at the given latitude and longitude. */
    public static double projectX(double lat, double lng) {
        return EARTH_RADIUS * Math.toRadians(lng) * Math.cos(Math.toRadians(lat));
    }

    /** Projected y in metres of a latitude. */
    public static double projectY(double lat) {
        return EARTH_RADIUS * Math.toRadians(lat);
    }

    public static double planarDistance(double x1, double y1, double x2, double y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }
}
