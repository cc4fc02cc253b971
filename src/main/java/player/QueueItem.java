/*
 * Holds one text instruction waiting in PlayerQueue.pending for speech.
 */
package player;

public final class QueueItem {
    public String text;

    public QueueItem(String text) {
        this.text = text;
    }
}
