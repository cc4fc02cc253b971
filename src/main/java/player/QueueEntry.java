/*
 * One item in PlayerQueue.entries, either a POI to play or a text to speak, with a priority. FORCE
 * lets PlaybackController start the entry even when autoplay is off.
 */
package player;

import app.poi.PoiItem;

public final class QueueEntry {
    public EntryType type;
    public Priority priority;
    public String text;
    public PoiItem poi;

    public QueueEntry(PoiItem poi) {
        this.type = EntryType.POI;
        this.poi = poi;
        this.priority = Priority.NORMAL;
    }

    public QueueEntry(PoiItem poi, Priority priority) {
        this.type = EntryType.POI;
        this.poi = poi;
        this.priority = priority;
    }

    public QueueEntry(String text) {
        this.type = EntryType.TTS;
        this.text = text;
        this.priority = Priority.NORMAL;
    }

    public boolean isPoi() {
        return this.type == EntryType.POI;
    }

    public enum EntryType {
        POI, TTS
    }

    public enum Priority {
        NORMAL, FORCE
    }
}
