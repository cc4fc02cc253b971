/*
 * Shows a fixed piece of image info as a toast when its view is clicked; GlobalSearchAdapter
 * attaches one to a row's info view whenever that row's image has info text.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;

import app.util.ResourceIds;

public final class ImageInfoClickListener implements View.OnClickListener {
	public final Context context;
	public final String imageInfo;

	public ImageInfoClickListener(Context context, String imageInfo) {
		this.context = context;
		this.imageInfo = imageInfo;
	}

	@Override
	public final void onClick(View view) {
		ResourceIds.showToast(context, imageInfo);
	}
}
