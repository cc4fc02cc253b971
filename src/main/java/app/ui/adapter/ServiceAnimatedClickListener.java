/*
 * Forwards a click on a service row's main layout to the fragment's availability check. On devices
 * below API 23 it first plays the shared alpha animation on that layout as touch feedback.
 */
package app.ui.adapter;

import android.os.Build;
import android.view.View;

import com.cyrotia.audioguide.data.hotels.ServiceData;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public final class ServiceAnimatedClickListener implements View.OnClickListener {
	public final ServiceListAdapter.ServiceViewHolder holder;
	public final ServiceData service;

	@Override
	public final void onClick(View view) {
		if (Build.VERSION.SDK_INT < 23) {
			holder.mainLayout.startAnimation(AGActionBarActivity.alphaAnimation);
		}
		holder.adapter.listener.checkServiceAvailable(service);
	}

	public ServiceAnimatedClickListener(ServiceListAdapter.ServiceViewHolder holder, ServiceData serviceData) {
		this.holder = holder;
		this.service = serviceData;
	}
}
