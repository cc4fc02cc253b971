/*
 * Touch listener that animates the touched view on every event and, when a press begins, opens the
 * activity's hotels popup menu anchored to that view.
 */
package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;

public final class FastMapMenuTouchListener implements View.OnTouchListener {
    public final FastMapActivity activity;

    public FastMapMenuTouchListener(FastMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.startAnimation(AGActionBarActivity.alphaAnimation);
        if (event.getAction() == 0) {
            // Besides the anchor view and 0, showAtAnchor receives the current screen orientation
            // and a translucent blue colour resource.
            this.activity.hotelsPopupMenu.showAtAnchor(v, 0, this.activity.getResources().getConfiguration().orientation, R.color.color_blue_popup_menu_transparent_2);
        }
        // Returning false lets the touch continue to the view's own handling.
        return false;
    }
}
