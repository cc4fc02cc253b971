package app.ui.support;

/**
 * Told when the distance to the nearby POI shown in a notification view has changed.
 */
public interface DistanceChangeListener {
    void onDistancePoiChanged();
}
