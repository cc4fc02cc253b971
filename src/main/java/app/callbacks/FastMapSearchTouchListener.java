/*
 * Touch listener that plays the shared alpha animation on every touch event and closes the map
 * when a press begins. It returns false, so the view still receives the event.
 */
package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;

public final class FastMapSearchTouchListener implements View.OnTouchListener {
    public final FastMapActivity activity;

    public FastMapSearchTouchListener(FastMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.startAnimation(AGActionBarActivity.alphaAnimation);
        if (event.getAction() == 0) {
            this.activity.closeMap();
        }
        return false;
    }
}
