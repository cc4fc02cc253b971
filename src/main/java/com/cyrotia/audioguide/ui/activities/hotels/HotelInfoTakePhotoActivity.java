/*
 * Shows a live camera preview and captures one JPEG into the file named by the caller's
 * MediaStore.EXTRA_OUTPUT extra, returning that path as the "filename" extra. onCreate wires a
 * CameraPreview with a handler-driven auto-focus loop and sets up an orientation listener.
 * updateOrientation turns a degree reading into a code from 1 to 4, which the capture callback
 * sets as the EXIF orientation attribute. onTakePicture configures the camera and calls
 * takePicture. pictureCallback writes the bytes, sets the result and calls onBackPressed, which
 * stops auto-focus, releases the camera and finishes. Cancel works only once its fade-in has
 * ended.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import app.animation.AnimationEndAdapter;
import app.hotels.filter.CameraPreview;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class HotelInfoTakePhotoActivity extends AGActionBarActivity {

    public static final int DEFAULT_VALUE6 = 0;
    public FloatingActionButton cancelButton, takePictureButton;
    public Uri outputUri;
    public Handler handler;
    /**
     * Set when the cancel button's fade-in ends; until then onCancelPicture ignores taps.
     */
    public boolean pictureReady = false;
    /**
     * Set after the JPEG is written. onTakePicture skips capture once it is true, so only one
     * picture is taken.
     */
    public boolean pictureTaken = false;
    /**
     * Cleared in onBackPressed to break the auto-focus loop before the camera is released.
     */
    public boolean autoFocusEnabled = true;
    public TakePhotoOrientationListener orientationListener;
    public HotelInfoTakePhotoActivity self = this;

    public CameraPreview cameraPreview;

    /**
     * Runs one auto-focus pass with autoFocusCallback, which reposts this runnable after 1000 ms,
     * so focusing repeats for as long as autoFocusEnabled holds. Exceptions from the camera call
     * are swallowed.
     */
    public Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (autoFocusEnabled) {
                    cameraPreview.getCamera().autoFocus(autoFocusCallback);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * EXIF orientation code from 1 to 4 set by updateOrientation; it is 0 until the first update
     * in onCreate.
     */
    public int orientation = DEFAULT_VALUE6;

    public Camera.PreviewCallback previewFrameCallback = new PreviewFrameCallback();

    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // outputUri must have come from the launching intent. Its path is both the JPEG
            // destination and the returned filename.
            File pictureFile = new File(outputUri.getPath());
            try {
                // An IOException here is printed and the capture goes on.
                ExifInterface exif = new ExifInterface(pictureFile.getPath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The preview is restarted because the camera stops previewing after takePicture.
            camera.startPreview();

            try {
                // Whether the write succeeds or throws, returnResult runs, and onBackPressed then
                // closes the screen in both cases.
                FileOutputStream fos = new FileOutputStream(pictureFile);
                fos.write(data);
                fos.close();

                pictureTaken = true;

                // Plays a 150 ms confirmation tone on the music stream at full volume.
                ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                tone.startTone(93, 150);

                returnResult();
            } catch (Exception e) {
                returnResult();
            }
            onBackPressed();
        }
    };

    /**
     * Cancel is ignored until pictureReady, that is, until the cancel button's fade-in has
     * finished.
     */
    public void onCancelPicture(View v) {
        if (pictureReady)
            onBackPressed();
    }

    public Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Reposting from the completion callback is what keeps auto-focus running, so handler
            // must already exist when the first focus completes.
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    };

    public void onTakePicture(View v) {
        // Both buttons are hidden at once so no second tap or cancel can overlap the capture. They
        // are not shown again, because the screen closes afterwards.
        cancelButton.setVisibility(View.GONE);
        takePictureButton.setVisibility(View.GONE);
        if (!pictureTaken) {
            System.gc();
            Camera camera;
            // Falls back to a new camera instance when the preview holds none.
            if (cameraPreview.getCamera() != null) {
                camera = cameraPreview.getCamera();
            } else {
                camera = CameraPreview.getCameraInstance();
            }
            //Make sure we take only 1 shot!
            camera.setPreviewCallback(null);
            camera.setOneShotPreviewCallback(null);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            parameters.setExposureCompensation(0);
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setJpegQuality(100);
            // Rotation is fixed at 90 degrees whatever the orientation code is.
            parameters.setRotation(90);

            // pick the widest supported picture size
            List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
            // The widest size wins and ties keep the earlier entry: widths 640, 1920 and 1280
            // select 1920. An empty list would throw at get(0).
            Camera.Size size = sizes.get(0);
            for (int i = 0; i < sizes.size(); i++) {
                if (sizes.get(i).width > size.width)
                    size = sizes.get(i);
            }

            parameters.setPictureSize(size.width, size.height);
            camera.setParameters(parameters);
            // Only the JPEG callback is given, so pictureCallback is the sole step that runs after
            // capture.
            camera.takePicture(null, null, null, pictureCallback);
        }
    }

    /**
     * Puts outputUri's path under "filename" in the launching intent and sets RESULT_OK.
     * onBackPressed also calls this, so the caller gets RESULT_OK with the path even when no
     * picture was taken.
     */
    public final void returnResult() {
        Intent intent = getIntent();
        intent.putExtra("filename", outputUri.getPath());
        setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hotel_info_take_photo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setSubtitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_hotel_info_btn_back);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().show();

        // Seeds orientation from the display's rotation index (0 to 3), which updateOrientation
        // reads as degrees. In ROTATION_0 a value of 0 maps to code 3.
        updateOrientation(getWindowManager().getDefaultDisplay().getOrientation());
        if (orientationListener == null) {
            orientationListener = new TakePhotoOrientationListener(this, self);
        }

        // The listener is enabled only when the device can report orientation. Otherwise
        // orientation keeps the seeded value.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }

        findViewById(R.id.back_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The handler is created before CameraPreview because autoFocusCallback, handed to the
        // preview, posts to it.
        handler = new Handler();
        cameraPreview = new CameraPreview(this, previewFrameCallback, autoFocusCallback);
        FrameLayout previewContainer = (FrameLayout) findViewById(R.id.hotelInfoScanCameraPreview);
        previewContainer.addView(cameraPreview);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.appear);
        // pictureReady becomes true only when this fade-in ends, which enables cancel.
        fadeInAnimation.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                pictureReady = true;
            }
        });

        cancelButton = (FloatingActionButton) findViewById(R.id.HotelInfoOfferCameraCancelPicture);
        takePictureButton = (FloatingActionButton) findViewById(R.id.HotelInfoOfferCameraTakePicture);

        cancelButton.startAnimation(fadeInAnimation);

        LinearLayout acceptedLayout = (LinearLayout) findViewById(R.id.hotelInfoScanAcceptedLayout);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // EXTRA_OUTPUT supplies the target file. Without it outputUri stays null, and both
            // capture and back need it to build the result.
            outputUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
        }
    }

    @Override
    public void onBackPressed() {
        // The auto-focus loop is stopped first so the runnable does not act on a released camera.
        autoFocusEnabled = false;

        Camera camera;
        if (cameraPreview.getCamera() != null) {
            camera = cameraPreview.getCamera();
        } else {
            camera = CameraPreview.getCameraInstance();
        }
        // The preview callback is cleared and the preview stopped before the camera is released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();

        Intent returnIntent = new Intent();
        returnResult();

        // The listener is disabled and dropped so it stops delivering readings once the screen
        // closes.
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }

        super.onBackPressed();
    }

    /**
     * Maps a degree reading into one of four ranges and stores a code from 1 to 4; the mapping
     * depends on whether the display is in ROTATION_0. In ROTATION_0, below 45 or from 315 gives
     * 3, above 45 and below 135 gives 1, 135 to 224 gives 4 and 225 to 314 gives 2. In any other
     * rotation those ranges give 1, 4, 2 and 3. Exactly 45 matches no branch and leaves
     * orientation unchanged. The early returns only skip rewriting an equal value.
     */
    public final void updateOrientation(int theOrientation) {
        if (self == null) return;
        Display display = self.getWindowManager().getDefaultDisplay();
        if (display.getRotation() == Surface.ROTATION_0) {
            if ((theOrientation < 45) || (theOrientation >= 315)) {
                if (orientation == 3)
                    return;
                orientation = 3;

            } else if ((theOrientation < 225) && (theOrientation >= 135)) {
                if (orientation == 4)
                    return;
                orientation = 4;

            } else if ((theOrientation < 315) && (theOrientation >= 225)) {
                if (orientation == 2)
                    return;
                orientation = 2;

            } else if ((theOrientation < 135) && (theOrientation > 45)) {
                if (orientation == 1)
                    return;
                orientation = 1;
            }
        } else {
            if ((theOrientation < 45) || (theOrientation >= 315)) {
                if (orientation == 1)
                    return;
                orientation = 1;
            } else if ((theOrientation < 225) && (theOrientation >= 135)) {
                if (orientation == 2)
                    return;
                orientation = 2;
            } else if ((theOrientation < 315) && (theOrientation >= 225)) {
                if (orientation == 3)
                    return;
                orientation = 3;
            } else if ((theOrientation < 135) && (theOrientation > 45)) {
                if (orientation == 4)
                    return;
                orientation = 4;
            }
        }
    }
}
