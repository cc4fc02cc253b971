package speech;

import android.speech.tts.UtteranceProgressListener;

/**
 * Utterance listener that only reacts to an utterance being over.
 */
public abstract class UtteranceDoneListener extends UtteranceProgressListener {

    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public abstract void onDone(String utteranceId);

    /**
     * An utterance that fails is over as well.
     */
    @Override
    public void onError(String utteranceId) {
        onDone(utteranceId);
    }
}
