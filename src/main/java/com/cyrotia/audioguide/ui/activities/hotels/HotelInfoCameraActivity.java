/*
 * Takes one photo from a live camera preview. Without a SpecialOffer in the extras it writes the
 * JPEG under the public Pictures/OffersPictures folder; with one, it hands the bytes to
 * UserDb.saveInvoice. The autofocus callback schedules a new focus attempt one second after each
 * result, and the loop continues while previewing is true. After a successful capture, a tone
 * plays and the accepted layout fades out; when the fade ends, the camera is released and the
 * banners list opens with CLEAR_TOP. releaseCamera clears previewing first, and it runs both on
 * that fade end and on back.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.animation.AnimationEndAdapter;
import app.hotels.filter.CameraPreview;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.SpecialOffer;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HotelInfoCameraActivity extends AGActionBarActivity {

	public static final int DEFAULT_VALUE5 = 0;

	/**
	 * Becomes true only when the cancel button's appear animation ends; until then cancel taps are
	 * ignored.
	 */
	public boolean pictureReady = false;

	/**
	 * Set once a picture has been stored; later calls to onTakePicture return early.
	 */
	public boolean pictureTaken = false;
	/**
	 * Gate for the autofocus retry loop; releaseCamera clears it.
	 */
	public boolean previewing = true;

	public CameraPreview cameraPreview;
	public FloatingActionButton cancelButton;
	public FloatingActionButton takePictureButton;
	public TextView acceptedText;
	public ImageView acceptedImage;
	public ImageView backgroundImage2;
	public LinearLayout acceptedLayout;
	public Animation fadeOutAnimation;

	public Handler handler;

	public SpecialOffer offer;
	public TextView infoText;

	/**
	 * Exceptions are swallowed, for example when the camera has been released between posting and
	 * running this task.
	 */
	public Runnable autoFocusRetryTask = new Runnable() {
		@Override
		public void run() {
			try {
				if (previewing) {
					cameraPreview.getCamera().autoFocus(autoFocusCallback);
				}
			} catch (Exception e) {
			}
		}
	};

	public void onCancelPicture(View view) {
		if (pictureReady) onBackPressed();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotel_info_camera);
		Toolbar toolbar = (Toolbar) findViewById(R.id.app_actionbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.camera_toolbar_title));
		getSupportActionBar().setSubtitle("");
		toolbar = (Toolbar) findViewById(R.id.app_actionbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_hotel_info_btn_back);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().show();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		findViewById(R.id.back_toolbar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		// Created on the UI thread in onCreate, so the delayed autofocus retries run there.
		handler = new Handler();

		// The preview gets the no-op frame callback and the autofocus callback that drives the
		// retry loop.
		cameraPreview = new CameraPreview(this,
				previewCallback,
				autoFocusCallback
		);
		final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.hotelInfoScanCameraPreview);
		frameLayout.addView(cameraPreview);

		final Animation appear = AnimationUtils.loadAnimation(this, R.anim.appear);
		appear.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				pictureReady = true;
			}
		});

		cancelButton = (FloatingActionButton) findViewById(R.id.HotelInfoOfferCameraCancelPicture);
		takePictureButton = (FloatingActionButton) findViewById(R.id.HotelInfoOfferCameraTakePicture);
		cancelButton.startAnimation(appear);

		infoText = (TextView) findViewById(R.id.hotelInfoOfferCameraInfotmation);
		acceptedText = (TextView) findViewById(R.id.hotelInfoScanAcceptedText);
		backgroundImage2 = (ImageView) findViewById(R.id.hotelInfoScanBackground);
		acceptedImage = (ImageView) findViewById(R.id.hotelInfoScanAcceptedImage);
		acceptedLayout = (LinearLayout) findViewById(R.id.hotelInfoScanAcceptedLayout);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_slow);
		// The camera is released before the next screen starts, so it is free by then.
		fadeOutAnimation.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				releaseCamera();
				Intent i = new Intent(HotelInfoCameraActivity.this, HotelInfoBannersListActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
		final Bundle extras = getIntent().getExtras();
		// offer stays null when there are no extras or no such key, which selects the file-saving
		// branch.
		if (extras != null) offer = (SpecialOffer) extras.getParcelable("specialOffer");
	}

	public void onTakePicture(View view) {
		cancelButton.setVisibility(View.GONE);
		takePictureButton.setVisibility(View.GONE);
		if (pictureTaken) {
			return;
		}
		System.gc();
		// Falls back to CameraPreview.getCameraInstance when the preview holds no camera.
		Camera camera = (cameraPreview.getCamera() != null)
				? cameraPreview.getCamera()
				: CameraPreview.getCameraInstance();
		// The frame callbacks are cleared before capture, so no frame callback is delivered while
		// the picture is taken.
		camera.setPreviewCallback(null);
		camera.setOneShotPreviewCallback(null);
		camera.takePicture(null, null, pictureCallback);
	}

	public Camera.PreviewCallback previewCallback = new NoOpPreviewCallback();

	public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (offer == null) {
				File pictDir = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES);

				File dir = new File(pictDir, "OffersPictures");
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						Toast.makeText(getBaseContext(), "Can't create directory to save image.",
								Toast.LENGTH_LONG).show();
						return;
					}
				}
				// The name uses a timestamp to the second: yyyyMMddHHmmss, 14 digits.
				String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				String imageFileName = "Picture_" + timestamp + ".jpg";
				String fileName = dir.getPath() + File.separator + imageFileName;
				File pictureFile = new File(fileName);
				// takePicture stops the preview on Android, so it is restarted here.
				camera.startPreview();

				try {
					// the data byte array is already a jpg, so it is written as is
					FileOutputStream fos = new FileOutputStream(pictureFile);
					fos.write(data);
					fos.close();

					// The accepted state is reached only after the write completes; if it throws,
					// pictureTaken stays false.
					pictureTaken = true;
					showAcceptedState(false);
					playAcceptedAnimation();
				} catch (Exception e) {
				}
			} else {
				// When no UserDb instance is available, nothing is saved and the accepted state is
				// not shown.
				if (UserDb.getInstance(AGApplication.context) != null) {
					UserDb.getInstance(AGApplication.context).saveInvoice(offer, data);
					pictureTaken = true;
					showAcceptedState(false);
					playAcceptedAnimation();
				}
			}

		}
	};
	/**
	 * The next attempt is scheduled whether or not focus succeeded, which keeps focus refreshing
	 * every second.
	 */
	public Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			handler.postDelayed(autoFocusRetryTask, 1000L);
		}
	};

	@Override
	public final void onBackPressed() {
		// Released before super, so the camera is freed before the screen closes.
		releaseCamera();
		super.onBackPressed();
	}

	public final void playAcceptedAnimation() {

		// Uses the music stream at maximum volume; the tone lasts 150 ms while the fade-out starts
		// at the same time.
		ToneGenerator toneGenerator =
				new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
		toneGenerator.startTone(93, 150);
		acceptedLayout.startAnimation(fadeOutAnimation);
	}

	/**
	 * Replaces the instruction text with the accepted text, image and check background.
	 */
	public final void showAcceptedState(boolean showCancel) {
		infoText.setVisibility(View.GONE);
		backgroundImage2.setImageResource(R.drawable.bg_check);
		acceptedText.setVisibility(View.VISIBLE);
		acceptedImage.setVisibility(View.VISIBLE);
	}

	public final void releaseCamera() {
		// Cleared first, so a pending autofocus retry does nothing once the camera is gone.
		previewing = false;
		Camera camera = (cameraPreview.getCamera() != null)
				? cameraPreview.getCamera()
				: CameraPreview.getCameraInstance();
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
	}

}
