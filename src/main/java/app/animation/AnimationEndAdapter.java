package app.animation;

import android.view.animation.Animation;

/**
 * Animation listener for callers that only care about the end of an animation; start and repeat
 * are ignored.
 */
public abstract class AnimationEndAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public abstract void onAnimationEnd(Animation animation);
}
