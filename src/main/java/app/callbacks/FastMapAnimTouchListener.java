/*
 * Touch listener for a map screen control that asks the activity to show help tooltip 0 when a
 * press begins.
 */
package app.callbacks;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;

public final class FastMapAnimTouchListener implements View.OnTouchListener {
    public final FastMapActivity activity;

    public FastMapAnimTouchListener(FastMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The alpha press animation runs only below API 23, and there it runs on every touch event
        // delivered, not just the initial press.
        if (Build.VERSION.SDK_INT < 23) {
            v.startAnimation(AGActionBarActivity.alphaAnimation);
        }
        // On ACTION_DOWN, shows help tooltip 0. Returning false leaves the touch to the view.
        if (event.getAction() == 0) {
            FastMapActivity fastMapActivity = this.activity;
            fastMapActivity.showHelpTooltip(0);
        }
        return false;
    }
}
