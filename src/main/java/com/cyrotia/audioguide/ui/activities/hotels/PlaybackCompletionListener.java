package com.cyrotia.audioguide.ui.activities.hotels;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final JournalPlaybackActivity activity;

    public PlaybackCompletionListener(JournalPlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // Visibility 8 is View.GONE; the audio image and the video view go at once, and the next
        // playback step runs 100 ms later.
        this.activity.audioImage.setVisibility(8);
        this.activity.videoView.setVisibility(8);
        this.activity.handler.postDelayed(this.activity.playbackRunnable, 100L);
    }
}
