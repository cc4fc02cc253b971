/*
 * Scrolls a horizontal scroll view right by a quarter of the screen width per click, read from
 * AGActionBarActivity's static displayMetrics. For example, 1082 px gives 270 after truncation,
 * the same size as ScrollLeftClickListener's step.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;
import android.widget.HorizontalScrollView;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public final class ScrollRightClickListener implements View.OnClickListener {

    public final HorizontalScrollView scrollView;

    public ScrollRightClickListener(HorizontalScrollView theScrollView) {
        scrollView = theScrollView;
    }

    @Override
    public void onClick(View v) {
        int quarterWidth = 1 * AGActionBarActivity.displayMetrics.widthPixels / 4;
        scrollView.smoothScrollBy(quarterWidth, 0);
    }

}
