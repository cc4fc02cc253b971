package com.cyrotia.audioguide.json;

import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.json.NodeDoc;
import com.cyrotia.mtg.model.mobile.ILabelledImage;

import java.util.ArrayList;
import java.util.List;

/**
 * A node built from a node document (a search hit of a content database, or a notification
 * shown as a node). Name, description and photos come from the document.
 */
public class NodeDocWrapper extends Node implements ILabelledImage {
    private final transient NodeDoc doc;
    private transient String databaseName;
    private boolean mapClustering;
    private List<String[]> snapshots;
    private String img;

    public NodeDocWrapper(NodeDoc doc) {
        this.doc = doc;
    }

    public NodeDoc getDoc() {
        return doc;
    }

    @Override
    public String getName() {
        return doc.name;
    }

    @Override
    public String getDescription() {
        return doc.description;
    }

    /** Each photo of the document as a one-name image set. */
    public List<String[]> getImages() {
        List<String[]> images = new ArrayList<>();
        if (doc.photos != null) {
            for (Object photo : doc.photos) {
                if (photo != null) {
                    images.add(new String[]{photo.toString()});
                }
            }
        }
        return images;
    }

    /** The first photo of the document, or null. */
    public String[] getMainImages() {
        List<String[]> images = getImages();
        return images.isEmpty() ? null : images.get(0);
    }

    /** The image set explicitly, else the document's first photo. */
    @Override
    public String getImg() {
        if (img != null) {
            return img;
        }
        String[] main = getMainImages();
        return main != null ? main[0] : null;
    }

    @Override
    public void setImg(String img) {
        this.img = img;
    }

    public List<String[]> getSnapshots() {
        return snapshots;
    }

    public boolean getMapClustering() {
        return mapClustering;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }
}
