/*
 * Animation listener that, when its animation ends, sets the current slide page's play button to
 * the play icon. It does nothing when there is no page or no button, and it ignores start and
 * repeat.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.view.animation.Animation;

import com.cyrotia.audioguide.london.R;

public final class ShowPlayAnimationListener implements Animation.AnimationListener {
  public final SlideShowChatActivity activity;

  @Override
  public void onAnimationEnd(Animation animation) {
    SlideShowChatActivity.PageHolder holder = activity.currentPage();
    if (holder == null || holder.playButton == null) {
      return;
    }

    holder.playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }

  public ShowPlayAnimationListener(SlideShowChatActivity activity) {
    this.activity = activity;
  }
}
