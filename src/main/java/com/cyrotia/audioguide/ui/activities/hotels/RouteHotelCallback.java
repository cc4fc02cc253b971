/*
 * Holds a route activity together with one filter option for the full-screen filter popup.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import app.hotels.filter.FilterOption;
import app.hotels.filter.FullScreenFilterPopup;

/**
 * The constructor only stores both values, and the class declares no methods of its own.
 */
public final class RouteHotelCallback implements FullScreenFilterPopup.Listener {
    public final HotelInfoRouteActivity activity;
    public final FilterOption hotelItems;

    public RouteHotelCallback(HotelInfoRouteActivity hotelInfoRouteActivity, FilterOption filterOption) {
        this.activity = hotelInfoRouteActivity;
        this.hotelItems = filterOption;
    }
}
