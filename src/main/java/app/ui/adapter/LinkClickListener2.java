/*
 * Shows a toast of the stored text when clicked, sized with the display mode of the adapter that
 * owns the holder.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.View;

import app.util.ResourceIds;

public final class LinkClickListener2 implements View.OnClickListener {
	public final HotelServicesAdapter.ServiceViewHolder holder;
	public final String text;

	@Override
	public final void onClick(View view) {
		Activity activity = holder.adapter.activity;
		ResourceIds.showSizedToast(text, holder.adapter.displayMode);
	}

	public LinkClickListener2(HotelServicesAdapter.ServiceViewHolder holder, String text) {
		this.holder = holder;
		this.text = text;
	}
}
