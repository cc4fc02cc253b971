package app.tts;

/**
 * Receives playback progress: a position in ms for the audio player, a percentage for the speech
 * queue.
 */
public interface ProgressListener2 {
    void onProgress(int progress);
}
