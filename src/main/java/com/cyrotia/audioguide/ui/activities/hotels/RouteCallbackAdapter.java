/*
 * Forwards a route result from HotelInfoGraphHopperActivity's callback to its static handler.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

public final class RouteCallbackAdapter implements HotelInfoGraphHopperActivity.RouteCallback {
    public final HotelInfoGraphHopperActivity activity;

    public RouteCallbackAdapter(HotelInfoGraphHopperActivity hotelInfoGraphHopperActivity) {
        this.activity = hotelInfoGraphHopperActivity;
    }

    @Override // com.cyrotia.audioguide.ui.activities.hotels.HotelInfoGraphHopperActivity.RouteCallback
    public final void onResult(String str, String str2) {
        // Only the first string is passed on; the second argument is ignored.
        HotelInfoGraphHopperActivity.handleRouteResult(this.activity, str);
    }
}
