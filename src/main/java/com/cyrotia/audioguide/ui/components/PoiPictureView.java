/*
 * Compound view that inflates poi_picture_layout into itself and exposes the card, picture,
 * caption and two icon panels as public fields for callers to fill. hide removes it from the
 * layout with GONE rather than INVISIBLE, so it takes no space.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cyrotia.audioguide.london.R;

public class PoiPictureView extends LinearLayout {
    public TextView captionView;
    public ImageView pictureView;
    public CardView pictureCard;
    public LinearLayout firstIconPanel;
    public LinearLayout secondIconPanel;

    public PoiPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.poi_picture_layout, this);
        // In the editor preview the layout is shown but every field stays null, so code using them
        // must only run on a device.
        if (isInEditMode()) return;
        pictureCard = (CardView) findViewById(R.id.poiPicCardView);
        pictureView = (ImageView) findViewById(R.id.poiPicImageView);
        captionView = (TextView) findViewById(R.id.poiPicTextView);
        firstIconPanel = (LinearLayout) findViewById(R.id.iconsLLPanel1);
        secondIconPanel = (LinearLayout) findViewById(R.id.iconsLLPanel2);

    }

    public final void hide() {

        this.setVisibility(View.GONE);
    }


}
