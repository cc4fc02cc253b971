package com.cyrotia.audioguide.ui.activities.hotels;

import android.media.MediaPlayer;
import android.view.View;

public final class JournalCompletionListener implements android.media.MediaPlayer.OnCompletionListener {
    public final JournalPlaybackActivity activity;

    public JournalCompletionListener(JournalPlaybackActivity journalPlaybackActivity) {
        this.activity = journalPlaybackActivity;
    }

    /**
     * At the end of a video, hides the video and audio views, shows the map again, and schedules
     * the next playback step after 100 ms.
     */
    public final void onCompletion(MediaPlayer mediaPlayer) {
        this.activity.videoView.setVisibility(8);
        this.activity.audioImage.setVisibility(8);
        this.activity.mapFragment.mapView.setVisibility(View.VISIBLE);
        this.activity.handler.postDelayed(this.activity.playbackRunnable, 100);
    }
}
