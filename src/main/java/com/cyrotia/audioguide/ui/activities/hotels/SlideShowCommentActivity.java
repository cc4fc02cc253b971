/*
 * Shows a swipeable slide show of comments given as a list of ids, with a page counter, prev/next
 * arrows, media playback with a seek bar, optional timed auto-play, sharing and deletion. onCreate
 * reads the ids and options from the intent extras, builds a CommentPagerAdapter around them and
 * calls showPage, which fills the counter, arrows and title from CommentDB. Playback goes through
 * the adapter's current PlaybackHolder: startPlayback and pausePlayback drive its video view, and
 * progressRunnable polls it every 100 ms to move the seek bar. While auto-playing,
 * progressRunnable calls advanceAutoPlay when playback stops, and non-media slides are advanced by
 * autoAdvanceRunnable after a delay. currentPosition, autoPlaying, progressRunning and userSeeking
 * are fields shared by these paths.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import adapters.CommentPagerAdapter;
import app.callbacks.MapShowListener;
import app.callbacks.MultiClickListener;
import app.callbacks.TypedClickListener;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.audioguide.data.sqllite.CommentDB;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.ui.components.AspectRatioVideoView;
import com.cyrotia.audioguide.ui.components.AudioSeekBar;
import app.dialog.AlertDialogBuilder;
import app.hotels.filter.FilterItem;
import app.imageloader.BitmapDecoder;
import logging.Logger2;
import player.PoiPlayer;
import app.settings.AppPreferences;
import app.state.AppState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SlideShowCommentActivity extends AGActionBarActivity implements ViewPager.OnPageChangeListener, MapShowListener {

    private static final String TAG = "SlideShowCommentActivity";
    /**
     * Carries the delayed auto-play steps posted by advanceAutoPlay; progress polling uses the
     * separate progressHandler.
     */
    public final Handler mainHandler = new Handler();
    public final Runnable autoAdvanceRunnable = new Runnable() {
        @Override
        public void run() {
            // Checks autoPlaying again when it fires, so a step queued before the user navigated,
            // deleted or pressed back does nothing. The callback itself is not removed from
            // mainHandler.
            if (autoPlaying) advanceAutoPlay();
        }
    };
    public ViewPager viewPager;
    /**
     * Comment ids as strings, in slide order; indexes match pager positions and currentPosition.
     * showPage and deleteComment also parse each id as a long, and showPage uses that number as a
     * millisecond timestamp for the fallback title.
     */
    public ArrayList poiIds;
    public ImageView nextButton;
    public ImageView prevButton;
    public TextView pageNumberView;
    /**
     * jurnal_year and journal_month come from the intent and are only passed back to
     * HotelInfoPOIGridActivity after a deletion.
     */
    public String jurnal_year;
    public String journal_month;
    /**
     * Owns the pages and reports the shown page's PlaybackHolder. Most playback and lifecycle
     * methods here dereference it, so it has to exist before they run.
     */
    public CommentPagerAdapter pagerAdapter;
    /**
     * Forwarded under the extra key d1 when returning to the grid after a deletion.
     */
    public String deviceId;
    /**
     * Destination of the shown comments. onCreate compares it with the saved preference, and
     * deletion uses it when the slide show was not opened from the map.
     */
    public String destinationId;
    public String activityTitle;
    /**
     * Stays true once the intent asked for auto-play, even after autoPlaying is cleared. It keeps
     * onCreate from making the delete icon visible.
     */
    public boolean autoPlayRequested = false;
    /**
     * Live auto-play flag. Manual navigation, deletion, back, reaching the last slide or an
     * exception in advanceAutoPlay clear it. Both runnables and advanceAutoPlay check it.
     */
    public boolean autoPlaying = false;
    /**
     * Index of the shown slide. showPage sets it, advanceAutoPlay bumps it from 0 to 1 on the
     * first step, and onBackPressed resets it.
     */
    public int currentPosition = DEFAULT_POSITION;
    private static final int DEFAULT_POSITION = 0;


    // ─── PROGRESSUL DE REDARE ─────────────────────────────────────────────
    public volatile boolean progressRunning = false;
    /**
     * Runs progressRunnable. progressRunning records that a poll has seen the current media
     * playing, so a later stop is treated as the end of the slide and advances auto-play once.
     */
    public Handler progressHandler = new Handler();
    /**
     * Set by SeekBarListener.onSeek so the next progressRunnable pass updates the bar even when
     * the video is not playing; that pass clears it again.
     */
    public boolean userSeeking = false;
    public final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            // The loop ends when there is no holder or video view, or the video is not playing,
            // unless a seek just happened. With auto-play on, a stop after the loop has seen
            // playback counts as the end of the slide. Clearing progressRunning before advancing
            // keeps the same stop from advancing twice.
            if (!userSeeking && (pagerAdapter.getCurrentHolder()==null || pagerAdapter.getCurrentHolder().videoView == null || !pagerAdapter.getCurrentHolder().videoView.isPlaying())) {
                // Dacă nu mai redă, treci la următorul
                if (autoPlaying && progressRunning) {
                    progressRunning = false;
                    advanceAutoPlay();
                }
                return;
            }

            // Both values are milliseconds from the video view. The bar's max is reset only when
            // the duration differs, for example when moving from a 30000 ms slide to a 42000 ms
            // one.
            int current = pagerAdapter.getCurrentHolder().videoView.getCurrentPosition();
            int total   = pagerAdapter.getCurrentHolder().videoView.getDuration();
            if (pagerAdapter.getCurrentHolder().seekBar.getMax() != total) {
                pagerAdapter.getCurrentHolder().seekBar.setMax(total);
            }
            pagerAdapter.getCurrentHolder().seekBar.setProgress(current);
            // Example: 83500 ms is shown as 01:23.
            pagerAdapter.getCurrentHolder().timeText.setText(formatTime((long) current));

            userSeeking = false;
            progressRunning = true;
            // Re-posting every 100 ms while the media plays is what keeps the seek bar and time
            // text moving.
            progressHandler.postDelayed(this, 100);
        }
    };
    /**
     * Read from the intent. When true, the arrows are hidden and deletion follows the map branch,
     * which returns to FastMapActivity.
     */
    public boolean openedFromMap = false;
    /**
     * Last title shown; onConfigurationChanged passes it to setupToolbar.
     */
    public String currentTitle = "";

    /**
     * Formats milliseconds as mm:ss. Minutes wrap at 60 and hours are dropped, so 3725000 ms (62
     * min 5 s) gives 02:05. A null argument gives --:--, and callers here pass an int cast to
     * long.
     */
    public static String formatTime(Long ms) {
        if (ms == null) {
            return "--:--"; // evită null pointer
        }
        long min = TimeUnit.MILLISECONDS.toMinutes(ms) % TimeUnit.HOURS.toMinutes(1);
        long sec = TimeUnit.MILLISECONDS.toSeconds(ms) % TimeUnit.MINUTES.toSeconds(1);
        return String.format("%02d:%02d", min, sec);
    }

    /**
     * Runs one auto-play step for the slide at currentPosition. Audio and video slides start
     * playback and rely on progressRunnable to call back here when it stops. Other slides schedule
     * the next step after 5 s. If the adapter has no currentView yet, the step is retried after 1
     * s. Any exception closes the activity through onBackPressed.
     */
    public final void advanceAutoPlay() {

        if (!autoPlaying) {
            return;
        }

        try {

            // No scroll happens on the first step at position 0. There the slide already on screen
            // is played and currentPosition is bumped to 1, so the next step scrolls. Example with
            // three ids starting at 0: play page 0, then scroll to 1 and play it, then scroll to
            // 2, clear autoPlaying and play that last one.
            if (currentPosition > 0 && pagerAdapter.currentView != null) {
                viewPager.arrowScroll(66);
            }
            // Reaching the last index clears autoPlaying but still plays that slide, so the run
            // ends after it. An index past the end stops at once without playing.
            if (currentPosition == poiIds.size()-1) autoPlaying=false;
            else if (currentPosition>poiIds.size()-1) {
                autoPlaying = false;
                return;
            }

            // Check when the next comment finish, to start playing it.
            Comment c = CommentDB.getInstance().getComment((String) poiIds.get(currentPosition));
            // The type of the comment at currentPosition picks how the step ends. Audio and video
            // end through progressRunnable, and anything else gets a fixed 5 s on screen. If the
            // lookup returns null, the catch below closes the screen.
            if (c.getMimeType()==Comment.CommentMimeType.AUDIO || c.getMimeType()==Comment.CommentMimeType.VIDEO) {

                // Until the adapter's currentView is set there is nothing to start, so the step is
                // retried in 1 s with autoPlaying kept on.
                if (pagerAdapter.currentView != null ) {
                    if (currentPosition == 0)
                        currentPosition++;
                    // Cleared so progressRunnable does not treat the not-yet-started slide as
                    // finished. It turns true at the first poll that sees playback.
                    progressRunning = false;
                    startPlayback();
                }
                else {
                    autoPlaying = true;
                    mainHandler.postDelayed(autoAdvanceRunnable, 1000); // Give time for view to load
                }
            }
            else {
                if (pagerAdapter.currentView != null) {
                    // Non-media slides stay 5 s before the next step. autoAdvanceRunnable skips
                    // the step if auto-play was cancelled in the meantime.
                    mainHandler.postDelayed(autoAdvanceRunnable, 5000);
                    if (currentPosition == 0)
                        currentPosition++;
                }
                else {
                    autoPlaying = true;
                    mainHandler.postDelayed(autoAdvanceRunnable, 1000); // Give time for view to load
                }
            }
        } catch (Exception ex) {
            Logger2.error(TAG, "Exception!!!", ex);
            // A failing step ends the slide show; onBackPressed also clears autoPlaying and resets
            // currentPosition.
            onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_slide_show);
            Bundle b = getIntent().getExtras();

            // Opening page index; Bundle.getInt gives 0 when the key is absent.
            int position = b.getInt("KEY_IMAGEINDEX");

            // Must be non-null, because the adapter, showPage and advanceAutoPlay all index into
            // it.
            poiIds = b.getStringArrayList("poiList");

            autoPlaying = b.getBoolean("autoPlay", false);
            if (autoPlaying)
                autoPlayRequested = true;
            jurnal_year = b.getString("jurnal_year");
            journal_month = b.getString("journal_month");
            deviceId = b.getString("deviceId");
            destinationId = b.getString("destinationId");
            activityTitle = b.getString("activityTitle");
            openedFromMap = b.getBoolean("slideOpenedFromMap");

            // On a fresh start the fragment is added only if a non-empty servicesCache.json exists
            // or the network is usable; otherwise isCallEnabled is cleared. After recreation, the
            // retained fragment is looked up by the same tag and pointed at this new activity.
            if (savedInstanceState == null) {
                File f = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");
                // && binds tighter than ||, so this reads as (file exists and is non-empty) or
                // connection usable.
                if (f.exists() && f.length() != 0 || AppState.isConnectionUsable()) {
                    serviceListFragment = new ServicesListFragment();
                    serviceListFragment.activity = this;
                    // The fragment is kept across recreation, which is why the else branch can
                    // find it again and has to reset its activity reference.
                    serviceListFragment.setRetainInstance(true);
                    serviceListFragment.cacheFile = f;
                    FragmentManager fm2 = getSupportFragmentManager();
                    fm2.beginTransaction().add(R.id.serviceListContainer, serviceListFragment, "777").commit();
                } else {
                    isCallEnabled = false;
                }
            } else {
                // Reattach the retained services fragment.
                try {
                    serviceListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentByTag("777");
                    // If no fragment was ever added, the lookup gives null and this line throws.
                    // The empty catch then leaves serviceListFragment null.
                    serviceListFragment.activity = this;
                } catch (Exception ex) {

                }
            }

            if (destinationId != null) {
                // isPaused is set when the slides belong to the destination saved in preferences.
                if (AppPreferences.instance.getDestinationId().equals(destinationId)) {
                    isPaused = true;
                }
            }


            // The toolbar starts with the current date and time. showPage then puts the slide
            // title in durationView and currentTitle, and a configuration change passes
            // currentTitle to setupToolbar.
            final String currentDateTimeString = new SimpleDateFormat("E, MMM d, yyyy HH:mm", Locale.getDefault()).format(new Date());

            currentTitle = currentDateTimeString;

            setupToolbar(currentDateTimeString);

            pageNumberView = (TextView) findViewById(R.id.page_number);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Screen size in dp. For example, 1280x800 px at density 2.0 is 640x400 dp, so neither
            // larger text size applies, because both sides must exceed the limit.
            float height = (displayMetrics.heightPixels / displayMetrics.density);
            float width = (displayMetrics.widthPixels / displayMetrics.density);
            if (width > 800 && height > 800) {
                pageNumberView.setTextSize(24f);
            } else if (width > 500 && height > 500) {
                pageNumberView.setTextSize(22f);
            }

            ImageView deleteComment = (ImageView) findViewById(R.id.recycle_bin);

            // The delete icon is made visible only when auto-play was not requested.
            if (!autoPlayRequested) {
                deleteComment.setVisibility(View.VISIBLE);
            }
            // For headers taller than 45 dp, the delete icon becomes a square the height of the
            // header, placed at the right and 1.5 headers down. The field density, scaled by the
            // display density, gives its padding and the counter's left margin. Example: a 56 dp
            // header at density 3.0 gives a 168 px square with a 252 px top margin.
            if (headerHeightDp > 45) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (headerHeightDp * displayMetrics.density), (int) (headerHeightDp * displayMetrics.density));
                layoutParams.setMargins(0, (int) (headerHeightDp * 1.5f * displayMetrics.density), 0, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                deleteComment.setLayoutParams(layoutParams);
                deleteComment.setPadding((int) (density * displayMetrics.density), (int) (density * displayMetrics.density), (int) (density * displayMetrics.density), (int) (density * displayMetrics.density));
                ViewGroup.MarginLayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The counter's top margin adds the same 1.5-header offset so it lines up with the
                // delete icon.
                lp.setMargins((int) (density * displayMetrics.density), (int) (density * displayMetrics.density) + (int) (headerHeightDp * 1.5f * displayMetrics.density), 0, 0);

                pageNumberView.setLayoutParams(lp);
            }
            LayoutInflater vi = LayoutInflater.from(this);
            BitmapDecoder.prepare();
            PlayClickListener playClickListener = new PlayClickListener();
            SeekBarListener seekBarListener = new SeekBarListener();
            // Both listeners are shared by all pages, so each page's play button and seek bar
            // report here, and they act on whatever getCurrentHolder returns.
            pagerAdapter = new CommentPagerAdapter(this, poiIds, vi, playClickListener, seekBarListener);
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            viewPager.setAdapter(pagerAdapter);
            // The current item is set before the page listener is attached, so the opening page
            // does not reach onPageSelected; showPage below fills the counter instead.
            viewPager.setCurrentItem(position);
            viewPager.setOnPageChangeListener(this);

            prevButton = (ImageView) findViewById(R.id.page_prev);
            nextButton = (ImageView) findViewById(R.id.page_next);

            if (openedFromMap) {
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
            }

            RelativeLayout spinnerRL = (RelativeLayout) findViewById(R.id.spinnerRL);
            // The spinner is hidden at start; shareItem shows it while a share task runs.
            if (spinnerRL != null) spinnerRL.setVisibility(View.GONE);

            showPage(position);

            // Auto-play begins from the opening page, and advanceAutoPlay plays it without
            // scrolling when that position is 0.
            if (autoPlaying) {
                currentPosition = position;
                advanceAutoPlay();
            }


        } catch (Exception ex) {
            Logger2.error(TAG, "Exception!!!", ex);
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Stores this fixed grid-activity key as the last page on each destroy, not this
        // activity's own.
        AppPreferences.instance.setLastPageId("class:.hotels.HotelInfoPOIGridActivity");
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the video position saved by onSaveInstanceState. If the video was playing, it
        // resumes playback and the progress loop; otherwise it shows the play icon. Nothing
        // happens when the adapter has no current holder.
        super.onRestoreInstanceState(savedInstanceState);
        if (pagerAdapter.getCurrentHolder()==null)
            return;
        if (pagerAdapter.getCurrentHolder().videoView != null){
            pagerAdapter.getCurrentHolder().videoView.seekTo(savedInstanceState.getInt("videoPos", 0));
            if (savedInstanceState.getBoolean("isVideoPlaying",false) == true) {
                if (!pagerAdapter.getCurrentHolder().videoView.isPlaying()) {
                    pagerAdapter.getCurrentHolder().videoView.start();
                    pagerAdapter.getCurrentHolder().playing = true;
                    // PoiPlayer.togglePause is called whenever a slide starts here, as in
                    // startPlayback and onSeek.
                    PoiPlayer.instance.togglePause();
                    pagerAdapter.getCurrentHolder().playButton.setImageResource(R.drawable.invisible);
                }
                progressHandler.postDelayed(progressRunnable, 100);

            } else {
                pagerAdapter.getCurrentHolder().playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
            }


        }

    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.slide_show, menu);
        return true;
    }

    @Override
    public void showOnMap(View v) {

        // When offline, the map opens only if no destination is saved or that destination's
        // citiesViewMode entry is "100"; otherwise a network-unavailable toast is shown. The local
        // destinationId shadows the field of the same name.
        if (!AppState.isConnectionUsable()) {
            String destinationId = AppPreferences.instance.getDestinationIdOrNull();
            Map<String, String> citiesViewModeMap = AppPreferences.instance.getJsonMap("citiesViewMode");
            if (destinationId != null) {
                if (citiesViewModeMap.get(destinationId) == null || !citiesViewModeMap.get(destinationId).equals("100")) {
                    AGActionBarActivity.showToast(getResources().getString(R.string.network_unavailable));
                    return;
                }
            }
        }

        Intent intentFastMap = new Intent(SlideShowCommentActivity.this, FastMapActivity.class);

        Bundle b = new Bundle();
        b.putInt("key_route_id", 0);
        // Passes the id of the slide on screen, taken from the pager rather than currentPosition,
        // with route id 0.
        b.putString("poiId", (String) poiIds.get(viewPager.getCurrentItem()));
        intentFastMap.putExtras(b);
        startActivity(intentFastMap);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action; other items go to the base class.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onBackPressed() {
        // Set autoplay to false to prevent further advancement
        autoPlaying = false;
        // Reset the position
        currentPosition = DEFAULT_POSITION;
        // Clearing autoPlaying before leaving makes any pending autoAdvanceRunnable or progress
        // poll do nothing. The back transition animation is applied afterwards.
        super.onBackPressed();
        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }


    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Swipes, arrow taps and auto-play scrolls all land here. The counter and title are
        // updated, the new page's play icon is reset, and a progress poll is started that
        // continues only if that page is playing.
        showPage(position);

        final PlaybackHolder holder = pagerAdapter.getCurrentHolder();
        if (holder != null && holder.playButton != null) {
            holder.playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
        }

        progressHandler.postDelayed(progressRunnable, 100);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // Pauses the current media as soon as a drag starts, before the page changes. autoPlaying
        // is left as it is.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            pausePlayback();
        }
    }

    public void onPrev(View v) {
        // Cancel autoplay before manual navigation
        autoPlaying = false;
        // The pause happens before the scroll. The play icon is then reset on whatever holder the
        // adapter reports after the scroll.
        pausePlayback();
        viewPager.arrowScroll(
                ViewPager.FOCUS_LEFT
        );
        PlaybackHolder holder = pagerAdapter.getCurrentHolder();
        // Reset play button of the new holder
        if (holder != null && holder.playButton != null) {
            holder.playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
        }
    }

    public void onNext(View v) {
        // Cancel autoplay before manual navigation
        autoPlaying = false;
        // Same sequence as onPrev toward the right. showPage disables the arrow on the last page.
        pausePlayback();
        viewPager.arrowScroll(
                ViewPager.FOCUS_RIGHT
        );
        PlaybackHolder holder = pagerAdapter.getCurrentHolder();
        // Reset play button of the new holder
        if (holder != null && holder.playButton != null) {
            holder.playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
        }
    }

    /**
     * Refreshes the counter, currentPosition, arrow states and title for a page. Example: position
     * 2 of 5 shows 3/5 with both arrows enabled and visible. Position 4 shows 5/5 with the next
     * arrow disabled and invisible, still taking its space.
     */
    public final void showPage(int position) {
        pageNumberView.setText("" + (position + 1) + "/" + pagerAdapter.getCount());

        currentPosition = position;

        nextButton.setEnabled((pagerAdapter.getCount() > (position + 1)));
        prevButton.setEnabled(position > 0);

        if ((position + 1) < pagerAdapter.getCount()) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }

        if (position > 0) {
            prevButton.setVisibility(View.VISIBLE);
        } else {
            prevButton.setVisibility(View.INVISIBLE);
        }

        // The title comes from the pager's current item, not the position argument. The id is
        // parsed as a long, which throws for a non-numeric id. When the comment has no title, the
        // id is formatted as a date in milliseconds.
        long poiDateId = Long.parseLong((String) poiIds.get(viewPager.getCurrentItem()));
        // Setup display for current item
        final Comment currentComment = CommentDB.getInstance().getComment("" + poiDateId);
        String displayTitle;

        if (currentComment.getTitle() != null) {
            displayTitle = currentComment.getTitle();
        } else {
            final String timestamp = new SimpleDateFormat("E, MMM d, yyyy HH:mm", Locale.getDefault()).format(new Date(poiDateId));
            displayTitle = timestamp;
        }
        currentTitle = displayTitle;

        // durationView and adjustTitleSize come from the base activity; the title shown there is
        // also kept in currentTitle.
        durationView.setText(displayTitle);
        adjustTitleSize();

    }

    /**
     * Compares input with UserDb.getDateInUTC of the current time. Deletion uses it to decide
     * whether the userThisDayComments map filter needs updating.
     */
    public final boolean isTodayInUtc(long input) {
        return UserDb.getDateInUTC(new Date().getTime()) == input;
    }

    /**
     * Cancels auto-play and asks for confirmation. On yes, it marks the shown comment as deleted
     * by the user through UserDb and adjusts the shared map-filter state. It removes the day's
     * documents when the same device has no other live comment that day, then leaves for the map
     * or the grid. The two branches differ in the destination and UserDb instance they use and in
     * where they go.
     */
    public void deleteComment(View view) {

        // Cancel autoplay when deleting a comment
        autoPlaying = false;

        Dialog d = AlertDialogBuilder.instance.buildWithTwoButtons(this,
                getString(R.string.about_comment_delete),
                getString(R.string.are_you_sure),
                getString(R.string.answer_yes),
                getString(R.string.answer_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (openedFromMap) {
                            long pickedId = Long.parseLong((String) poiIds.get(viewPager.getCurrentItem()));
                            String[] data = UserDb.getInstance(null).setCommentAsUserDeleted(pickedId, AppPreferences.instance.getDestinationId());
                            // Deletion counts as done only with a three-element result whose first
                            // entry is non-empty. That entry is parsed as the day value, and entry
                            // 2 is compared with the device ids of that day's comments.
                            if (data != null && data.length == 3 && data[0] != null && !data[0].isEmpty()) {
                                long lDatePoi = Long.parseLong(data[0]);
                                if (AppData.getInstance().getMapFilter() != null) {
                                    if (isTodayInUtc(lDatePoi)) {
                                        FilterItem fi = new FilterItem();
                                        fi.key = "userThisDayComments";
                                        // When the day has no comment ids left, the
                                        // userThisDayComments filter is removed; otherwise this id
                                        // is removed from the tags of the filter list's first
                                        // item.
                                        if (AppData.getInstance().getMapFilter().contains(fi)) {
                                            if (UserDb.getInstance(null).getCommentIdsByDate(lDatePoi).isEmpty()) {
                                                AppData.getInstance().getMapFilter().remove(fi);
                                            } else {
                                                ((FilterItem) AppData.getInstance().getMapFilter().get(0)).tags.remove("" + pickedId);
                                            }
                                        }
                                    }
                                }
                                if (data[2] != null) {
                                    boolean hasUserPoi = true;
                                    // Scans the day's comments stored under destination_day. Any
                                    // comment from this device that is not deleted and has a media
                                    // type keeps the day's documents. Example: one live audio
                                    // comment left that day turns hasUserPoi false, and nothing
                                    // more is deleted.
                                    for (Comment c : CommentDB.getInstance().getAllCommentsForHeader(AppPreferences.instance.getDestinationId() + "_" + lDatePoi)) {
                                        if (c.getDeviceId().equals(data[2])) {
                                            if (!c.isDeletedByUser() && c.getMimeType() != null) {
                                                hasUserPoi = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (hasUserPoi) {
                                        UserDb.getInstance(null).deleteDayDocuments(lDatePoi, data[2], AppPreferences.instance.getDestinationId());
                                    }
                                }
                                AGActionBarActivity.showToast(getResources().getString(R.string.complete_delete_comment));
                                Intent intentMap = new Intent(SlideShowCommentActivity.this, FastMapActivity.class);
                                // If a FastMapActivity is already in the task, CLEAR_TOP closes
                                // the activities above it, and finish ends this one in any case.
                                intentMap.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                Bundle b = new Bundle();
                                intentMap.putExtras(b);
                                startActivity(intentMap);
                                finish();
                            } else {
                                AGActionBarActivity.showToast(getString(R.string.failed_delete_comment));
                            }
                        } else {
                            long pickedId = Long.parseLong((String) poiIds.get(viewPager.getCurrentItem()));
                            // This branch uses the destinationId field from the intent instead of
                            // the saved preference, and passes the app context to UserDb.
                            String[] data = UserDb.getInstance(AGApplication.appContext).setCommentAsUserDeleted(pickedId, destinationId);
                            if (data != null && data.length == 3 && data[0] != null && !data[0].isEmpty()) {
                                String strPickedId = "" + pickedId;
                                // Adds the id to AppData's getUserPOIsMinusTemporal list at most
                                // once.
                                if (!AppData.getInstance().getUserPOIsMinusTemporal().contains(strPickedId)) {
                                    AppData.getInstance().getUserPOIsMinusTemporal().add(strPickedId);
                                }
                                long lDatePoi = Long.parseLong(data[0]);
                                if (AppData.getInstance().getMapFilter() != null) {
                                    if (isTodayInUtc(lDatePoi)) {
                                        FilterItem fi = new FilterItem();
                                        fi.key = "userThisDayComments";
                                        if (AppData.getInstance().getMapFilter().contains(fi)) {
                                            if (UserDb.getInstance(null).getCommentIdsByDate(lDatePoi).isEmpty()) {
                                                AppData.getInstance().getMapFilter().remove(fi);
                                            } else {
                                                ((FilterItem) AppData.getInstance().getMapFilter().get(0)).tags.remove(strPickedId);
                                            }
                                        }
                                    }
                                }
                                if (data[2] != null) {
                                    boolean hasUserPoi = true;
                                    for (Comment c : CommentDB.getInstance().getAllCommentsForHeader(destinationId + "_" + lDatePoi)) {
                                        if (c.getDeviceId().equals(data[2])) {
                                            if (!c.isDeletedByUser() && c.getMimeType() != null) {
                                                hasUserPoi = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (hasUserPoi) {
                                        UserDb.getInstance(null).deleteDayDocuments(lDatePoi, data[2], destinationId);
                                    }
                                }
                                AGActionBarActivity.showToast(getResources().getString(R.string.complete_delete_comment));
                                audioRecordingStarting = false;
                                Intent intentMap = new Intent(SlideShowCommentActivity.this, HotelInfoPOIGridActivity.class);
                                intentMap.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                Bundle b = new Bundle();
                                // The grid receives the deleted item's 1-based position (page
                                // index 2 gives 3), its day, and the values this activity was
                                // started with, under keys d1 and t1 for device id and title.
                                b.putInt("deleteCommentPosition", viewPager.getCurrentItem() + 1);
                                b.putLong("userPoiDate", lDatePoi);
                                b.putString("jurnal_year", jurnal_year);
                                b.putString("journal_month", journal_month);
                                b.putString("destinationId", destinationId);
                                b.putString("d1", deviceId);
                                b.putString("t1", activityTitle);
                                intentMap.putExtras(b);
                                startActivity(intentMap);
                                finish();
                            } else {
                                AGActionBarActivity.showToast(getResources().getString(R.string.failed_delete_comment));
                            }
                        }
                    }
                }, new EmptyDialogClickListener(), R.layout.alert_dialog_3);
        // A tap outside the dialog does not cancel it. The "no" button's listener does nothing of
        // its own.
        d.setCanceledOnTouchOutside(false);
        d.show();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the toolbar with the last slide title, and dismisses progressDialog's popup if
        // a dialog exists.
        setupToolbar(currentTitle);
        if (progressDialog != null) {
            progressDialog.popupWindow.dismiss();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pagerAdapter.getCurrentHolder()==null)
            return;
        if (pagerAdapter.getCurrentHolder().videoView != null) {
            // Saves only whether the current video was playing and its position in ms;
            // onRestoreInstanceState reads both keys back.
            outState.putBoolean("isVideoPlaying", pagerAdapter.getCurrentHolder().videoView.isPlaying());
            outState.putInt("videoPos", pagerAdapter.getCurrentHolder().videoView.getCurrentPosition());
        }
    }

    public void shareItem(View view) {

        try {
            // run animation
            if (view != null) {
                // The tap animation runs only below API 23.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    view.startAnimation(AGActionBarActivity.alphaAnimation);
                }
            }

            // Storage permissions are requested first, and the sharing work sits in
            // onPermissionsGranted.
            requestPermissions2(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionRequestListener() {
                @Override
                public void onPermissionsGranted() {

                    try {

                        PlaybackHolder holder = pagerAdapter.getCurrentHolder();
                        // A holder with a comment id shares an image built by
                        // ShareCommentImageTask, with the spinner shown. Otherwise the media file
                        // is shared according to the video view's alpha: 0 means audio and 1 means
                        // video. A null holder throws into the catch, which shows a toast.
                        final String poiId = holder.commentId;
                        if (poiId != null) {

                            RelativeLayout spinnerRL = (RelativeLayout) findViewById(R.id.spinnerRL);
                            if (spinnerRL != null) spinnerRL.setVisibility(View.VISIBLE);
                            ShareCommentImageTask task = new ShareCommentImageTask(SlideShowCommentActivity.this, poiId, spinnerRL);
                            task.start();
                            return;
                        } else {
                            if (holder.filePath != null) {
                                // The cast truncates, so any alpha below 1, such as 0.5, is
                                // treated as audio.
                                int alpha = (int) holder.videoView.getAlpha();
                                if (alpha == 0) { // audio
                                    copyAndShare(holder.filePath, "audio");
                                } else if (alpha == 1) { // video
                                    shareVideoFile(holder.filePath, holder.durationMs);
                                }
                                return;
                            } else {
                                AGActionBarActivity.showToast(getString(R.string.object_not_found));
                            }
                        }
                    } catch (Exception ex) {
                        Logger2.error(TAG, "Exception!!!", ex);
                        AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
                    }
                }
            });
        } catch (Exception ex) {
            Logger2.error(TAG, "Exception!!!", ex);
            AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
        }
    }

    public final void copyAndShare(String item, String typeToShare) {

        InputStream in = null;
        OutputStream out = null;
        String extDirectory = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
            }
            // The name is the text after the last slash, so /a/b/rec12.m4a gives rec12.m4a; with
            // no slash, lastIndexOf gives -1 and the whole string is used.
            String filename = item.substring(item.lastIndexOf("/") + 1);

            in = new FileInputStream(item);

            try {
                // Each fallback runs only if the previous FileOutputStream could not be created.
                // If all three fail, out stays null and the copy loop throws into the outer catch.
                out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), filename));
                extDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
            } catch (Exception ex) {
                try {
                    out = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), filename));
                    extDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
                } catch (Exception ex2) {
                    try {
                        out = new FileOutputStream(new File(getExternalFilesDir(Environment.DIRECTORY_DCIM), filename));
                        extDirectory = getExternalFilesDir(Environment.DIRECTORY_DCIM).getAbsolutePath();
                    } catch (Exception ex3) {
                    }
                }
            }

            // Copies in 4096-byte chunks until read returns -1.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + extDirectory + "/" + filename));
            // Only "video" selects the video subject and MIME type; any other value is treated as
            // audio.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, typeToShare.equals("video")?getString(R.string.share_video_title):getString(R.string.share_audio_title));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType(typeToShare.equals("video")?"video/mp4":"audio/mp4");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with_others)));

        } catch (Exception ex) {
            Logger2.error(TAG, "Exception!!!", ex);
            AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {

            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex2) {
            }
        }

    }

    /**
     * Divides durationMs by 1024 twice and, when the result exceeds 100, asks before sharing with
     * a dialog showing that number; otherwise it shares at once. Example: 209715200 gives 200 and
     * the dialog, while 52428800 gives 50 and a direct share. The confirm button's
     * TypedClickListener receives the path and the value 3.
     */
    public final void shareVideoFile(String item, long durationMs) {

        long sizeInMb = durationMs / 1024 / 1024;
        if (sizeInMb > 100) {
            String totalSize = "" + sizeInMb;
            String text = getString(R.string.file_size_is, totalSize);
            Dialog d = AlertDialogBuilder.instance.buildWithTwoButtons(this,
                    getString(R.string.share_video),
                    text,
                    getString(R.string.going_on),
                    getString(android.R.string.cancel),
                    new TypedClickListener(SlideShowCommentActivity.this, item, 3),
                    MultiClickListener.FOURTH_INSTANCE,
                    R.layout.alert_dialog_3);
            d.setCanceledOnTouchOutside(false);
            d.show();
        } else {
            shareFile(item);
        }
    }

    public final void shareFile(String item) {
        if (item == null || item.isEmpty()) {
            return;
        }
        if (item.contains("comments")) {
            copyAndShare(item, "video");
            return;
        }

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            String mimeType = "video/*";
            if (item.contains(".mp4")) {
                mimeType = "video/mp4";
            } else if (item.contains(".3gp")) {
                mimeType = "video/3gp";
            }

            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + item));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_video_title));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with_others)));

        } catch (Exception ex) {
            Logger2.error(TAG, "Exception!!!", ex);
            AGActionBarActivity.showToast(getString(R.string.something_went_wrong));
        }

    }

    /**
     * Starts the current holder's video if it is stopped and begins progress polling. It marks the
     * holder as playing, makes the view's background transparent, toggles PoiPlayer and fades the
     * play button, which is hidden when the fade ends. Nothing happens with no holder, no video
     * view, or media already playing.
     */
    public final void startPlayback() {
        final PlaybackHolder holder = pagerAdapter.getCurrentHolder();
        if (holder != null) {
            if (holder.videoView != null && !holder.videoView.isPlaying()) {
                holder.videoView.start();
                progressHandler.postDelayed(progressRunnable, 100);
                holder.playing = true;

                if (holder.videoView.getBackground() != null)
                    holder.videoView.getBackground().setAlpha(0);

                PoiPlayer.instance.togglePause();
                final Animation animation = AnimationUtils.loadAnimation(SlideShowCommentActivity.this,
                        R.anim.fade);
                holder.playButton.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation a) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation a) {
                    }

                    @Override
                    public void onAnimationEnd(Animation a) {
                        // The holder is looked up again when the fade ends rather than reusing the
                        // one that started playing.
                        final PlaybackHolder currentHolder = pagerAdapter.getCurrentHolder();
                        if (currentHolder != null && currentHolder.playButton != null) {
                            currentHolder.playButton.setImageResource(R.drawable.invisible);
                        } else {
                            Logger2.warn(TAG, "holder=[" + currentHolder + "] ==null OR holder.playBtn==null");
                        }
                    }
                });
            }
        }
    }

    /**
     * Pauses only a playing video, clears playing and fades the button back to the play icon.
     * progressRunnable stops at its next poll because the video no longer plays, and if auto-play
     * is still on, that poll advances to the next slide.
     */
    public final void pausePlayback() {
        if(pagerAdapter.getCurrentHolder()==null)
            return;
        if (pagerAdapter.getCurrentHolder() != null) {
            if (pagerAdapter.getCurrentHolder().videoView != null && pagerAdapter.getCurrentHolder().videoView.isPlaying()) {
                pagerAdapter.getCurrentHolder().videoView.pause();
                pagerAdapter.getCurrentHolder().playing = false;
                final Animation animation = AnimationUtils.loadAnimation(SlideShowCommentActivity.this, R.anim.fade);
                pagerAdapter.getCurrentHolder().playButton.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        final PlaybackHolder holder = pagerAdapter.getCurrentHolder();
                        if (holder != null && holder.playButton != null) {
                            holder.playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    /**
     * Toggles the adapter's current holder, not necessarily the page of the tapped button: it
     * pauses a playing video and starts a stopped one.
     */
    public final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View button) {
            final PlaybackHolder holder = pagerAdapter.getCurrentHolder();
            if (holder.videoView.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        }
    }

    /**
     * Only seeks are handled; onPlay and onPause are left empty.
     */
    public final class SeekBarListener implements AudioSeekBar.PlaybackListener {

        @Override
        public final void onPlay() {
        }

        @Override
        public final void onPause() {
        }

        @Override
        public final void onSeek(int newPosition) {

            // Dacă avem videoView disponibil, muta la poziția aleasă
            if (pagerAdapter.getCurrentHolder() != null && pagerAdapter.getCurrentHolder().videoView != null) {
                pagerAdapter.getCurrentHolder().videoView.seekTo(newPosition);

                // Dacă utilizatorul a apăsat pe playButton înainte de a trage bara
                if (pagerAdapter.getCurrentHolder().playing) {
                    // Dacă mediaplayer-ul este chiar în pauză, îl pornim
                    if (!pagerAdapter.getCurrentHolder().videoView.isPlaying()) {
                        pagerAdapter.getCurrentHolder().videoView.start();
                        pagerAdapter.getCurrentHolder().playing = true; // marcăm flag-ul
                        PoiPlayer.instance.togglePause();
                        pagerAdapter.getCurrentHolder().playButton.setImageResource(R.drawable.invisible);
                    }
                } else {
                    // playButton nu a fost încă apăsat → arată "play"
                    pagerAdapter.getCurrentHolder().playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
                }

            }
            // The time text is updated right away, for example 61000 ms shows 01:01.
            pagerAdapter.getCurrentHolder().timeText.setText(formatTime((long) newPosition));
            userSeeking = true;
            // Anunță runnable-ul să reia progresul imediat
            progressHandler.post(progressRunnable);
        }
    }

    /**
     * Per-page views and media state that the adapter hands out through getCurrentHolder. playing
     * records that playback was started from this screen, so onSeek can restart a stopped player.
     * commentId selects the image-share path in shareItem, while filePath and durationMs serve
     * file sharing.
     */
    public static final class PlaybackHolder {
        public FrameLayout container;
        public ImageView thumbnail;
        /**
         * Also used for audio slides; shareItem tells audio from video by this view's alpha.
         */
        public AspectRatioVideoView videoView;
        public ImageButton playButton;
        public TextView timeText;
        public LinearLayout controls;
        public AudioSeekBar seekBar;
        public boolean playing;
        public String commentId;
        public String mediaPath;
        public String filePath;
        public long durationMs;
    }
}
