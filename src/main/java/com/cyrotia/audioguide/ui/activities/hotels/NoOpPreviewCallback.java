/*
 * Camera preview callback that ignores every frame it receives.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.hardware.Camera;

public final class NoOpPreviewCallback implements Camera.PreviewCallback {
	@Override
	public final void onPreviewFrame(byte[] data, Camera camera) {
		//do nothing
	}
}
