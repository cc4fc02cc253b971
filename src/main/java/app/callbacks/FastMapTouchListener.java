/*
 * Touch handler for the fast map that plays the shared alpha animation and passes every raw event
 * to openFilter2; returning false leaves the event unconsumed.
 */
package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;

public class FastMapTouchListener implements View.OnTouchListener {
    private final FastMapActivity activity;

    public FastMapTouchListener(FastMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        view.startAnimation(AGActionBarActivity.alphaAnimation) ;
        activity.openFilter2(event) ;

        return false;
    }
}
