/*
 * Callback that receives a chosen labelled image with its view, text and title.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import com.cyrotia.mtg.model.mobile.ILabelledImage;

public interface LabelledImageCallback {
    void onLabelledImageSelected(View view, String text, String title, ILabelledImage image);
}
