package com.cyrotia.audioguide.json;

import com.cyrotia.mtg.model.mobile.Route;

/**
 * A route as stored in a content database, with its length and duration once computed.
 */
public class RouteDocWrapper extends Route {
    private Long distanceMeters = 0L;
    private Long durationMin = 0L;

    public Long getDistanceMeters() {
        return distanceMeters;
    }

    public void setDistanceMeters(Long distanceMeters) {
        this.distanceMeters = distanceMeters;
    }

    public Long getDurationMin() {
        return durationMin;
    }

    public void setDurationMin(Long durationMin) {
        this.durationMin = durationMin;
    }
}
