/*
 * Touch listener for the map's home control. It plays the shared alpha animation on every touch
 * event and calls goHome on the activity when a press begins.
 */
package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;

public final class FastMapHomeTouchListener implements View.OnTouchListener {
    public final FastMapActivity activity;

    public FastMapHomeTouchListener(FastMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.startAnimation(AGActionBarActivity.alphaAnimation);
        if (event.getAction() == 0) {
            this.activity.goHome(v);
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
