package filter;

import java.util.List;

import app.poi.PoiItem;

/**
 * Receives the POIs left after the map filter ran, on the main thread, to show them on the map.
 */
public interface FilterResultReadyListener {
    void publishResultToMap(List<PoiItem> filterResults);
}
