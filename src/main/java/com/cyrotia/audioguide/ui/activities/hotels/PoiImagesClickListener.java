/*
 * Click handler for one POI image that opens HotelInfoInformationActivity on that image index,
 * with the POI id, the title and the "images_from_poi" marker.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public final class PoiImagesClickListener implements View.OnClickListener {
    public final HotelInfoPOIActivity.PoiPanel poiContext;
    public final int imageIndex;

    public PoiImagesClickListener(HotelInfoPOIActivity.PoiPanel poiContext, int i) {
        this.poiContext = poiContext;
        this.imageIndex = i;
    }

    public final void onClick(View view) {
        HotelInfoPOIActivity activity = this.poiContext.activity;
        // Set before the new activity starts, so the POI activity can tell it is coming back from
        // the image view.
        activity.restarted = true;
        int imageIndex = this.imageIndex;
        Intent intent = new Intent(activity, HotelInfoInformationActivity.class);
        Bundle bundle = new Bundle();
        // The POI is read from the activity at click time, so it must be set before any image is
        // clicked.
        bundle.putString("poiId", activity.poi.getId());
        bundle.putInt("node_image_index", imageIndex);
        bundle.putString("documentNumber", "images_from_poi");
        bundle.putString("activityTitle", activity.poi.getTitle());
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
