/*
 * Animation listener for SlideShowActivity that acts only when an animation ends: it fetches the
 * activity's current SlidePage and sets its play button to the invisible drawable, while start and
 * repeat do nothing.
 */
package com.cyrotia.audioguide.ui.activities;

import android.view.animation.Animation;
import android.widget.ImageView;

import com.cyrotia.audioguide.london.R;
import logging.Logger2;

/**
 * Hides the play button of the current slide when the animation ends.
 */
public final class SlideShowAnimationListener implements Animation.AnimationListener {

    public final SlideShowActivity activity;

    public SlideShowAnimationListener(SlideShowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        SlideShowActivity.SlidePage slidePage = activity.currentPage();
        // A null page or button is logged instead of dereferenced, so the end callback never
        // throws here.
        if (slidePage == null || slidePage.playButton == null) {
            Logger2.log("SlideShowActivity", "holder=[" + slidePage + "] ==null OR holder.playBtn==null");
        } else {
            slidePage.playButton.setImageResource(R.drawable.invisible);
        }
    }
}
