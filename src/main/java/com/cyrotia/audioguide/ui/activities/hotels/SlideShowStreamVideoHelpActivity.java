/*
 * Plays one video in a VideoView from the "videoPath" extra, with a VideoMediaController anchored
 * to it, and titles the toolbar from the "activityTitle" extra or a default help title. Any
 * exception during setup is logged and the activity finishes.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import logging.Logger2;

public class SlideShowStreamVideoHelpActivity extends AGActionBarActivity {

	public String videoPath;
	public String activityTitle = "";

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		setupToolbar( getResources().getString(R.string.video_help_title) );

		// dismiss screen chooser popup
		if (progressDialog != null)
			progressDialog.popupWindow.dismiss();

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_slide_show_stream);

			activityTitle = getResources().getString(R.string.video_help_title);

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				videoPath = extras.getString("videoPath");
				// Bundle.getString returns null when the key is missing, so a bundle without
				// "activityTitle" replaces the default title with null.
				activityTitle = extras.getString("activityTitle");
			}

			setupToolbar( activityTitle );

			VideoView videoHolder = (VideoView) findViewById(R.id.myVideo);
			// With no extras, videoPath is still null here; whatever parsing it throws is caught
			// below and closes the activity.
			Uri video = Uri.parse(videoPath);
			videoHolder.setVideoURI(video);

			// add controls to a MediaPlayer like play, pause.
			VideoMediaController mediaController = new VideoMediaController(this);
			mediaController.setAnchorView(videoHolder);

			// attach the media controller
			videoHolder.setMediaController(mediaController);

			// VideoView holds a start request until the source is prepared, so calling it right
			// after setVideoURI is allowed.
			videoHolder.start();

			mediaController.bringToFront();

		} catch (Exception e) {
			Logger2.error("SlideShowVideoHelpActivity.onCreate",
					"exception in onCreate catched", e);
			finish();
		}

	}

}
