/*
 * On each global layout pass, resizes the activity's web container and web view to the observed
 * view's height less the header and bottom bar heights.
 */
package app.callbacks;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.WebActivity;

public final class RouteLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final WebActivity activity;
	public final View view;

	public RouteLayoutListener(WebActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void onGlobalLayout() {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int height = view.getHeight();
		// The header height is in dp, so it is scaled by density and truncated, e.g. 56 dp at
		// density 2.0 removes 112 px.
		height -= (int) (activity.headerHeightDp * dm.density);
		height -= (int) activity.getResources().getDimension(R.dimen.btb_height);
		// One params object is shared by both views, so they always get the same full width,
		// height and centering.
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		params1.gravity = Gravity.CENTER_HORIZONTAL;
		activity.webContainer.setLayoutParams(params1);
		activity.webView.setLayoutParams(params1);
	}
}
