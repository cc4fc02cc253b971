/*
 * Models one destination: its id, name, country, union, logo, location, radius in kilometres and
 * media size. Two extra fields hold list state only. Some fields have getters only, while id,
 * unionId and the list state can be changed through setters.
 */
package com.cyrotia.audioguide.data.places;

import com.cyrotia.mtg.model.mobile.LatLng;

/**
 * One destination (city) of the destinations list the backend serves, as Gson reads it.
 * guiViewType and expanded are list state only.
 */
public class City {
    private String id;
    private String name;
    private String countryId;
    private String countryName;
    private String unionId;
    private String logo;
    private LatLng location;
    /**
     * Reads 0.0 for any city where it was never set.
     */
    private double radiusKm;
    /**
     * Boxed, so an absent size stays null here; getMediaSize turns null into 0, so callers always
     * get a number.
     */
    private Long mediaSize;
    /**
     * transient, so Gson neither reads nor writes these two; each parsed city starts with 0 and
     * false.
     */
    private transient int guiViewType;
    private transient boolean expanded;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getLogo() {
        return logo;
    }

    public LatLng getLocation() {
        return location;
    }

    public double getRadiusKm() {
        return radiusKm;
    }

    public Long getMediaSize() {
        return mediaSize != null ? mediaSize : Long.valueOf(0);
    }

    public int getGuiViewType() {
        return guiViewType;
    }

    public void setGuiViewType(int guiViewType) {
        this.guiViewType = guiViewType;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
