/*
 * Plays a list of sentences one after another through the TTS helper and reports percentage
 * progress. playNext speaks the sentence at index with the queue's listener; each finished chunk's
 * onSpeak posts a QueueRunnable to the handler, which advances index and then speaks a pending
 * instruction or calls playNext again. Once index passes the end, the finish listeners are
 * notified.
 */
package app.tts;

import android.os.Handler;

import listeners.ImageClickListener;

import player.PoiPlayer;

import java.util.ArrayList;
import java.util.Iterator;

public final class PlaybackQueue {

    /**
     * Created with the constructing thread's looper, so queue advancement runs there rather than
     * on the engine's callback thread.
     */
    public Handler handler = new Handler();
    /** external listeners -> will be notified about the playback progress */
    public ArrayList<ProgressListener2> listeners = new ArrayList<>();
    public ArrayList sentences = new ArrayList<>();
    public int index;
    public ArrayList finishListeners;

    public static final class Holder {
        public static volatile PlaybackQueue INSTANCE = new PlaybackQueue();
    }

    /**
     * Copies Holder's instance when this class initialises, so later reassignments of
     * Holder.INSTANCE are not seen through this holder.
     */
    public static final class InstanceHolder {
        public static final PlaybackQueue INSTANCE = Holder.INSTANCE;
    }

    public QueueListener playbackListener = new QueueListener();

    /** reacts to the utterances of the queued sentences */
    public final class QueueListener extends ImageClickListener {
        final PlaybackQueue owner = PlaybackQueue.this;

        @Override
        public final void onSpeak(String utterance) {
            handler.post(new QueueRunnable(this, utterance));
        }

        @Override
        public final void onSpeakQueued(final String utterance) {
            // Instruction utterances never report progress here; only the start of the first
            // sentence reports 0.
            if (utterance.equals("#instruction")) return;
            if (index == 0) {
                notifyProgress(0);
            }
        }
    }

    public final void flushSpeech() {
        SpeechSynthesizer.Holder.INSTANCE.speakFlush(" ", null, null);
    }

    public final void playNext() {
        // While the player is paused nothing is spoken, so the callback chain stops until playNext
        // is called again.
        if (PoiPlayer.instance.isPaused()) return;
        if (!sentences.isEmpty() && index < sentences.size()) {
            String sentence = (String) sentences.get(index);
            TtsHelper.getInstance().speak(sentence, index, playbackListener, sentence);
        } else {
            /**
             * notifies listeners that playing has ended
             */
            if (finishListeners == null) finishListeners = new ArrayList();
            for (Iterator<OnCompleteListener2> it = finishListeners.iterator(); it.hasNext();)
                it.next().onComplete();
        }
    }

    public final void notifyProgress(int progress) {
        /**
         * notifies listeners that some progress happened
         */
        if (this.listeners != null) {
            for (Iterator<ProgressListener2> it = this.listeners.iterator(); it.hasNext();) {
                it.next().onProgress(progress);
            }
        }
    }

    public interface OnCompleteListener2 {
        void onComplete();
    }
}
