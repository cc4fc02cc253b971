/*
 * Touch handler on the fast map that plays the shared alpha animation on every event but acts only
 * on ACTION_DOWN. It closes the map when the activity was opened with fromGrid set, otherwise it
 * shows the current node if there is one.
 */
package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;

public class FastMapGridTouchListener implements View.OnTouchListener{
    private final FastMapActivity activity;

    public FastMapGridTouchListener(FastMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        view.startAnimation(AGActionBarActivity.alphaAnimation) ;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (activity.getIntent().getBooleanExtra("fromGrid", false)) {
                activity.closeMap();
            } else if(activity.currentNode != null) {
                activity.showNode(activity.currentNode);
            }
        }
        // Returning false leaves the touch unconsumed.
        return false;
    }
}
