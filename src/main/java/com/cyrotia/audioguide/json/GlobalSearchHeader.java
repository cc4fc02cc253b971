/*
 * Holds one collapsible group of search results: a label, the kind of hits and the database they
 * came from. It also holds a mutable list of child items, which callers fill and show when the
 * group is expanded.
 */
package com.cyrotia.audioguide.json;

import com.cyrotia.mtg.model.mobile.ILabelledImage;

import java.util.ArrayList;
import java.util.List;

/**
 * A group header of the global search results: the hits of one kind (headerType 0 = hotel,
 * 1 = city, 2 = POIs, 3 = beacon items) of one database, shown when expanded.
 */
public class GlobalSearchHeader implements ILabelledImage {
    private String id;
    private String name;
    private String img;
    private final int headerType;
    private final String databaseName;
    private final List<ILabelledImage> childItems = new ArrayList<>();
    /**
     * Starts false, so a new header is collapsed.
     */
    private boolean expanded;

    public GlobalSearchHeader(String name, int headerType, String databaseName) {
        // The id is built from type and database, e.g. type 2 in database city_x gives
        // header_2_city_x. Headers of the same kind from different databases therefore get
        // different ids.
        this.id = "header_" + headerType + "_" + databaseName;
        this.name = name;
        this.headerType = headerType;
        this.databaseName = databaseName;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getImg() {
        return img;
    }

    @Override
    public void setImg(String img) {
        this.img = img;
    }

    public int getHeaderType() {
        return headerType;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Returns the live list, not a copy, so callers add results to the header directly.
     */
    public List<ILabelledImage> getChildItems() {
        return childItems;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
