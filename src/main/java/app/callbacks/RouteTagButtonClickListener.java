/*
 * Click listener that shows the clicked view's tag text as a toast on the route activity. The view
 * needs a non-null tag, or toString throws.
 */
package app.callbacks;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.RouteActivity;

public final class RouteTagButtonClickListener implements View.OnClickListener {
    public final RouteActivity activity;

    public RouteTagButtonClickListener(RouteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        RouteActivity routeActivity = this.activity;
        routeActivity.showToast(v.getTag().toString());
    }
}
