/*
 * Compound widget that shows five star images and holds an integer rating, tinting the stars to
 * match it. The constructor inflates the layout, finds the five stars and gives each its own click
 * listener built with this view, so a tap can reach back to it. setRating stores the value and
 * recolours the stars.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.chat.FinishClickListener;
import com.cyrotia.audioguide.ui.activities.chat.CameraClickListener;
import com.cyrotia.audioguide.ui.activities.hotels.HotelClickListener;

import app.ui.support.RateOneClick;
import app.ui.support.ImageClickListener;

public class RateView extends LinearLayout {

    public int rating = 0;
    public ImageView star1, star2, star3, star4, star5;

    public static final int RATING_NONE = 0;

    public RateView(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_rate_view, this);


        // In the layout editor the stars are never looked up or wired, so they stay null there,
        // and setRating can only be used on a running instance.
        if (this.isInEditMode()) {
            return;
        }

        star1 = (ImageView) findViewById(R.id.imageRate1);
        star2 = (ImageView) findViewById(R.id.imageRate2);
        star3 = (ImageView) findViewById(R.id.imageRate3);
        star4 = (ImageView) findViewById(R.id.imageRate4);
        star5 = (ImageView) findViewById(R.id.imageRate5);

        star1.setOnClickListener(new RateOneClick(this));
        star2.setOnClickListener(new FinishClickListener(this, 1));
        star3.setOnClickListener(new HotelClickListener(this, 1));
        star4.setOnClickListener(new CameraClickListener(this, 1));
        star5.setOnClickListener(new ImageClickListener(this));
    }

    public int getRating() {
        return rating;
    }

    /**
     * Only the star whose position equals the rating gets its colour, so the display is not
     * cumulative. For rating 3, star3 takes rating_3 and the other four take rating_disabled. For
     * 0 or any value outside 1 to 5, all five are disabled.
     */
    public void setRating(int rating) {
        this.rating = rating;

        star1.setColorFilter(getResources().getColor(rating == 1 ? R.color.rating_1 : R.color.rating_disabled));
        star2.setColorFilter(getResources().getColor(rating == 2 ? R.color.rating_2 : R.color.rating_disabled));
        star3.setColorFilter(getResources().getColor(rating == 3 ? R.color.rating_3 : R.color.rating_disabled));
        star4.setColorFilter(getResources().getColor(rating == 4 ? R.color.rating_4 : R.color.rating_disabled));
        star5.setColorFilter(getResources().getColor(rating == 5 ? R.color.rating_5 : R.color.rating_disabled));


    }

}
