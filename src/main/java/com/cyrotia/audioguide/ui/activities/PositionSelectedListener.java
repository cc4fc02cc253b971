/*
 * One-shot map-tap handler installed by ChangeLocationClickListener. It removes itself from
 * AppData and writes the tapped position into both the POI's data and its latLng. It then saves
 * the POI as a favorite and redraws its marker on the owner activity's map.
 */
package com.cyrotia.audioguide.ui.activities;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.mtg.model.mobile.LatLng;

import app.callbacks.MarkerFilter;

public final class PositionSelectedListener implements MarkerFilter {

    public final ChangeLocationClickListener owner;

    @Override
    public final boolean accept(LatLng position, Marker marker) {
        // Cleared first, so only this one tap moves the point; later taps go back to normal map
        // handling.
        AppData.getInstance().setPositionSelector(null);
        owner.poi.poi.setLocation(position);
        owner.poi.latLng.setLat(position.getLat());
        owner.poi.latLng.setLng(position.getLng());
        // The old marker is removed by id before the updated POI gets a new one, so the point is
        // not drawn at both positions.
        owner.activity.mapFragment.removeMarker(owner.poi.getId());
        owner.activity.mapFragment.mapView.invalidate();
        FavoritesHelper.saveFavoritePoi(owner.poi);
        owner.activity.mapFragment.addPoiMarker(owner.activity.mapFragment.mapView, owner.poi);
        // Rerunning onZoomChanged with the current zoom level lets the fragment apply its
        // zoom-dependent marker handling to the new marker.
        owner.activity.mapFragment.onZoomChanged(owner.activity.mapFragment.mapView.getZoomLevel());

        return false;
    }

    public PositionSelectedListener(ChangeLocationClickListener activity) {
        this.owner = activity;
    }
}
