/*
 * Receives marker and map gestures from a map view; each call passes the MapControl that raised
 * it, so one listener can serve several maps.
 */
package com.cyrotia.audioguide.data.map;

import com.cyrotia.audioguide.ui.components.MapControl;
import com.cyrotia.mtg.model.mobile.LatLng;

/**
 * Gestures and marker visibility changes reported by a map view.
 */
public interface MapViewListener {
    void onShowMarker(MapControl mapView, Marker marker);

    /**
     * The lower-case m is part of the name, and implementers must match it exactly.
     */
    void onHidemarker(MapControl mapView, Marker marker);

    void onTapMarker(MapControl mapView, Marker marker);

    void onLongPressMarker(MapControl mapView, Marker marker);

    void onTapMap(MapControl mapView, LatLng position);

    void onLongPressMap(MapControl mapView, LatLng position);

    void onMapMove(MapControl mapView);

    void onMapRotate(MapControl mapView, float rotation);
}
