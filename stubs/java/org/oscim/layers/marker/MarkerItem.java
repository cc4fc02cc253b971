/*
 * Stand-in for VTM's org.oscim.layers.marker.MarkerItem: the same class as in VTM 0.21.0, plus the
 * nested NonClusterable kind that older VTM versions had and this project uses (VTM 0.21.0 dropped
 * marker clustering). Kept in step with ClusterMarkerRenderer, which never clusters such items.
 */
package org.oscim.layers.marker;

import org.oscim.core.GeoPoint;

public class MarkerItem implements MarkerInterface {
    public final Object uid;
    public String title;
    public String description;
    public GeoPoint geoPoint;
    protected MarkerSymbol mMarker;

    public MarkerItem(String title, String description, GeoPoint geoPoint) {
        this(null, title, description, geoPoint);
    }

    public MarkerItem(Object uid, String title, String description, GeoPoint geoPoint) {
        this.title = title;
        this.description = description;
        this.geoPoint = geoPoint;
        this.uid = uid;
    }

    public Object getUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return description;
    }

    @Override
    public GeoPoint getPoint() {
        return geoPoint;
    }

    @Override
    public MarkerSymbol getMarker() {
        return mMarker;
    }

    public void setMarker(MarkerSymbol marker) {
        mMarker = marker;
    }

    public void setRotation(float rotation) {
        if (mMarker != null) {
            mMarker.setRotation(rotation);
        }
    }

    /** A marker that always stands on its own, never merged into a cluster. */
    public static class NonClusterable extends MarkerItem {
        public NonClusterable(String title, String description, GeoPoint geoPoint) {
            super(title, description, geoPoint);
        }

        public NonClusterable(Object uid, String title, String description, GeoPoint geoPoint) {
            super(uid, title, description, geoPoint);
        }
    }
}
