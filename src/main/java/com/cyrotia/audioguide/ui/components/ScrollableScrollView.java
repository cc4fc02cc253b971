package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * A ScrollView placed inside a SlidingUpPanelLayout that switches the panel's touch handling on and off, so that
 * the scroll view and the panel do not fight over the same gesture.
 *
 * The behaviour is the following:
 * - On touch down the panel's touch is disabled (the lock is on).
 * - While dragging down with the content scrolled to its top, the panel's touch is enabled so the panel can take
 * over the gesture; otherwise the lock is turned back on.
 * - On release or cancel the panel's touch is enabled again.
 */
public class ScrollableScrollView extends ScrollView {

    /**
     * While null, every touch goes straight to the plain ScrollView handling and the panel is
     * never touched.
     */
    public SlidingUpPanelLayout parentScrollableView = null;
    public float touchDownY;
    public boolean touchIgnore = false;
    public float lastTouchY;

    /**
     * The flag and the panel's touch state always change together; true means the panel handles
     * touch.
     */
    private void setTouchIgnore(boolean touchIgnore) {
            this.touchIgnore = touchIgnore;
            parentScrollableView.setTouchEnabled(touchIgnore);
    }

    public ScrollableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {

        if (parentScrollableView == null) {
            return super.onTouchEvent(ev);
        }
        final int action = ev.getActionMasked();

        final float eventY = ev.getY();

        switch (action){
            case MotionEvent.ACTION_DOWN:
                // Reference point for telling an upward drag from a downward one.
                touchDownY = eventY;
                setTouchIgnore(false);
                break;
            case MotionEvent.ACTION_UP:
                setTouchIgnore(true);
                break;
            case MotionEvent.ACTION_MOVE:
                //the drag changed direction since the last move event
                if( (eventY > touchDownY && eventY<lastTouchY) || (eventY < touchDownY && eventY>lastTouchY)){
                    //direction reversed, move the reference point
                    touchDownY = lastTouchY;
                }

                lastTouchY = eventY;

                // The scroll position equals the last child's top only while the content is
                // scrolled to its top.
                View view = (View) getChildAt(getChildCount() - 1);

                boolean isGoToBootom = eventY > touchDownY && getScrollY() == view.getTop();

                if(isGoToBootom) { //dragging down while the content is at its top
                    setTouchIgnore(true);
                } else {
                    if(touchIgnore){ //turn the lock back on
                        setTouchIgnore(false);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setTouchIgnore(true);
                break;
        }

        // Runs after the switch so the parent sees the state chosen for this very event.
        updateDisallowInterceptMode();

        // Returning false stops this view scrolling while the panel owns the drag.
        if(touchIgnore && action == MotionEvent.ACTION_MOVE){ //breaks the event handling
            return false;
        }
        return super.onTouchEvent(ev);
    }

    private void updateDisallowInterceptMode() {
        // While the lock is on, the parent may not intercept, so the scroll view keeps the
        // gesture.
        getParent().requestDisallowInterceptTouchEvent(!touchIgnore);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never steal the gesture from the panel while it handles touch.
        if (touchIgnore) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setParentScrollableView(SlidingUpPanelLayout parent) {
        this.parentScrollableView = parent;
    }

    public SlidingUpPanelLayout getParentScrollableView() {
        return parentScrollableView;
    }
}
