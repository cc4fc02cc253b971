/*
 * Declares the operations the app's UI uses to drive a map view without depending on one map
 * implementation. These include markers, zoom, centre, visible bounds, rotation, route paths,
 * clustering, user-location tracking, visibility and click and map listeners. Callers work through
 * this contract and reach the underlying handle only through getMap. Zoom values, bounding boxes
 * and LatLng positions pass through it unchanged in shape, so implementations decide units and
 * limits, which callers can query through getMinZoomLevel and getMaxZoomLevel.
 */
package com.cyrotia.audioguide.ui.components;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.cyrotia.audioguide.data.map.BoundingBox;
import com.cyrotia.audioguide.data.map.MapViewListener;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.List;

import app.ui.support.RoutePath;
import app.ui.support.FloatCallback;

public interface MapControl {
    Marker addMarker(Marker marker);
    void removeMarker(Marker marker);
    void bringMarkerToFront(Marker marker);

    float getZoomLevel();
    void setZoom(float zoom);
    void zoomIn();
    void zoomOut();

    void setMapCenter(final LatLng location);
    void centerMap(LatLng location);
    LatLng getMapCenter();

    BoundingBox getScreenBoundingBox();
    BoundingBox getMapBoundingBox();
    float getMaxZoomLevel();
    float getMinZoomLevel();

    void setMapRotation(float degrees);
    float getMapRotation();

    void clearPaths();
    void addPath(final RoutePath path);
    void removePath(final RoutePath path);

    void clearMarkers();

    void setMarkerIcon(final Marker marker, final Drawable drawable);
    void setMarkerPosition(final Marker marker, final LatLng location);

    /**
     * rotation is a boxed Float, so callers can pass null. The duration is in milliseconds.
     */
    void animateMapPosition(LatLng targetCenter, Float rotation, int durationMs);

    void setOnClickListener(View.OnClickListener onClickListener);

    void setScrollableAreaLimit(BoundingBox boundingBox);
    void removeClusters();

    void setDrawAccuracyEnabled(boolean enabled);
    void setUserLocationTrackingMode(TrackingMode mode);
    TrackingMode getUserLocationTrackingMode();
    void startLocationUpdates();
    void stopLocationUpdates();

    /**
     * Lets the hosting screen forward its pause and resume to the map through this contract.
     */
    void onPause();
    void onResume();

    void setMapViewListener(MapViewListener mapViewListener);

    void invalidate();

    VtmMapView.VtmMapHandle getMap();

    void zoomToFit(List<LatLng> points, FloatCallback callback);

    void setVisibility(int viewMode);
}
