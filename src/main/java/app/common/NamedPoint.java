package app.common;

/**
 * A named geographic point, as read from a GPX waypoint.
 */
public final class NamedPoint {
    public final double lat;
    public final double lon;
    public final String name;

    public NamedPoint(double lat, double lon, String name) {
        this.lat = lat;
        this.lon = lon;
        this.name = name;
    }
}
