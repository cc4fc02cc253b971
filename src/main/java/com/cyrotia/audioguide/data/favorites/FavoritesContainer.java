/*
 * Plain holder for one destination's favorites, as written to and read from its JSON file by
 * FavoritesHelper. It holds user-created POIs, ids of favorite catalog POIs, favorite routes, the
 * id of the POI used for distance calculation, and a flag for whether distances start from that
 * POI. Getters return the live lists, and setters store the given list reference without copying.
 */
package com.cyrotia.audioguide.data.favorites;

import app.poi.PoiItem;

import com.cyrotia.mtg.model.mobile.favorites.UserRoute;

import java.util.ArrayList;

public class FavoritesContainer {
    private ArrayList<PoiItem> userFavoritePois = new ArrayList();
    private ArrayList<String> favoritePoiIds = new ArrayList();
    private ArrayList<UserRoute> favoriteRoutes = new ArrayList();
    /**
     * Null means no distance POI is chosen; the true default matches the reset in
     * FavoritesHelper.loadFavoritesContainer when no file exists.
     */
    private String distancePoiId = null;
    private boolean calcFromDistancePoi = true;

    public String getDistancePoiId() {
        return this.distancePoiId;
    }

    public ArrayList<String> getFavoritePoiIds() {
        return this.favoritePoiIds;
    }

    public ArrayList<UserRoute> getFavoriteRoutes() {
        return this.favoriteRoutes;
    }

    public ArrayList<PoiItem> getUserFavoritePois() {
        return this.userFavoritePois;
    }

    public boolean isCalcFromDistancePoi() {
        return this.calcFromDistancePoi;
    }

    public void setCalcFromDistancePoi(boolean calcFromDistancePoi) {
        this.calcFromDistancePoi = calcFromDistancePoi;
    }

    public void setDistancePoiId(String distancePoiId) {
        this.distancePoiId = distancePoiId;
    }

    public void setFavoritePoiIds(ArrayList<String> favoritePoiIds) {
        this.favoritePoiIds = favoritePoiIds;
    }

    public void setFavoriteRoutes(ArrayList<UserRoute> favoriteRoutes) {
        this.favoriteRoutes = favoriteRoutes;
    }

    public void setUserFavoritePois(ArrayList<PoiItem> userFavoritePois) {
        this.userFavoritePois = userFavoritePois;
    }
}
