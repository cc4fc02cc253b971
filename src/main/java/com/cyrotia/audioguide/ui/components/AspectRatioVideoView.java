/*
 * Video view that passes a zero default style to its parent, keeps the parent's measuring and
 * seals onMeasure as final.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.util.AttributeSet;

import app.ui.support.PlayableVideoView;

public class AspectRatioVideoView
        extends PlayableVideoView
{
    public AspectRatioVideoView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOverscaleDisable(boolean value) {
    }
}
