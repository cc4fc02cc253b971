/*
 * Shows one video as a ViewPager page with its own play button, seek bar and time label, and lets
 * the user share it as a link or as a copied file. onCreate reads the path and title from the
 * extras, falling back to a local help video. createSlideView builds a SlideHolder per page and
 * appends it to slideHolders in the same order as the pager's views. currentHolder maps the pager
 * position to that holder, and every playback method and listener works through it.
 * progressUpdater reposts itself on the shared handler while the video plays, and sharing runs
 * only after storage permissions are granted.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.components.AspectRatioVideoView;
import com.cyrotia.audioguide.ui.components.AudioSeekBar;
import app.callbacks.DialogChoiceListener;
import app.callbacks.DialogOptionListener;
import app.callbacks.IconProvider;
import app.dialog.AlertDialogBuilder;
import app.ui.support.PlayableVideoView;
import adapters.PagerViewsAdapter;
import player.PoiPlayer;
import logging.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SlideShowVideoHelpActivity extends AGActionBarActivity
		implements ViewPager.OnPageChangeListener, IconProvider {

	/**
	 * Page shown first; it is also the holder the delayed auto-start thread checks.
	 */
	public static final int INITIAL_INDEX = 0;

	/**
	 * Retained headless fragment; finding it by tag tells onCreate whether slide views need
	 * building.
	 */
	public ImagesFragment imagesFragment;

	/**
	 * Created on the thread that constructs the activity; progressUpdater is posted and reposted
	 * here.
	 */
	public Handler handler = new Handler();

	public String videoPath;
	public String activityTitle = "";

	/**
	 * One holder per pager page, in adapter order, so index i belongs to the view at position i.
	 */
	public ArrayList<SlideHolder> slideHolders;

	public boolean fromHtmlNode;

	public ViewPager viewPager;
	public PagerViewsAdapter pagerAdapter;
	public LayoutInflater inflater;

	@Override
	public final void onPageSelected(int position) {
		// The icon is reset for the newly selected page, and the updater is scheduled; it stops at
		// once if that page isn't playing.
		SlideHolder currentHolder = currentHolder();
		if (currentHolder != null && currentHolder.playButton != null) {
			currentHolder.playButton
					.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
		}
		handler.postDelayed(progressUpdater, 100);
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		setupToolbar( activityTitle );

		// dismiss screen chooser popup
		if (progressDialog != null)
			progressDialog.popupWindow.dismiss();
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
		// State 1 is ViewPager.SCROLL_STATE_DRAGGING, so playback pauses as soon as the user
		// starts dragging.
		if (state == 1) { // scrolling
			pausePlayback();
		}
	}

	@Override
	public final void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_slide_show);

			activityTitle = getResources().getString(R.string.video_help_title);

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				videoPath = extras.getString("videoPath");
				activityTitle = extras.getString("activityTitle");
				fromHtmlNode = extras.getBoolean("isFromHtmlCustomNode", false);
			}
			// Without a "videoPath" extra the activity plays the local help video.
			if (videoPath == null) {
				videoPath = ResourceProvider.getlocalVideoHelpPath();
			}

			setupToolbar( activityTitle );

			RelativeLayout selectLayout = (RelativeLayout) findViewById(R.id.select_layout);
			if (selectLayout != null && fromHtmlNode) {
				selectLayout.setVisibility(View.GONE);
			}
			TextView textView = (TextView) findViewById(R.id.page_number);
			textView.setVisibility(View.GONE);

			ImageView prev = (ImageView) findViewById(R.id.page_prev);
			prev.setVisibility(View.GONE);
			ImageView next = (ImageView) findViewById(R.id.page_next);
			next.setVisibility(View.GONE);

			inflater = LayoutInflater.from(this);

			ArrayList<View> slideShowViews = new ArrayList<View>();

			slideHolders = new ArrayList<SlideHolder>();

			FragmentManager fm = getSupportFragmentManager();
			imagesFragment = (ImagesFragment) fm.findFragmentByTag("images");

			if (imagesFragment == null) {
				imagesFragment = new ImagesFragment();
				// Container id 0 adds the fragment without a view; the same tag "images" is used
				// to look it up on recreation.
				fm.beginTransaction().add(0, imagesFragment, "images").commit();

				// Slide views and holders are built only when no retained fragment was found;
				// createSlideView also appends the holder, keeping index 0 paired with view 0.
				View view = createSlideView(videoPath, null);
				slideShowViews.add(view);
			}

			pagerAdapter = new PagerViewsAdapter(slideShowViews);

			viewPager = (ViewPager) findViewById(R.id.viewpager);

			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(INITIAL_INDEX);
			viewPager.setOnPageChangeListener(this);

			// Starts playback after two seconds if the first page isn't already playing. Any
			// exception is swallowed, e.g. an empty slideHolders makes get throw and nothing
			// happens.
			new Thread() {
				public void run() {
					try {
						sleep(2000);
						SlideHolder slideHolder = slideHolders.get(INITIAL_INDEX);
						if (slideHolder != null) {
							if (!slideHolder.videoView.isPlaying()) {
								startPlayback();
							}
						}
					} catch (Exception e) {
					}
				}
			}.start();

		} catch (Exception e) {
			Logger2.error("SlideShowVideoHelpActivity", "Exception!!!", e);
			finish();
		}
	}

	/**
	 * Reads the "videoPos" and "isVideoPlaying" keys written by onSaveInstanceState, resuming
	 * playback or showing the play icon accordingly.
	 */
	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (currentHolder().videoView != null) {
			currentHolder().videoView.seekTo(savedInstanceState.getInt("videoPos", 0));
			if (savedInstanceState.getBoolean("isVideoPlaying", false)) {
				playVideo();
			} else {
				currentHolder().playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
			}
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (currentHolder().videoView != null) {
			// These keys must match the ones read in onRestoreInstanceState.
			outState.putBoolean("isVideoPlaying", currentHolder().videoView.isPlaying());
			outState.putInt("videoPos", currentHolder().videoView.getCurrentPosition());
		}
	}

	/**
	 * Views and state of one page; playing records the last start or pause request, which onSeek
	 * uses to decide whether to resume.
	 */
	public static final class SlideHolder {
		public ImageButton playButton;
		public AspectRatioVideoView videoView;
		public FrameLayout videoPanel;
		public LinearLayout seekBarPanel;
		public AudioSeekBar seekBar;
		public TextView timeText;
		public boolean playing;
		public String videoPath;
	}

	/**
	 * Inflates a page, fills a new SlideHolder, chooses the video source, wires the seek bar and
	 * play button, and appends the holder to slideHolders. Requires inflater and slideHolders to
	 * be set first.
	 */
	public final View createSlideView(String videoPath, String bgImagePath) {
		final SlideHolder slideHolder = new SlideHolder();
		slideHolder.videoPath = videoPath;

		InputStream videoFileStream = AppData.getInstance()
				.getVideoResourceInputStream(slideHolder.videoPath);

		View view = inflater.inflate(R.layout.slideshow_layout, null);

		slideHolder.videoView = (AspectRatioVideoView) view.findViewById(R.id.slideshow_videoview);
		slideHolder.videoView.setOverscaleDisable(true);

		slideHolder.videoPanel = (FrameLayout) view.findViewById(R.id.slideshow_videopanel);
		slideHolder.seekBarPanel = (LinearLayout) view.findViewById(R.id.seek_bar_panel);
		slideHolder.seekBar = (AudioSeekBar) view.findViewById(R.id.seek_bar);
		slideHolder.timeText = (TextView) view.findViewById(R.id.video_time);

		// Any path beginning with "http" (which also matches "https") is streamed by URL; the
		// opened input stream is used only for other paths.
		if (videoPath.startsWith("http")) {
			slideHolder.videoView.setVideoSource(null, videoPath);
		} else {
			slideHolder.videoView.setVideoSource(videoFileStream, null);
		}

		// Compares the activity's videoPath, not the parameter, and shows the login button only
		// for the journal video.
		if (this.videoPath.equals(ResourceProvider.getlocalJournalVideoPath())) {
			TextView login = (TextView) view.findViewById(R.id.loginButton);
			login.setVisibility(View.VISIBLE);
		}

		slideHolder.seekBarPanel.setVisibility(View.VISIBLE);
		slideHolder.seekBar.setOnPlayPauseListener(new AudioSeekBar.OnPlayPauseListener() {

			@Override
			public void onPlay() {
			}

			@Override
			public void onPause() {
			}

			@Override
			public void onSeek(int position) {
				// Always acts on the current page's holder: seeks, then resumes if that holder was
				// playing, otherwise shows the play icon.
				if (currentHolder().videoView != null) {
					currentHolder().videoView.seekTo(position);
					if (currentHolder().playing) {
						playVideo();
					} else {
						currentHolder().playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
					}
				}
				// The seek position is in milliseconds, which formatTime expects.
				currentHolder().timeText.setText(formatTime(SlideShowVideoHelpActivity.this, (long) position));
			}
		});

		slideHolder.videoPanel.setVisibility(View.VISIBLE);
		slideHolder.playButton = (ImageButton) view.findViewById(R.id.media_play);
		// The icon follows the current playing state: hidden while playing, the play icon
		// otherwise.
		slideHolder.playButton.setImageResource(
				slideHolder.videoView.isPlaying() ? R.drawable.invisible : R.drawable.ic_play_circle_outline_white_48dp);
		slideHolder.playing = slideHolder.videoView.isPlaying();

		slideHolder.playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentHolder().videoView.isPlaying()) {
					pausePlayback();
				} else {
					startPlayback();
				}
			}
		});

		slideHolders.add(slideHolder);
		return view;
	}

	/**
	 * Does nothing unless the video is playing. The play icon is set only when the fade ends, and
	 * currentHolder is read again then because the page may have changed.
	 */
	public final void pausePlayback() {
		if (currentHolder().videoView == null || !currentHolder().videoView.isPlaying()) {
			return;
		}
		currentHolder().videoView.pause();
		currentHolder().playing = false;

		Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
		currentHolder().playButton.startAnimation(myFadeInAnimation);
		myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				SlideHolder holder = currentHolder();
				if (holder != null && holder.playButton != null) {
					holder.playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
				}
			}

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	/**
	 * Starts the current page's video only if it isn't playing, clears its background alpha, and
	 * schedules the progress updater after 100 ms.
	 */
	public final void startPlayback() {
		if (currentHolder().videoView == null) {
			return;
		}
		if (!currentHolder().videoView.isPlaying()) {
			currentHolder().videoView.start();
			currentHolder().playing = true;

			// Alpha 0 makes any background drawable transparent so it no longer hides the picture.
			if (currentHolder().videoView.getBackground() != null)
				currentHolder().videoView.getBackground().setAlpha(0);

			// pause audio player
			PoiPlayer.instance.togglePause();
			handler.postDelayed(progressUpdater, 100);
			Animation myFadeInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.fade);
			currentHolder().playButton.startAnimation(myFadeInAnimation);
			myFadeInAnimation
					.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							SlideHolder holder = currentHolder();
							if (holder != null && holder.playButton != null) {
								holder.playButton
										.setImageResource(R.drawable.invisible);
							} else {
								Logger2.debug(
										"SlideShowVideoHelpActivity",
										"holder=[" + holder
												+ "] ==null OR holder.playBtn==null");
							}
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
		}
	}

	/**
	 * Unlike startPlayback, swaps the icon immediately with no fade, and posts the updater even
	 * when the video was already playing.
	 */
	public final void playVideo() {
		if (!currentHolder().videoView.isPlaying()) {
			currentHolder().videoView.start();
			currentHolder().playing = true;
			// pause audio player
			PoiPlayer.instance.togglePause();
			currentHolder().playButton.setImageResource(R.drawable.invisible);
		}
		handler.post(progressUpdater);
	}

	{
		new Handler();
	}

	/**
	 * Returns without reposting once the video stops, which ends the loop; otherwise it updates
	 * the seek bar and time every 500 ms.
	 */
	public final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			PlayableVideoView videoView = currentHolder().videoView;
			if (videoView == null || !videoView.isPlaying()) {
				return;
			}
			int pos = videoView.getCurrentPosition();
			int duration = videoView.getDuration();
			// Duration is usually unknown until the video is prepared, so the seek bar maximum is
			// refreshed whenever it differs.
			if (currentHolder().seekBar.getMax() != duration) {
				currentHolder().seekBar.setMax(duration);
			}
			currentHolder().seekBar.setProgress(pos);
			currentHolder().timeText.setText(formatTime(SlideShowVideoHelpActivity.this, (long) pos));
			handler.postDelayed(progressUpdater, 500);
		}
	};

	/**
	 * The value is in milliseconds despite the parameter name, and hours are dropped. Example:
	 * 75000 gives 1 minute and 75 % 60 = 15 seconds, "01:15"; 3725000 gives 62 % 60 = 2 minutes
	 * and 5 seconds, "02:05". Null gives "--:--".
	 */
	public static String formatTime(SlideShowVideoHelpActivity slideShowVideoHelpActivity, Long seconds) {
		return seconds == null ? "--:--" : String.format("%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(seconds)
						% TimeUnit.HOURS.toMinutes(1),
				TimeUnit.MILLISECONDS.toSeconds(seconds)
						% TimeUnit.MINUTES.toSeconds(1));
	}

	public final void shareVideoFile(String localVideoPath) {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			if (Build.VERSION.SDK_INT >= 24) {
				StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				StrictMode.setVmPolicy(builder.build());
			}
			// Keeps the text after the last '/'; with no slash, lastIndexOf returns -1 and the
			// whole path is used.
			String filename = localVideoPath.substring(localVideoPath
					.lastIndexOf("/") + 1);
			in = new FileInputStream(localVideoPath);

			String dstPath = "";
			try {
				out = new FileOutputStream(new File(Environment
						.getExternalStorageDirectory(), filename));
				dstPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
			} catch (Exception e) {
			}

			// Each fallback runs only if the previous attempt threw before both the stream and the
			// directory path were set.
			if (out == null || dstPath.trim().isEmpty()) {
				try {
					out = new FileOutputStream(new File(Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
							filename));
					dstPath = Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DCIM).getAbsolutePath();
				} catch (Exception e) {
				}
			}

			if (out == null || dstPath.trim().isEmpty()) {
				try {
					out = new FileOutputStream(new File(
							getExternalFilesDir(Environment.DIRECTORY_DCIM),
							filename));
					dstPath = getExternalFilesDir(Environment.DIRECTORY_DCIM)
							.getAbsolutePath();
				} catch (Exception e) {
				}
			}

			// If all three attempts failed, out is null and write throws; the outer catch then
			// shows the error toast.
			byte[] buf = new byte[4096];
			int len;

			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();

			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + dstPath + "/" + filename));
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.share_video_title));
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.setType("video/mp4");
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.share_with_others)));

		} catch (Exception e) {
			Logger2.error("SlideShowVideoHelpActivity", "Exception!!!", e);
			showToast(getString(R.string.something_went_wrong));
		} finally {
			// Both streams are closed whether copying and sharing succeeded or not; close errors
			// are ignored.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

	}

	@Override
	public final Drawable getIcon() {

		if (this.videoPath.equals(ResourceProvider.getlocalJournalVideoPath())) {
			return getResources().getDrawable(R.drawable.journal_background);
		}

		return null;
	}

	/**
	 * Turns register mode off before opening the hotel login screen, then finishes this activity
	 * so Back doesn't return to the video.
	 */
	public void login(View v) {
		AppData.getInstance().setRegisterMode(false);
		Intent intent = new Intent(this, HotelInfoLoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Does nothing for a null or empty path. Once permissions are granted, http paths are shared
	 * as plain text and existing local files as a copy. Files over 100 MiB ask for confirmation
	 * first, and a missing file is silently ignored.
	 */
	public void shareItem(View view) {
		try {
			if (view != null && Build.VERSION.SDK_INT < 23) {
				view.startAnimation(alphaAnimation);
			}
			if (videoPath == null || videoPath.isEmpty()) {
				return;
			}
			requestPermissions2(
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE},
					new PermissionRequestListener() {

						@Override
						public void onPermissionsGranted() {
							try {
								if (videoPath.startsWith("http")) {
									if (Build.VERSION.SDK_INT >= 24) {
										StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
										StrictMode.setVmPolicy(builder.build());
									}
									Intent shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, videoPath);
									shareIntent.putExtra(Intent.EXTRA_SUBJECT,
											getString(R.string.share_video_title));
									shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									startActivity(Intent.createChooser(shareIntent,
											getString(R.string.share_with_others)));
								} else {

									File file = new File(videoPath);
									if (file.exists()) {
										// Integer division rounds down to whole MiB: 104857599
										// bytes gives 99, and exactly 100 MiB is still shared
										// without the prompt.
										long fileSize = file.length() / (1024 * 1024);

										if (fileSize > 100) {
											String sizePrompt = getString(R.string.file_size_is,
													"" + fileSize);
											Dialog alertD = AlertDialogBuilder.instance
													.buildWithTwoButtons(
															SlideShowVideoHelpActivity.this,
															getString(R.string.share_video),
															sizePrompt,
															getString(R.string.going_on),
															getString(android.R.string.cancel),
															new DialogOptionListener(SlideShowVideoHelpActivity.this, 2),
															DialogChoiceListener.SLIDESHOW,
															R.layout.alert_dialog_3);
											alertD.setCanceledOnTouchOutside(false);
											alertD.show();
										} else {
											shareVideoFile(videoPath);
										}

									}
								}
							} catch (Exception e) {
								Logger2.error("SlideShowVideoHelpActivity", "Exception!!!", e);
								showToast(getString(R.string.something_went_wrong));
							}

						}
					});

		} catch (Exception e) {
			Logger2.error("SlideShowVideoHelpActivity", "Exception!!!", e);
			showToast(getString(R.string.something_went_wrong));
		}
	}

	/**
	 * Throws if slideHolders has no entry at the pager's position, e.g. when no slide views were
	 * built.
	 */
	public final SlideHolder currentHolder() {
		return slideHolders.get(viewPager.getCurrentItem());
	}

	/**
	 * setRetainInstance keeps this instance across configuration changes, so the tag lookup in
	 * onCreate finds it after recreation.
	 */
	public static class ImagesFragment extends androidx.fragment.app.Fragment {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		@Override
		public final void onDestroy() {
			super.onDestroy();
		}
	}
}
