/*
 * Click handler for one image of a business point of interest. It opens
 * HotelInfoInformationActivity on that image, passing the POI id and title, the image index and
 * the fixed document marker "images_from_poi".
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public final class BusinessPoiImagesClickListener implements View.OnClickListener {
    public final HotelInfoPOIBusinessActivity activity;
    public final int imageIndex;

    public BusinessPoiImagesClickListener(HotelInfoPOIBusinessActivity hotelInfoPOIBusinessActivity, int i) {
        this.activity = hotelInfoPOIBusinessActivity;
        this.imageIndex = i;
    }

    public final void onClick(View view) {
        // poiItem is read when the click happens, not when the listener is built, so the activity
        // must have set it by then.
        HotelInfoPOIBusinessActivity activity = this.activity;
        int imageIndex = this.imageIndex;
        Intent intent = new Intent(activity, HotelInfoInformationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("poiId", activity.poiItem.getId());
        bundle.putInt("node_image_index", imageIndex);
        bundle.putString("documentNumber", "images_from_poi");
        bundle.putString("activityTitle", activity.poiItem.getTitle());
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
