/*
 * Compound widget that shows a single icon for a rating from 1 to 5 and hides itself for any other
 * value. It picks both the drawable and its tint from the value. The constructor inflates the
 * layout and finds the image, and setRating stores the value and updates visibility, tint and
 * drawable together.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrotia.audioguide.london.R;

public class RatingIconView extends LinearLayout {

    public int rating = 0;
    public ImageView ratingImage;

    public RatingIconView(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_rating_icon_view, this);

        // Returning here leaves ratingImage null in the layout editor, so setRating must not be
        // called there.
        if (this.isInEditMode()) {
            return;
        }

        ratingImage = (ImageView) findViewById(R.id.imageRating);
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
        // The view is hidden first, so only the five matched cases make it visible again. For 0, 6
        // or a negative value it stays GONE, and the image keeps the tint and drawable it had
        // before.
        this.setVisibility(GONE);
        switch (rating) {
            case 1:
                this.setVisibility(VISIBLE);
                ratingImage.setColorFilter(getResources().getColor(R.color.rating_1));
                ratingImage.setImageResource(R.drawable.ic_rate_1_black_24dp_wrapper);
                break;
            case 2:
                this.setVisibility(VISIBLE);
                ratingImage.setColorFilter(getResources().getColor(R.color.rating_2));
                ratingImage.setImageResource(R.drawable.ic_rate_2_black_24dp_wrapper);
                break;
            case 3:
                this.setVisibility(VISIBLE);
                ratingImage.setColorFilter(getResources().getColor(R.color.rating_3));
                ratingImage.setImageResource(R.drawable.ic_rate_3_black_24dp_wrapper);
                break;
            case 4:
                this.setVisibility(VISIBLE);
                ratingImage.setColorFilter(getResources().getColor(R.color.rating_4));
                ratingImage.setImageResource(R.drawable.ic_rate_4_black_24dp_wrapper);
                break;
            case 5:
                this.setVisibility(VISIBLE);
                ratingImage.setColorFilter(getResources().getColor(R.color.rating_5));
                ratingImage.setImageResource(R.drawable.ic_rate_5_black_24dp_wrapper);
                break;
            default:
                break;
        }
    }


}
