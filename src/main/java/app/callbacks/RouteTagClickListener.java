/*
 * Click listener that toasts the clicked view's tag through the route activity. A view with no tag
 * makes the toString call throw.
 */
package app.callbacks;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.RouteActivity;

public final class RouteTagClickListener implements View.OnClickListener {
    public final RouteActivity activity;

    public RouteTagClickListener(RouteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        RouteActivity routeActivity = this.activity;
        routeActivity.showToast(v.getTag().toString());
    }
}
