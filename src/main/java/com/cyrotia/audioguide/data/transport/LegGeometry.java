package com.cyrotia.audioguide.data.transport;

/**
 * A leg's line: an encoded polyline, or "POINTS" followed by "lng lat" pairs separated by ';'.
 */
public class LegGeometry {
    public String points;

    public String getPoints() {
        return points;
    }
}
