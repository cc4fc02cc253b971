package app.hotels.filter;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import logging.Logger2;

/**
 * SurfaceView that shows the camera preview. The camera is opened in the constructor.
 */
public final class CameraPreview extends SurfaceView
implements SurfaceHolder.Callback {

    public SurfaceHolder holder;
    public Camera camera;
    public Camera.PreviewCallback previewCallback;
    public Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCB) {
        super(context);
        // Null when the camera can't be opened.
        camera = getCameraInstance();
        previewCallback = previewCb;
        autoFocusCallback = autoFocusCB;
        holder = getHolder();
        holder.addCallback(this);
        // Needed on early platform levels; later ones set this type themselves.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            Logger2.logException("HotelInfoCameraPreview", "Exception was hidden now shown.", e);
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    public Camera getCamera() {
        return camera;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            camera.release();
            camera = null;
            e.getMessage();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Stop and release the current camera, or a freshly opened one if none is held
        Camera current;
        if (getCamera() != null) {
            current = getCamera();
        } else {
            current = getCameraInstance();
        }
        if (current != null) {
            // Each step has its own try, so a failing stop still lets release run.
            try {
                current.stopPreview();
            } catch (Exception ignore) {}
            try {
                current.setPreviewCallback(null);
            } catch (Exception ignore) {}
            try {
                current.release();
            } catch (Exception ignore) {}
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        if (holder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        //Get camera's parameters
        Camera.Parameters parameters = camera.getParameters();

        // Picks the largest supported size within w x h, comparing sizes unrotated. For a
        // 1080x1920 surface with 1920x1080, 1280x720 and 640x480 offered, only 640x480 fits.
        parameters.getSupportedPreviewSizes();
        // Hold a previewsize here
        Camera.Size size = null;

        // Iterate through all supported sizes 
        for (Camera.Size s : camera.getParameters().getSupportedPreviewSizes()) {

            // If the new preview size is bigger AND
            // it is still smaller or equal than the frame in which it should be displayed
            if (s.width <= w && s.height <= h
                    && (size == null || s.width * s.height > size.width * size.height)) {

                // change the current preview size to the new one
                size = s;
            }
        }
        // If no size fits, size is null. The exception is caught and the camera keeps its current
        // preview size.
        try {
            // Set the new previewsize
            parameters.setPreviewSize(size.width, size.height);

            // Apply these changes to the camera instance.
            camera.setParameters(parameters);

        }
        catch(NullPointerException ignore) {}

        // start preview with new settings
        try {
            // Rotates the preview by 90 degrees for a portrait display.
            camera.setDisplayOrientation(90);

            camera.setPreviewDisplay(this.holder);
            camera.setPreviewCallback(previewCallback);
            
            camera.startPreview();
            // Autofocus is started only after the preview is running.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e){
            e.getMessage();
        }
        // Runs even when a step in the try above failed.
        camera.startPreview();
    }

}
