/*
 * Ignores every camera preview frame; HotelInfoTakePhotoActivity hands it to CameraPreview.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.hardware.Camera;

public final class PreviewFrameCallback implements Camera.PreviewCallback {

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    }
}
