package com.cyrotia.audioguide.data;

import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.mtg.model.mobile.LatLng;

/**
 * A point to show on the route map, with the marker once the map holds one. Status STAT_DEL asks
 * the map to remove it.
 */
public class MarkerMapData {
    public static final int STAT_DEL = 5;

    private String id;
    private LatLng point;
    private transient Marker marker;
    private int status = 0;

    public MarkerMapData() {
    }

    public MarkerMapData(String id, LatLng point) {
        this.id = id;
        this.point = point;
    }

    public String getId() {
        return id;
    }

    public LatLng getPoint() {
        return point;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
