/*
 * Forwards a click on a service's "go to service" card straight to the fragment's
 * checkServiceAvailable with the service bound to that row, with no animation.
 */
package app.ui.adapter;

import android.view.View;

import com.cyrotia.audioguide.data.hotels.ServiceData;

public final class ServiceClickListener implements View.OnClickListener {
	public final ServiceListAdapter.ServiceViewHolder holder;
	public final ServiceData service;

	@Override
	public final void onClick(View view) {
		holder.adapter.listener.checkServiceAvailable(service);
	}

	public ServiceClickListener(ServiceListAdapter.ServiceViewHolder holder, ServiceData serviceData) {
		this.holder = holder;
		this.service = serviceData;
	}
}
