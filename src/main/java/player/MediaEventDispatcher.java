/*
 * Singleton that AudioPlayer registers as the prepared and completion listener of each new
 * MediaPlayer. It forwards those events to its listener lists, which PoiPlayer joins in its
 * constructor. It also owns the ProgressTicker and the progress listener list that the ticker
 * reads.
 */
package player;

import android.media.MediaPlayer;

import java.util.ArrayList;

public final class MediaEventDispatcher implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public static MediaEventDispatcher instance;

    public ArrayList<PreparedListener> preparedListeners;
    public ArrayList<CompletionListener> completionListeners;
    public ArrayList<ProgressListener> progressListeners;
    public ProgressTicker progressTicker = new ProgressTicker();

    public static synchronized MediaEventDispatcher getInstance() {
        if (instance == null) {
            instance = new MediaEventDispatcher();
        }
        return instance;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The lists are created lazily, so an event with no registered listeners does nothing.
        if (preparedListeners == null) {
            preparedListeners = new ArrayList<>();
        }
        for (PreparedListener listener : preparedListeners) {
            listener.onReady();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (completionListeners == null) {
            completionListeners = new ArrayList<>();
        }
        for (CompletionListener listener : completionListeners) {
            // One track has completed; PoiPlayer answers this by preparing the next track.
            listener.onComplete2();
        }
    }

    public interface ProgressListener {
        void onProgress(int currentPosition, int duration);
    }

    public interface CompletionListener {
        void onComplete2();
    }

    public interface PreparedListener {
        void onReady();
    }
}
