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

/**
 * The map operations the screens use, covering markers, camera, zoom, rotation, routes and
 * tracking, independent of a concrete view class.
 */
public interface MapControl {
    void addMarker(Marker marker);
    void removeMarker(Marker marker);
    Marker replaceMarker(Marker marker);

    float getZoomLevel();
    void setZoom(float zoom);
    void zoomIn();
    void zoomOut();

    void setMapCenter(final LatLng location);
    LatLng getMapCenter();

    BoundingBox getScreenBoundingBox();
    BoundingBox getMapBoundingBox();
    float getMaxZoomLevel();
    float getMinZoomLevel();

    void setMapRotation(float degrees);
    float getMapRotation();

    void clearRoutes();
    void addRoute(final RoutePath path);
    void removeRoute(final RoutePath path);

    void clearMarkers();
    void clearSelection();

    void setMarkerIcon(final Marker marker, final Drawable drawable);
    void moveMarker(final Marker marker, final LatLng location);

    void centerOn(LatLng location);
    /**
     * targetZoom is a boxed Float, so callers can pass null. The duration is in milliseconds.
     */
    void animateTo(LatLng targetCenter, Float targetZoom, int durationMs);
    void stopAnimation();

    void setOnClickListener(View.OnClickListener onClickListener);

    void reloadMap();

    void setDrawAccuracyEnabled(boolean enabled);
    void setUserLocationTrackingMode(TrackingMode mode);
    TrackingMode getUserLocationTrackingMode();

    void setMapViewListener(MapViewListener mapViewListener);

    void invalidate();

    /**
     * Gives direct access to the VTM map handle for work this interface does not cover.
     */
    VtmMapView.VtmMapHandle getMap();

    /**
     * The callback takes a float value, passed through FloatCallback.
     */
    void drawRoute(List<LatLng> path, FloatCallback callback);

    void setVisibility(int viewMode);
}
