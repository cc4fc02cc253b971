package com.cyrotia.audioguide.json;

import com.cyrotia.mtg.model.mobile.ILabelledImage;
import com.cyrotia.mtg.model.mobile.Poi;

import java.util.Map;

/**
 * A POI as stored in a content database, listable as a labelled image. imageNodeIds and
 * imageInterval drive the image slide show of the hotel's own POI (seconds between images).
 */
public class PoiDocWrapper extends Poi implements ILabelledImage {
    private transient String databaseName;
    private Map<String, String> imageNodeIds;
    private int imageInterval;
    private String img;

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public Map<String, String> getImageNodeIds() {
        return imageNodeIds;
    }

    public int getImageInterval() {
        return imageInterval;
    }

    @Override
    public String getName() {
        return getTitle();
    }

    @Override
    public void setName(String name) {
        setTitle(name);
    }

    /** The image set explicitly, else the first main photo. */
    @Override
    public String getImg() {
        if (img != null) {
            return img;
        }
        String[] main = getMainPhotos();
        return main != null && main.length > 0 ? "poi/1/" + getId() + "/" + main[0] : null;
    }

    @Override
    public void setImg(String img) {
        this.img = img;
    }
}
