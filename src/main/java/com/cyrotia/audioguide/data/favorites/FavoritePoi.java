/*
 * A user-placed map point with coordinates, a name and an empty description, given a random id
 * with the "fav_" prefix when it is created.
 */
package com.cyrotia.audioguide.data.favorites;

import java.util.UUID;

/**
 * A point the user marked on the map.
 */
public class FavoritePoi {
    public String id;
    public double lat;
    public double lng;
    public String name;
    public String description;

    public FavoritePoi(double lat, double lng, String name) {
        this.id = "fav_" + UUID.randomUUID().toString();
        this.lat = lat;
        this.lng = lng;
        this.name = name;
        this.description = "";
    }
}
