/*
 * Binds a seek bar and an elapsed-time label to the app's audio playback. On creation it reads
 * duration and position from the shared AudioPlayer singleton. It then registers with three shared
 * sources: RouteController for LoadingResult events, MediaEventDispatcher for progress ticks and
 * PoiPlayer for start notices. Ticks and state changes move the bar, reset it to zero and toggle
 * its awaitingPlay flag, which the bar uses to decide whether a tap means play or pause.
 * Visibility changes add or remove a PlaybackToken in the tts player's extras. unregisterListeners
 * detaches from the shared sources, whose lists otherwise keep this view referenced.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotia.audioguide.london.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.player.RouteController;

import app.tts.BasePlayer;
import app.tts.PlayerListener;

import events2.Callback;
import events2.Event3;
import events2.LoadingResult;
import events2.TextResult;

import app.audio.PlaybackEvent;

import player.AudioPlayer;
import player.MediaEventDispatcher;
import player.PoiPlayer;

public class AudioPlayerView
        extends LinearLayout
{
    public AudioSeekBar seekBar;
    public TextView     timeText;
    public app.tts.AudioPlayer player;

    /**
     * Preparing, prepared and complete reset bar and label to 0 and wait for play. Playing and
     * paused refresh the maximum from the player's duration.
     */
    public PlayerListener playerListener = new PlayerListener() {
        @Override
        public final void onStateChanged(PlaybackEvent source, PlayerListener.State state) {
            if (state == PlayerListener.State.Preparing || state == PlayerListener.State.Prepared) {
                seekBar.setProgress(0);
                seekBar.awaitingPlay = true;

                timeText.setText(formatTime(0));
            } else if (state == PlayerListener.State.Playing) {
                seekBar.awaitingPlay = false;
                seekBar.setMax(player.getDuration());
            } else if (state == PlayerListener.State.Paused) {
                seekBar.setMax(player.getDuration());
                seekBar.awaitingPlay = true;
            } else if (state == PlayerListener.State.Complete) {
                seekBar.awaitingPlay = true;
                seekBar.setProgress(0);

                timeText.setText(formatTime(0));
            }
        }
    };

    /**
     * Added to and removed from the player's extras as this view's visibility changes. It carries
     * no data, and lookups match it by identity.
     */
    public PlaybackToken playbackToken = new PlaybackToken();

    public Callback eventListener = new Callback() {
        @Override
        public final void onEvent(Event3 event) {
            LoadingResult loadingResult;

            loadingResult = (LoadingResult) event;
        }
    };

    public MediaEventDispatcher.ProgressListener progressListener = new MediaEventDispatcher.ProgressListener() {
        @Override
        public final void onProgress(int current, int total) {
            // Ticks are ignored while the user drags the thumb, so the thumb and label are not
            // pulled away from the finger.
            if (!seekBar.tracking) {
                seekBar.setMax(total);
                seekBar.setProgress(current);

                timeText.setText(formatTime(current));
                seekBar.awaitingPlay = false;
            }
        }
    };

    public PoiPlayer.StartListener startListener = new PoiPlayer.StartListener() {
        @Override
        public void onStart() {
            if (seekBar == null) {
                return;
            }
            seekBar.setProgress(0);
            timeText.setText(formatTime(0));
            seekBar.awaitingPlay = true;
        }
    };

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.audio_player, this);

        // Edit-mode previews stop after inflation, so no view lookups and no shared-listener
        // registration happen there.
        if (isInEditMode()) {
            return;
        }

        seekBar = (AudioSeekBar) findViewById(R.id.audioSeekBar);
        timeText = (TextView) findViewById(R.id.time);

        AudioPlayer audioPlayer = AudioPlayer.instance;
        MediaPlayer mediaPlayer = audioPlayer.player;
        int position = 0;
        // Max is the media player's duration, or 0 when there is no player yet. Position is read
        // only when AudioPlayer is enabled; otherwise the bar starts at 0.
        seekBar.setMax(mediaPlayer != null ? mediaPlayer.getDuration() : 0);
        if (AudioPlayer.enabled) {
            MediaPlayer currentPlayer = audioPlayer.player;
            if (currentPlayer != null) {
                position = currentPlayer.getCurrentPosition();
            }
        }
        setProgress(position);

        RouteController.getInstance().addListener(LoadingResult.class, eventListener);

        MediaEventDispatcher dispatcher = MediaEventDispatcher.getInstance();
        MediaEventDispatcher.ProgressListener progressListener2 = progressListener;
        // The dispatcher's list is created here when absent, so the add never meets a null list.
        if (dispatcher.progressListeners == null) {
            dispatcher.progressListeners = new ArrayList<>();
        }
        dispatcher.progressListeners.add(progressListener2);

        PoiPlayer poiPlayer = PoiPlayer.instance;
        PoiPlayer.StartListener l = startListener;
        poiPlayer.getStartListeners().add(l);
    }

    public void setSongListView(ListView list) {

    }

    public void setListListener(OnClickListener listener) {
        throw null;
    }

    public final void unregisterListeners() {
        RouteController.getInstance().removeListener(LoadingResult.class, eventListener);

        MediaEventDispatcher dispatcher = MediaEventDispatcher.getInstance();
        MediaEventDispatcher.ProgressListener progressListener2 = progressListener;
        // Same lazy creation as in the constructor, so removal works even when nothing was ever
        // registered.
        if (dispatcher.progressListeners == null) {
            dispatcher.progressListeners = new ArrayList<>();
        }
        dispatcher.progressListeners.remove(progressListener2);

        PoiPlayer poiPlayer = PoiPlayer.instance;
        PoiPlayer.StartListener l = startListener;
        poiPlayer.getStartListeners().remove(l);
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        // The tts player is fetched on the first visibility change and kept for later calls.
        if (player == null) {
            player = app.tts.AudioPlayer.InstanceHolder.instance;
        }

        BasePlayer basePlayer = player;

        if (visibility == VISIBLE) {
            // Checked before adding, so repeated VISIBLE callbacks leave only one token in the
            // extras.
            if (!player.extras.contains(playbackToken)) {
                player.extras.add(playbackToken);
            }

            AudioSeekBar seekBar = this.seekBar;
            // Each time the view becomes visible a new handler replaces the bar's previous one.
            SeekPlayPauseHandler handler = new SeekPlayPauseHandler();
            seekBar.setOnPlayPauseListener(handler);
        } else {
            // INVISIBLE and GONE both take this branch, dropping the listener and the token where
            // present.
            PlayerListener listener = playerListener;

            ArrayList<PlayerListener> listeners = basePlayer.listeners;
            if (listeners != null && listeners.contains(listener)) {
                basePlayer.listeners.remove(listener);
            }

            ArrayList<Object> extras = player.extras;
            if (extras != null && extras.contains(playbackToken)) {
                player.extras.remove(playbackToken);
            }
        }

        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Formats milliseconds as minutes:seconds, with minutes taken modulo 60. For example,
     * 3,725,000 ms (62 min 5 s) shows as 02:05.
     */
    public final String formatTime(long time) {
        return String.format("%02d:%02d",
                             TimeUnit.MILLISECONDS.toMinutes(time) % TimeUnit.HOURS.toMinutes(1L),
                             TimeUnit.MILLISECONDS.toSeconds(time) % TimeUnit.MINUTES.toSeconds(1L));
    }

    public int getMax() {
        return seekBar.getMax();
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    /**
     * Updates bar and label together so both show the same position.
     */
    public void setProgress(int current) {
        seekBar.setProgress(current);
        timeText.setText(formatTime(current));
    }

    public int getTouchIndent() {
        return seekBar.getTouchIndent();
    }

    public final class SeekPlayPauseHandler
            implements AudioSeekBar.OnPlayPauseListener
    {
        @Override
        public final void onSeek(int progress) {
            AudioPlayer audioPlayer = AudioPlayer.instance;

            // When AudioPlayer is enabled, the new position is written while playback is paused,
            // and playback resumes only if it was running before. When it is disabled the seek is
            // dropped.
            if (AudioPlayer.enabled) {
                boolean isPlaying = audioPlayer.isPlaying();
                audioPlayer.pause();

                AudioPlayer.position = progress;

                if (isPlaying) {
                    audioPlayer.resume();
                }
            }
        }

        @Override
        public final void onPlay() {
            // Play and pause both send the same TextResult event through RouteController.
            RouteController.getInstance().dispatchEvent(new TextResult());
        }

        @Override
        public final void onPause() {
            RouteController.getInstance().dispatchEvent(new TextResult());
        }
    }
}
