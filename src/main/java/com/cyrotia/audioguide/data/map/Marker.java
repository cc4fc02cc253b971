package com.cyrotia.audioguide.data.map;

import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.cyrotia.mtg.model.mobile.LatLng;

/**
 * A map marker independent of the map library: position, icon, the icon's hotspot and the object
 * it stands for. MapControl turns it into the library's own marker item.
 */
public class Marker {
    /**
     * Point of the icon placed on the position; the names match the map library's hotspot names.
     */
    public enum HotspotPlace {
        CENTER,
        BOTTOM_CENTER,
        LOWER_LEFT_CORNER
    }

    public LatLng point;
    public Drawable drawable;
    public PointF anchor;
    public HotspotPlace hotspot = HotspotPlace.BOTTOM_CENTER;
    public Object relatedObject;
    public boolean clusterable = true;

    public Marker(LatLng point) {
        this.point = point;
    }

    public LatLng getPoint() {
        return point;
    }

    public void setPoint(LatLng point) {
        this.point = point;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setMarker(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setAnchor(PointF anchor) {
        this.anchor = anchor;
    }

    public HotspotPlace getHotspot() {
        return hotspot;
    }

    public void setHotspot(HotspotPlace hotspot) {
        this.hotspot = hotspot;
    }

    public Object getRelatedObject() {
        return relatedObject;
    }

    public void setRelatedObject(Object relatedObject) {
        this.relatedObject = relatedObject;
    }

    public boolean isClusterable() {
        return clusterable;
    }

    public void setClusterable(boolean clusterable) {
        this.clusterable = clusterable;
    }
}
