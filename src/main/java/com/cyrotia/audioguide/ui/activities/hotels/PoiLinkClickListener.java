/*
 * Click handler for a POI link that shows the link as a toast.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import app.util.ResourceIds;

public final class PoiLinkClickListener implements View.OnClickListener {
    public final HotelInfoPOIActivity.PoiPanel poiContext;
    public final String url;

    public PoiLinkClickListener(HotelInfoPOIActivity.PoiPanel poiContext, String str) {
        this.poiContext = poiContext;
        this.url = str;
    }

    public final void onClick(View view) {
        // The URL is only shown as text in a toast, not opened.
        ResourceIds.showToast(this.poiContext.activity, this.url);
    }
}
