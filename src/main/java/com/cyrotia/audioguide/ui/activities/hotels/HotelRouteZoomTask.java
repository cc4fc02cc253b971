/*
 * Runnable that sets the route map's zoom once the map is ready. If the activity was not started
 * with the "zoomToPoi" extra, it only reports the map's current zoom to the fragment. Otherwise it
 * fits the view around the given hotels that lie near the default map centre.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import app.callbacks.RouteMapFragment;
import app.poi.PoiItem;
import app.ui.support.FloatCallback;
import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class HotelRouteZoomTask implements Runnable {
    public final HotelInfoRouteActivity activity;
    public final List hotels;

    public void run() {
        try {
            // A missing intent or missing extras count the same as "zoomToPoi" being false.
            if (this.activity.getIntent() == null || this.activity.getIntent().getExtras() == null || !this.activity.getIntent().getExtras().getBoolean("zoomToPoi", false)) {
                HotelInfoRouteActivity hotelInfoRouteActivity = this.activity;
                RouteMapFragment aGMapFragment = hotelInfoRouteActivity.mapFragment;
                // Reports the zoom the map already has, so the fragment's zoom state matches the
                // map even without a fit.
                aGMapFragment.onZoomChanged(aGMapFragment.mapView.getZoomLevel());
                return;
            }
            LatLng centerPoint = RouteMapFragment.getDefaultCenter();
            ArrayList<LatLng> locations = new ArrayList<>();
            // only hotels closer than 15 km to the default center are fitted into the view
            for (PoiItem hotel : (List<PoiItem>) this.hotels) {
                LatLng coord = hotel.latLng;
                if (HotelCacheUtil.haversineDistance(coord.getLat(), coord.getLng(), centerPoint.getLat(), centerPoint.getLng()) < 15000.0) {
                    locations.add(coord);
                }
            }
            HotelInfoRouteActivity hotelInfoRouteActivity2 = this.activity;
            // The fragment learns the new zoom through the callback once the fit produces a value,
            // not right after this call.
            hotelInfoRouteActivity2.mapFragment.mapView.zoomToFit(locations, new FloatCallback() {
                @Override
                public void onValueChanged(float zoom) {
                    HotelRouteZoomTask.this.activity.mapFragment.onZoomChanged(zoom);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * hotels must hold PoiItem elements, because run() casts the list to List<PoiItem>.
     */
    public HotelRouteZoomTask(HotelInfoRouteActivity routeRequest, List hotels2) {
        this.activity = routeRequest;
        this.hotels = hotels2;
    }
}
