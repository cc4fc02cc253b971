/*
 * Animation listener that, when its animation ends, switches the current slide page's play button
 * to the invisible drawable. It logs and returns when there is no page or no button, and it
 * ignores start and repeat.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.view.animation.Animation;

import com.cyrotia.audioguide.london.R;
import logging.Logger2;

public final class HideButtonAnimationListener implements Animation.AnimationListener {
  public final SlideShowChatActivity activity;

  @Override
  public void onAnimationEnd(Animation animation) {
    SlideShowChatActivity.PageHolder holder = activity.currentPage();
    if (holder == null || holder.playButton == null) {
      Logger2.log("SlideShowActivity", "holder=[" + holder + "] ==null OR holder.playBtn==null");
      return;
    }

    holder.playButton.setImageResource(R.drawable.invisible);
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }

  public HideButtonAnimationListener(SlideShowChatActivity activity) {
    this.activity = activity;
  }
}
