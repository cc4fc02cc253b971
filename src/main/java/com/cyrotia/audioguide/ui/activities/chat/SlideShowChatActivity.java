/*
 * Holds the video view and its play button in a single page holder and plays the file named by the
 * intent's videoUrl. One click handler is shared by the video and the button, and isPlaying
 * decides at each tap whether to pause or start. The button's visibility changes only through two
 * 300 ms fades, each of which gets its own animation listener object.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrotia.audioguide.london.R;

/**
 * Plays a chat video (extra videoUrl, a local file) full screen. A tap plays or pauses it; the
 * play button fades out while the video plays and comes back when it pauses or ends.
 */
public class SlideShowChatActivity extends AppCompatActivity {

    /**
     * The views of the page on screen.
     */
    public static final class PageHolder {
        public VideoView videoView;
        public ImageView playButton;
    }

    /**
     * Stays null when onCreate finishes early for a missing videoUrl, which is why onPause checks
     * it before use.
     */
    public PageHolder page;

    public PageHolder currentPage() {
        return page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide_show_chat);
        String videoUrl = getIntent().getStringExtra("videoUrl");
        // Without a video there is nothing to show, so the screen closes before any view is looked
        // up, and the return keeps the rest of onCreate from running.
        if (videoUrl == null) {
            finish();
            return;
        }
        page = new PageHolder();
        page.videoView = findViewById(R.id.slideshow_videoview);
        page.playButton = findViewById(R.id.media_play);
        page.playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
        page.videoView.setVideoURI(Uri.parse(videoUrl));
        // Once playback ends, isPlaying is false, so the next tap starts the video again and hides
        // the button.
        page.videoView.setOnCompletionListener(mp -> showPlayButton());
        // Tapping the picture and tapping the button do the same thing, because one listener
        // serves both views.
        View.OnClickListener toggle = v -> {
            if (page.videoView.isPlaying()) {
                page.videoView.pause();
                showPlayButton();
            } else {
                page.videoView.start();
                hidePlayButton();
            }
        };
        page.playButton.setOnClickListener(toggle);
        page.videoView.setOnClickListener(toggle);
    }

    public final void hidePlayButton() {
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(300);
        fade.setAnimationListener(new HideButtonAnimationListener(this));
        page.playButton.startAnimation(fade);
    }

    public final void showPlayButton() {
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(300);
        fade.setAnimationListener(new ShowPlayAnimationListener(this));
        page.playButton.startAnimation(fade);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (page != null && page.videoView.isPlaying()) {
            page.videoView.pause();
            // Sets the play icon directly rather than calling showPlayButton, so no fade starts
            // while the activity is pausing.
            page.playButton.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
        }
    }
}
