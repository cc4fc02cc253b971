/*
 * Hosts the text-to-speech seek bar and links it to the shared PoiPlayer and PlaybackQueue
 * singletons. The constructor registers a start handler and a progress handler with them, and
 * unregisterListeners removes both; the owner has to call it, since the singletons otherwise keep
 * holding these handlers. Play, pause and seek come back from the seek bar through
 * PlayPauseHandler, attached whenever the view becomes visible.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.player.RouteController;
import app.tts.PlaybackQueue;
import app.tts.ProgressListener2;

import com.cyrotia.audioguide.london.R;

import events2.TextResult;

import java.util.ArrayList;

import player.PoiPlayer;

public class TTSPlayerView extends LinearLayout {

    public PlayPauseHandler seekBarListener = new PlayPauseHandler();
    public StartHandler startListener = new StartHandler();
    public ProgressHandler progressListener = new ProgressHandler();
    public PlaybackQueue ttsPlayer;
    public AudioSeekBar seekBar;

    public TTSPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tts_player, this);

        if (isInEditMode()) {
            return;
        }

        seekBar = (AudioSeekBar) findViewById(R.id.ttsSeekBar);
        ((ArrayList) PoiPlayer.instance.getStartListeners()).add(startListener);
        PlaybackQueue queue = PlaybackQueue.InstanceHolder.INSTANCE;
        // The contains check keeps this handler from being added twice to the shared list.
        if (!queue.listeners.contains(progressListener)) {
            queue.listeners.add(progressListener);
        }
    }

    public final void unregisterListeners() {
        ((ArrayList) PoiPlayer.instance.getStartListeners()).remove(startListener);
        PlaybackQueue queue = PlaybackQueue.InstanceHolder.INSTANCE;
        ArrayList<ProgressListener2> listeners = queue.listeners;
        if (listeners != null && listeners.contains(progressListener)) {
            queue.listeners.remove(progressListener);
        }
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        // ttsPlayer is bound only here, so onSeek relies on the view having changed visibility at
        // least once.
        if(ttsPlayer == null){
            ttsPlayer = PlaybackQueue.InstanceHolder.INSTANCE;
        }

        if(visibility == VISIBLE){
            seekBar.setOnPlayPauseListener(seekBarListener);
        }
        super.onVisibilityChanged(changedView, visibility);
    }


    private class PlayPauseHandler implements AudioSeekBar.OnPlayPauseListener {
        @Override
        public void onPlay() {
            // Play and pause both dispatch an identical new TextResult to RouteController; the
            // seek bar's state is not passed along.
            RouteController.getInstance().dispatchEvent(new TextResult());
        }

        @Override
        public void onPause() {
            RouteController.getInstance().dispatchEvent(new TextResult());
        }

        @Override
        public void onSeek(int newPos) {
            PlaybackQueue player = ttsPlayer;
            // Example: 20 sentences at 50 percent gives 20*50/100-1 = 9; with 7 sentences at 10
            // percent, 70/100 is 0, so -1 is clamped to 0.
            player.flushSpeech();
            // newPos is a percentage of the queue length
            player.index = Math.max(player.sentences.size() * newPos / 100 - 1, 0);
            player.playNext();
        }
    }

    private class StartHandler implements PoiPlayer.StartListener {
        @Override
        public void onStart() {
            if (seekBar != null) {
                seekBar.setProgress(0);
                // Integer division happens first: a max of 1000 gives 10*3 = 30, while any max
                // below 100 gives 0.
                seekBar.setSecondaryProgress(seekBar.getMax()/100 * 3);
            }
        }
    }

    private class ProgressHandler implements ProgressListener2 {
        @Override
        public void onProgress(int position) {
            // Queue progress is dropped while seekBar.tracking is true, and the skipped positions
            // are not replayed afterwards.
            if (!seekBar.tracking) {
                seekBar.setProgress(position);
            }
        }
    }
}
