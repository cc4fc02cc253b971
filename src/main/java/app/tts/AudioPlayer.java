/*
 * Wraps a single MediaPlayer behind the Player interface and keeps its playback state in
 * BasePlayer.state, where each change is posted to the listeners. Requests that arrive while the
 * player is preparing or complete are stored in pendingState and applied by onPrepared. While
 * playing, progressTicker reports the position to the progress listeners every 100 ms. resume
 * sends a CountFlagResult event with the current position through RouteController.
 */
package app.tts;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import app.events.ImageClickListener;
import app.player.RouteController;
import app.tts.PlayerListener.State;
import events2.CountFlagResult;
import logging.Logger2;

public final class AudioPlayer extends BasePlayer implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {
    public static final class InstanceHolder {
        /**
         * Created when InstanceHolder is loaded. INSTANCE copies that reference once, so later
         * assignments to instance do not change INSTANCE.
         */
        public static volatile AudioPlayer instance = new AudioPlayer();
        public static final AudioPlayer INSTANCE = instance;
    }

    public Handler handler = new Handler();
    public Runnable stopRunnable;
    /**
     * Reschedules itself only while the MediaPlayer reports playing, so it ends on its own after a
     * pause or completion; startPlayback is what starts it. An IllegalStateException from the
     * MediaPlayer is logged instead of escaping the handler.
     */
    public Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    if (progressListeners != null) {
                        for (ProgressListener2 listener : progressListeners) {
                            listener.onProgress(getPosition());
                        }
                    }
                    handler.postDelayed(progressTicker, 100);
                }
            } catch (IllegalStateException e) {
                Logger2.error("AudioPlayerConsumer", "EXCEPTION THAT SHOULDN'T BE! DEVELOPERS, " +
                        "PLEASE FIX THE CODE!!! (look at shutdown() method's code, please.)", e);
            }
        }
    };

    public MediaPlayer mediaPlayer;
    public ArrayList<ProgressListener2> progressListeners;
    public ArrayList<Object> extras;
    /**
     * Action to apply once preparation finishes: Playing, Paused or Seeking.
     */
    public State pendingState;
    public int seekPosition;

    @SuppressLint("HandlerLeak")
    public AudioPlayer() {
        super();

        new Handler();
        stopRunnable = new Runnable() {
            @Override
            public void run() {
                pausePlayback();
                RouteController.getInstance().dispatchEvent(new CountFlagResult(mediaPlayer.getCurrentPosition(), isPlaying()));
            }
        };

        progressListeners = new ArrayList<>();
        extras = new ArrayList<>();
    }

    public boolean hasPlayer() {
        return mediaPlayer != null;
    }

    /**
     * Both getters report 0 while preparing or when there is no MediaPlayer, because then the
     * player has no duration or position to give.
     */
    public int getDuration() {
        return state != State.Preparing && hasPlayer() ? mediaPlayer.getDuration() : 0;
    }

    public int getPosition() {
        return state != State.Preparing && hasPlayer() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void setVolumeFromLevel(int audioVolume) {
        // Maps a level from 0 to 100 onto a logarithmic curve, 1 - ln(100 - level) / ln(100).
        // Level 0 gives 0, 90 gives 1 - ln 10 / ln 100 = 0.5, and 99 gives 1. At 100 the logarithm
        // is of 0 and the result is infinite, which the cap on the next line turns into 1.0.
        double linearVolume = 1 - (Math.log(100 - audioVolume) / Math.log(100));
        float finalVolume = linearVolume > 1.0 ? 1.0f : (float) linearVolume;
        mediaPlayer.setVolume(finalVolume, finalVolume);
    }

    @Override
    public void play() {
        startPlayback();
    }

    @Override
    public void pause() {
        pausePlayback();
    }

    @Override
    public void stop() {
        // Only marks the state Complete and notifies listeners; the MediaPlayer itself is left as
        // it is, and a later startPlayback is deferred to pendingState.
        setState(State.Complete);
    }

    @Override
    public void resume() {
        if (!isPaused()) {
            // Only a paused player can be resumed; otherwise this fails with a NullPointerException.
            getPosition();
            throw new NullPointerException();
        }
        RouteController.getInstance().dispatchEvent(
                new CountFlagResult(mediaPlayer.getCurrentPosition(), false)
        );
    }

    public void startPlayback() {
        if (mediaPlayer.isPlaying()) {
            return;
        }

        // Starting is deferred while preparing or complete; onPrepared picks up the pending
        // Playing.
        if (state == State.Preparing || state == State.Complete) {
            pendingState = State.Playing;
        } else {
            mediaPlayer.start();
            setState(State.Playing);
            // The first progress tick comes 100 ms after the start.
            handler.postDelayed(progressTicker, 100);
        }
    }

    public void pausePlayback() {
        if (!isPlaying()) {
            return;
        }

        if (state != State.Preparing) {
            mediaPlayer.pause();
            setState(State.Paused);
        }
        // Recorded even after an immediate pause, so a later onPrepared keeps the player paused.
        pendingState = State.Paused;
    }

    @Override
    public boolean isPlaying() {
        // Both the recorded state and the MediaPlayer must agree; the MediaPlayer alone could
        // still report playing while the state says preparing.
        return hasPlayer() &&
                state != State.Preparing &&
                mediaPlayer.isPlaying();
    }

    public void setState(State state) {
        // Repeating the current state sends nothing, so listeners hear each change once. The
        // message carries no event object, and the dispatcher reads the state field when it
        // handles the message, so two quick changes can both be reported as the later state.
        if (state == this.state) {
            return;
        }

        this.state = state;
        Message msg = new Message();
        msg.obj = null;
        dispatcher.sendMessage(msg);
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only a completion during playback counts: it marks Complete and dispatches an
        // ImageClickListener event carrying this player.
        if (state == State.Playing) {
            setState(State.Complete);
            RouteController.getInstance().dispatchEvent(new ImageClickListener(this));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The MediaPlayer is reset to its idle state. Returning false makes MediaPlayer also call
        // onCompletion, which does nothing here because the state is already Error.
        mp.reset();
        setState(State.Error);
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Marks Prepared first, so that startPlayback no longer defers, then carries out whatever
        // was requested during preparation.
        setState(State.Prepared);
        switch (pendingState) {
            case Playing:
                startPlayback();
                break;
            case Paused:
                pausePlayback();
                break;
            case Seeking:
                if (state != State.Preparing) {
                    mediaPlayer.seekTo(seekPosition);
                    setState(mediaPlayer.isPlaying() ? State.Playing : State.Paused);
                } else {
                    seekPosition = seekPosition;
                    pendingState = State.Seeking;
                }
                seekPosition = 0;
                break;
            case Complete:
            case Error:
            case Preparing:
            case Prepared:
            default:
                break;
        }
    }
}
