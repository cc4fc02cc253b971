/*
 * Shows a swipeable pager of image, video and audio pages for one point of interest, or for
 * several when a list of ids is passed, with a page counter and previous/next arrows. onCreate
 * builds one View per page through createImagePage and createVideoPage, and each of those also
 * appends a SlidePage holder to pages, so currentPage() can map the pager's current index to the
 * widgets of that page. Decoded images are kept in a retained ImagesFragment so a recreated
 * activity can reuse them. Video playback goes through the play button, playVideo and pauseVideo,
 * while progressUpdater polls the playing video to move its seek bar and time label.
 */
package com.cyrotia.audioguide.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.components.AspectRatioVideoView;
import com.cyrotia.audioguide.ui.components.AudioSeekBar;
import com.cyrotia.model.AudioFile;
import com.cyrotia.model.VideoFile;

import adapters.PagerViewsAdapter;
import app.imageloader.BitmapDecoder;
import app.poi.PoiItem;
import logging.Logger2;
import player.PoiPlayer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * An activity for presenting a slideshow of images
 *
 */
public class SlideShowActivity extends AGActionBarActivity 
								implements ViewPager.OnPageChangeListener{
	public ViewPager viewPager;
	public PagerViewsAdapter pageAdapter;
	public ImagesFragment imagesFragment;
	public LayoutInflater inflater;
	public TextView pageNumberView;
	public ImageView prevButton;
	public ImageView nextButton;
    /**
     * Created while the activity is constructed on the main thread, so progressUpdater runs are
     * posted to the UI thread's queue.
     */
    public Handler handler = new Handler();
    /**
     * Raw list of SlidePage holders in the order their views were created; currentPage() casts the
     * entry at the pager's current index.
     */
    public ArrayList pages;

    public String title = ""; // title shown in the toolbar

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_slide_show);
			CardView sharedItem = (CardView) findViewById(R.id.shareItem_CV);
			if(sharedItem!=null){
				sharedItem.setVisibility(View.GONE);
			}


			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			// getInt yields 0 when the key is absent, so the pager then opens on the first page.
			int imageIndex = extras.getInt("KEY_IMAGEINDEX");
			String poiId = extras.getString("KEY_POI_ID");
			PoiItem poi = null;
			if (poiId != null && !poiId.isEmpty())
				poi = AppData.getInstance().getPoiById(poiId);
			List<String> pois = extras.getStringArrayList("poiList");
			// A title passed in the extras wins; otherwise the POI title is used, or the generic
			// photo string when no POI was found.
			this.title = extras.getString("title");
			if(this.title == null)
				this.title = poi!=null?poi.getTitle():getString(R.string.photo);
			isCallEnabled = false;
			setupToolbar(title);
			pageNumberView = (TextView)findViewById(R.id.page_number);
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// Pixels divided by density give dp; for example 1600x2560 px at density 2.0 is
			// 800x1280 dp, which fails the first test (800 is not above 800) and gets size 22.
			float widthDp = displayMetrics.widthPixels/ displayMetrics.density;
			float heightDp = displayMetrics.heightPixels/ displayMetrics.density;
			if(widthDp>800 && heightDp >800)
				pageNumberView.setTextSize(24);
			else if(widthDp>500 && heightDp >500)
				pageNumberView.setTextSize(22);
			// With a header taller than 45 dp the counter is moved below it: the top margin is the
			// left margin plus 1.5 header heights in pixels, so a 56 dp header at density 2 adds
			// 168 px.
			if(headerHeightDp>45) {
				RelativeLayout.LayoutParams pageNumberLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				int leftMargin = (int)(this.density * displayMetrics.density);
				pageNumberLayoutParams.setMargins(leftMargin, leftMargin + (int) (headerHeightDp * 1.5F * displayMetrics.density), 0, 0);
				pageNumberView.setLayoutParams(pageNumberLayoutParams);
			}
	
			// Instantiate a ViewPager and a PagerAdapter.
			inflater = LayoutInflater.from(SlideShowActivity.this);
			ArrayList<View> views = new ArrayList<View>();
			pages = new ArrayList<SlidePage>();
			List<Drawable[]> images = null;
			ArrayList<VideoFile> videos = new ArrayList<VideoFile>();

			BitmapDecoder.checkMemory();
			// look if we are able to reuse our image fragment from previous life
			FragmentManager fm = getSupportFragmentManager();
	        // Looked up by the same "images" tag used when the fragment is added below, so a
	        // retained instance is found after recreation.
	        imagesFragment = (ImagesFragment)fm.findFragmentByTag("images");
	 
	        // If the fragment is null, it is being created for the first time.
	        // This means we need to create a new fragment.
	        if (imagesFragment == null) {
	        	imagesFragment = new ImagesFragment();
	        	androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
	        	// Container id 0 adds the fragment without any view; it only carries the image
	        	// list.
	        	ft.add(0, imagesFragment, "images");
	        	ft.commit();
				// Single-POI mode collects that POI's images and video files here; their pages are
				// built further down, after the retained images are read back.
				if (pois == null && poi != null) {
					images = new ArrayList<Drawable[]>();
					images.addAll(AppData.getInstance().getImages(poi, AppData.ImageFilter.TABLET));
					videos.addAll(poi.getVideoFiles());
					imagesFragment.images = images;
				} else {
					imagesFragment.images = new ArrayList<Drawable[]>();
					for (String pID : pois) {
						images = AppData.getInstance().getImages(AppData.getInstance().getPoiById(pID), AppData.ImageFilter.TABLET);
						for (Drawable[] d : images) {
							views.add(createImagePage(d));
							imagesFragment.images.add(d);
						}
						for(VideoFile v:AppData.getInstance().getPoiById(pID).getVideoFiles())
							views.add(createVideoPage(v.getUrl(), v.getThumbnail()));
						for(AudioFile a:AppData.getInstance().getPoiById(pID).getAudioFiles())
							views.add(createVideoPage(a.getUrl(), null));
					}
				}
	        }

			// From here on images come from the fragment, whether it was just created or retained
			// from an earlier life.
			images = imagesFragment.images;
			BitmapDecoder.checkMemory();
			// With no images and a POI that has neither video nor audio there is nothing to show;
			// finish() only schedules closing, so the rest of onCreate still runs.
			if (images == null || (images != null && images.size() == 0)) {
				if(AppData.getInstance().getPoiById(poiId).getVideoFiles().isEmpty() && AppData.getInstance().getPoiById(poiId).getAudioFiles().isEmpty()) {
					finish();
				}
			}
			// createImagePage appends to pages only as its last step, so a page that throws while
			// being built is left out of both views and pages and the two stay aligned.
			if (pois == null) {
				for (Drawable[] d : images) {
					try {
						views.add(createImagePage(d));
					} catch(Throwable ex) {
						// empty
					}
				}
				if (!videos.isEmpty()) {
					for(VideoFile v:videos)
						try {
							views.add(createVideoPage(v.getUrl(), v.getThumbnail()));
						} catch(Throwable ex) {
						}
				}
			}
	
			pageAdapter = new PagerViewsAdapter(views);
			viewPager = (ViewPager) findViewById(R.id.viewpager);
			viewPager.setAdapter(pageAdapter);
			// The listener is registered after setCurrentItem, so the counter and arrows for the
			// starting page are set by the explicit updateNavigation call below.
			viewPager.setCurrentItem(imageIndex);
			viewPager.setOnPageChangeListener(this);
			
			prevButton = (ImageView)findViewById(R.id.page_prev);
			nextButton = (ImageView)findViewById(R.id.page_next);
	
			updateNavigation(imageIndex);
		} catch (Exception e) {
			Logger2.error("SlideShowActivity.onCreate", "exception in onCreate catched", e);
			this.finish();
		}
	}
	
	public void onPrev(View v) {
		// The video is paused before scrolling because pauseVideo acts on currentPage(), which
		// changes once arrowScroll moves the pager.
		pauseVideo();
		viewPager.arrowScroll(View.FOCUS_LEFT);

        // After arrowScroll this is the newly shown page; its button is reset to the play icon.
        SlidePage p = currentPage();
        if (p != null && p.playButton != null) p.playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
	}

	public void onNext(View v) {
		pauseVideo();
		viewPager.arrowScroll(View.FOCUS_RIGHT);

        SlidePage p = currentPage();
        if (p != null && p.playButton != null) p.playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
	}
    @Override
    public final void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        // Reads back the keys written in onSaveInstanceState; the position is restored first so
        // playback resumes from the saved point.
        if (currentPage().videoView != null) {
            int videoPos = savedState.getInt("videoPos", 0);
            currentPage().videoView.seekTo(videoPos);

            boolean wasVisible = savedState.getBoolean("isVideoPlaying", false);
            if (wasVisible) {
                playVideo();
            } else {
				currentPage().playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only video pages save state; image pages have no videoView.
        if (currentPage().videoView != null) {
            outState.putBoolean("isVideoPlaying", currentPage().videoView.isPlaying());
            outState.putInt("videoPos", currentPage().videoView.getCurrentPosition());
        }
    }
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public final void onPageSelected(int position) {
		updateNavigation(position);

        SlidePage p = currentPage();
        if (p != null && p.playButton != null) p.playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);

        // Starts the polling loop shortly after a page is selected; progressUpdater stops on its
        // own when the current page is not playing.
        handler.postDelayed(progressUpdater, 100);
    }

	public final View createImagePage(Drawable[] d) {
		SlidePage sc = new SlidePage();
		View view = inflater.inflate(R.layout.slideshow_layout, null);
		sc.imageView = (ImageView)view.findViewById(R.id.slideshow_imageview);
		// Index 2 of the drawable array must hold a BitmapDrawable; its bitmap size sets the
		// view's limits.
		int bitmapWidth = ((BitmapDrawable) d[2]).getBitmap().getWidth();
		int bitmapHeight = ((BitmapDrawable) d[2]).getBitmap().getHeight();
		// getDimension returns pixels already scaled by density, and each limit is never below
		// that value: with 600 px and a 400x900 bitmap the limits become 600 wide and 900 high.
		float maxDimensionDp = getResources().getDimension(R.dimen.slideshow_images_max_dimension);
		int maxWidthPx = bitmapWidth;
		if (bitmapWidth <= maxDimensionDp)
			maxWidthPx = (int) maxDimensionDp;
		int maxHeightPx = bitmapHeight;
		if (bitmapHeight <= maxDimensionDp)
			maxHeightPx = (int) maxDimensionDp;
		try {
			sc.imageView.setMaxWidth(maxWidthPx);
			sc.imageView.setMaxHeight(maxHeightPx);
			sc.imageView.setImageDrawable(d[2]);
			sc.imageView.invalidate();
		}catch (Exception ex){
			// If setting the drawable fails, a placeholder image is shown instead.
			sc.imageView.setImageResource(R.drawable.no_image);
		}
		sc.imageView.setVisibility(View.VISIBLE);
		pages.add(sc);
		return view;
	}

    public final View createVideoPage(final String url, String thumbNail) {
        final SlidePage sc = new SlidePage();
		sc.url = url;
        // The stream comes from the app's data for this URL and is handed to the video view
        // together with the URL.
        InputStream is = AppData.getInstance().getVideoResourceInputStream(sc.url);
        View view = inflater.inflate(R.layout.slideshow_layout, null);
        sc.videoView = (AspectRatioVideoView)view.findViewById(R.id.slideshow_videoview);
        sc.videoPanel = (FrameLayout)view.findViewById(R.id.slideshow_videopanel);
        sc.seekBarPanel = (LinearLayout)view.findViewById(R.id.seek_bar_panel);
        sc.seekBar = (AudioSeekBar)view.findViewById(R.id.seek_bar);
        sc.timeView = (TextView)view.findViewById(R.id.video_time);
        sc.videoView.setVideoStream(is, url);
		Drawable thumb = null;
		if(thumbNail != null)
			thumb = AppData.getInstance().getVideoThumbnail(thumbNail);
		// The thumbnail sits as the video view's background until playback starts and the click
		// handler sets its alpha to 0.
		if(thumb != null)
			sc.videoView.setBackgroundDrawable(thumb);
		sc.seekBarPanel.setVisibility(View.VISIBLE);
        // The seek handlers resolve everything through currentPage() rather than the captured sc,
        // so they act on the page the pager is showing.
        sc.seekBar.setOnPlayPauseListener(new AudioSeekBar.OnPlayPauseListener() {
            @Override
            public void onSeek(final int progress) {
                if (currentPage().videoView != null) {
                    currentPage().videoView.seekTo(progress);

                    // After a seek, playback resumes only if the page was playing; otherwise the
                    // play icon stays visible.
                    if (currentPage().playing) {
                        playVideo();
                    } else {
						currentPage().playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
                    }
                }

                currentPage().timeView.setText(formatTime(SlideShowActivity.this, (long) progress));
            }

            @Override
            public void onPlay() {}

            @Override
            public void onPause() {}
        });

        sc.videoPanel.setVisibility(View.VISIBLE);
		sc.playButton = (ImageButton)view.findViewById(R.id.media_play);
		// The icon and the playing flag are taken from the video view's state at creation time.
		sc.playButton.setImageResource(sc.videoView.isPlaying() ? R.drawable.invisible : R.drawable.ic_play_circle_outline_white_48dp);
        sc.playing = sc.videoView.isPlaying();

        sc.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles: a playing video is paused, a stopped one is started.
                if (currentPage().videoView.isPlaying()) {
                    pauseVideo();
                } else {
                    if (currentPage().videoView != null && !currentPage().videoView.isPlaying()) {
                        currentPage().videoView.start();
                        currentPage().playing = true;
                        // hide the thumbnail while the video plays
                        if (currentPage().videoView.getBackground() != null) {
                            currentPage().videoView.getBackground().setAlpha(0);
                        }

                        // togglePause on the PoiPlayer instance is called whenever a video starts
                        // from this button or from playVideo.
                        PoiPlayer.instance.togglePause();

                        handler.postDelayed(progressUpdater, 100);

                        // The button fades out and then shows the invisible drawable, so the
                        // controls disappear while the video plays.
                        Animation a = AnimationUtils.loadAnimation(SlideShowActivity.this, R.anim.fade);
                        currentPage().playButton.startAnimation(a);
                        a.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                SlidePage p = currentPage();
                                // The current page is read again when the animation ends, so the
                                // update lands on whatever page is showing at that moment.
                                if (p != null && p.playButton != null) p.playButton.setImageResource(R.drawable.invisible);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                        });
                    }
                }
            }
        });

        pages.add(sc);
        return view;
    }

    /**
     * Does nothing unless the current page has a video that is playing.
     */
    public final void pauseVideo() {
        if (currentPage().videoView != null && currentPage().videoView.isPlaying()) {
            currentPage().videoView.pause();
            currentPage().playing = false;

            Animation a = AnimationUtils.loadAnimation(this, R.anim.fade);
			currentPage().playButton.startAnimation(a);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    SlidePage p = currentPage();
					if (p != null && p.playButton != null) p.playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
    }
    /**
     * Callers check that the current page has a videoView before calling, since it is dereferenced
     * directly.
     */
    public final void playVideo() {
        if (!currentPage().videoView.isPlaying()) {
            currentPage().videoView.start();
            currentPage().playing = true;

            PoiPlayer.instance.togglePause();

			currentPage().playButton.setImageResource(R.drawable.invisible);
        }

        // The progress loop is posted even when the video was already playing.
        handler.post(progressUpdater);
    }

    /**
     * While the current video plays, this run updates the seek bar and time label and reposts
     * itself every 500 ms; the first run that finds no playing video ends the chain.
     */
    public final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
			if (currentPage().videoView != null && currentPage().videoView.isPlaying()) {
				int pos = currentPage().videoView.getCurrentPosition();
				int duration = currentPage().videoView.getDuration();

				// The seek bar's maximum is set to the video duration the first time it differs,
				// so progress and maximum are both in milliseconds.
				if (currentPage().seekBar.getMax() != duration) {
					currentPage().seekBar.setMax(duration);
				}
				currentPage().seekBar.setProgress(pos);
				currentPage().timeView.setText(formatTime(SlideShowActivity.this, (long) pos));

				handler.postDelayed(this, 500);
			}
        }
    };

    public final SlidePage currentPage() {
        // The pager index is used directly as an index into pages, which relies on the two lists
        // being built in the same order.
        return (SlidePage)pages.get(viewPager.getCurrentItem());
    }

    /**
     * Minutes and seconds are each taken modulo 60 and hours are dropped: 3,725,000 ms is 62 min 5
     * s and prints "02:05"; a null value prints "--:--".
     */
    public static String formatTime(SlideShowActivity slideShowActivity, Long ms) {
        Objects.requireNonNull(slideShowActivity);
        String text = "";
        if (ms == null) {
            text = "--:--";
        } else {
            text += String.format("%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(ms) % TimeUnit.HOURS.toMinutes(1),
				TimeUnit.MILLISECONDS.toSeconds(ms) % TimeUnit.MINUTES.toSeconds(1));
        }

        return text;
    }

    /**
     * Image pages set only imageView; video and audio pages set the player widgets, url and
     * playing, which records whether this activity started playback.
     */
    public static final class SlidePage {
        public ImageView imageView;

		public AspectRatioVideoView videoView;
		public FrameLayout videoPanel;
		public LinearLayout seekBarPanel;
		public AudioSeekBar seekBar;
        public TextView timeView;
        public ImageButton playButton;
        public String url;
		public boolean playing;
	}

	public final void updateNavigation(int index) {
		// For index 0 of 5 the counter reads "1/5", previous is hidden and disabled, and next is
		// visible; at index 4 it reads "5/5" and next is hidden.
		pageNumberView.setText(""+(index+1) + "/" + (pageAdapter.getCount()));
		nextButton.setEnabled(pageAdapter.getCount()>(index+1));
		prevButton.setEnabled(index>0);
		if(index+1<pageAdapter.getCount())
			nextButton.setVisibility(View.VISIBLE);
		else
			nextButton.setVisibility(View.INVISIBLE);
		if(index>0)
			prevButton.setVisibility(View.VISIBLE);
		else
			prevButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	    // A video is paused as soon as the user starts dragging, before the page actually changes.
	    if(state == ViewPager.SCROLL_STATE_DRAGGING)
            pauseVideo();
	}

    /**
     * A retained fragment for storing images. This fragment is used to hold the images data when this activity has its first life cycle,
     * and is then kept around when this activity is restarted from its stopped state.
     */
    public static class ImagesFragment extends Fragment {
        // the data being kept retained in the fragment
    	public List<Drawable[]> images;
 
        /**
         * This method is called only once when the fragment is first created.
         */
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            // setRetainInstance(true) keeps this instance, and with it the images list, when the
            // activity is recreated, for example on rotation.
            super.onCreate(savedInstanceState);
 
            // retain this fragment
            setRetainInstance(true);
        }
 
        @Override
        public final void onDestroy() {
            super.onDestroy();
        }
    }

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toolbar is rebuilt with the stored title, and any open progressDialog popup is
		// dismissed.
		setupToolbar(title);
		if(progressDialog != null)
			progressDialog.popupWindow.dismiss();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.slide_show, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no action; all other items go to the superclass.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
