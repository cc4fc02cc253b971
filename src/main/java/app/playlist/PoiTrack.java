package app.playlist;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.poi.PoiItem;

/**
 * The audio files of one POI, played from a start index. queue holds the files still to play.
 */
public final class PoiTrack implements Track {
    public final PoiItem poi;
    public final LinkedList<Object> queue = new LinkedList<>();

    public PoiTrack(PoiItem poi, int startIndex) {
        this.poi = poi;
        if (poi != null) {
            List<?> files = poi.getAudioFiles();
            for (int i = Math.max(startIndex, 0); files != null && i < files.size(); i++) {
                queue.add(files.get(i));
            }
        }
    }

    /**
     * The POIs this track plays: its POI, or none.
     */
    public List<PoiItem> getPois() {
        List<PoiItem> pois = new ArrayList<>();
        if (poi != null) {
            pois.add(poi);
        }
        return pois;
    }
}
