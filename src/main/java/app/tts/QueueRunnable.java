/*
 * Runs on the queue's handler after a chunk finishes: it advances the sentence index unless the
 * utterance was an instruction, then speaks the next pending instruction or resumes the sentence
 * queue.
 */
package app.tts;

import player.PlayerQueue;

public final class QueueRunnable implements Runnable {
    public final String utterance;
    public final PlaybackQueue.QueueListener outer;

    public QueueRunnable(PlaybackQueue.QueueListener outer, String utterance) {
        this.outer = outer;
        this.utterance = utterance;
    }

    @Override
    public final void run() {
        /** prevent progress increment if speaker interjected by an instruction */
        if (!this.utterance.equals("#instruction")) {
            PlaybackQueue queue = this.outer.owner;
            queue.index++;
            if (this.outer.owner.sentences.size() > 0) {
                // Integer division happens before widening, e.g. index 3 of 8 sentences gives 300
                // / 8 = 37.
                double progress = this.outer.owner.index * 100 / this.outer.owner.sentences.size();
                this.outer.owner.notifyProgress((int) progress);
            }
        }
        if (PlayerQueue.getInstance().pending.isEmpty()) {
            this.outer.owner.playNext();
        } else {
            PlaybackQueue queue = this.outer.owner;
            String sentence = PlayerQueue.getInstance().pending.poll().text;
            // Tagged "#instruction" so that its completion neither advances the index nor reports
            // progress.
            TtsHelper.getInstance().speak(sentence, 0, queue.playbackListener, "#instruction");
        }
    }
}
