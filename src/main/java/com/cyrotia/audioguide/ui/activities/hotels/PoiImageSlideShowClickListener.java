/*
 * Click handler for a POI image thumbnail that opens SlideShowActivity at that image. It builds a
 * "<poiId>:<index>" key from the POI id and the view's tag, then splits it again to get the id and
 * the index.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.view.View;

import app.poi.PoiItem;
import com.cyrotia.audioguide.ui.activities.SlideShowActivity;

public final class PoiImageSlideShowClickListener implements View.OnClickListener {
    public final HotelInfoPOIActivity.PoiPanel poiContext;
    public final PoiItem hotel;

    public PoiImageSlideShowClickListener(HotelInfoPOIActivity.PoiPanel poiContext, PoiItem hotel) {
        this.poiContext = poiContext;
        this.hotel = hotel;
    }

    public final void onClick(View view) {
        // Marked before the new activity starts, so the POI activity can tell that it is being
        // returned to.
        this.poiContext.activity.restarted = true;
        // the view tag holds the image index, the key is "<poiId>:<index>"
        String imageKey = hotel.getId() + ":" + view.getTag();
        HotelInfoPOIActivity.PoiPanel context = this.poiContext;
        String title = hotel.getTitle();
        if (imageKey != null && !imageKey.isEmpty()) {
            String[] parts = imageKey.split(":");
            // Example: id "12" and tag 3 give "12:3", which splits into poiId "12" and index 3.
            if (parts.length >= 2) {
                String poiId = parts[0];
                int imageIndex = 0;
                try {
                    // A tag that is not a number, such as a null tag giving "12:null", leaves the
                    // index at 0.
                    imageIndex = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                }
                Intent intent = new Intent(context.activity, SlideShowActivity.class);
                intent.putExtra("KEY_IMAGEINDEX", imageIndex);
                intent.putExtra("KEY_POI_ID", poiId);
                intent.putExtra("title", title);
                // Started for a result with request code 0, so the POI activity gets a callback
                // when the slideshow closes.
                context.activity.startActivityForResult(intent, 0);
            }
        }
    }
}
