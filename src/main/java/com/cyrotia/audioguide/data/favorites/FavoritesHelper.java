/*
 * Keeps the favorites of the current destination in static in-memory caches and mirrors them to a
 * JSON file named after the destination id. Most getters call loadFavoritesContainer when their
 * cache is empty; that call replaces every cache from the file, or resets all of them to defaults
 * when the file is absent. Each mutator changes a cache and then calls saveFavoritesContainer,
 * which rewrites the whole file from all caches at once. User POIs and routes are keyed by their
 * id, while favorite catalog POIs are stored only as ids and resolved through AppData when
 * requested.
 */
package com.cyrotia.audioguide.data.favorites;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import app.imageloader.BitmapDecoder;
import app.poi.PoiItem;
import app.settings.AppPreferences;
import app.state.AppState;

import com.google.gson.Gson;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.mtg.model.mobile.favorites.Point;
import com.cyrotia.mtg.model.mobile.favorites.UserRoute;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FavoritesHelper {
    private static boolean calcFromDistancePoi = false;
    private static ArrayList<String> favoritePoiIds = new ArrayList<>();
    private static final HashMap<String, UserRoute> favoriteRoutes = new HashMap<>();
    private static String distancePoiId = null;
    private static final HashMap<String, PoiItem> userFavoritePois = new HashMap<>();
    private static final String TAG = FavoritesHelper.class.getSimpleName();

    public FavoritesHelper() {
    }

    /**
     * Builds a user POI at the given coordinates, labelled with the default user-POI string from
     * resources; the overload below takes an explicit name.
     */
    public static PoiItem createAGPoi(double lat, double lng) {
       return new PoiItem(new FavoritePoi(lat, lng, AGApplication.instance.getResources().getString(R.string.user_poi_default_label)));
    }

    public static void loadFavoritesContainer() {

        // The destination id and "favorites.json" are joined with no separator, so destination
        // "abc" gives ".../abcfavorites.json"; the path must match the one built in
        // saveFavoritesContainer.
        File file = new File(AppState.getStoragePath() + File.separator +
                AppPreferences.instance.getDestinationId() + "favorites.json");
        if(file.exists()) {
            try {
                FileInputStream stream = new FileInputStream(file);
                // If opening or parsing throws, nothing has been cleared yet, so the earlier
                // caches stay as they were.
                FavoritesContainer container = ResourceProvider.getInstance().parseJson(stream, FavoritesContainer.class);
                // When two stored POIs share an id, the later one overwrites the earlier one in
                // the map.
                userFavoritePois.clear();
                for (PoiItem poi : container.getUserFavoritePois()) {
                    userFavoritePois.put(poi.getId(), poi);
                }
                favoriteRoutes.clear();
                for (UserRoute route : container.getFavoriteRoutes()) {
                    favoriteRoutes.put(route.getId(), route);
                }
                // The container's own list becomes the cache, so later adds and removes change
                // that list object.
                favoritePoiIds = container.getFavoritePoiIds();
                distancePoiId = container.getDistancePoiId();
                calcFromDistancePoi = container.isCalcFromDistancePoi();
            } catch (Exception e) {
                Log.e(TAG, "loadFavoritesContainer: could not read from file", e);
            }
        } else {
            userFavoritePois.clear();
            favoritePoiIds.clear();
            favoriteRoutes.clear();
            distancePoiId = null;
            calcFromDistancePoi = true;
        }
    }
    private static void saveFavoritesContainer() {
        FavoritesContainer container = new FavoritesContainer();
        // The maps are flattened into lists, so their order in the file follows HashMap iteration,
        // not insertion.
        container.setUserFavoritePois(new ArrayList(userFavoritePois.values()));
        container.setFavoriteRoutes(new ArrayList(favoriteRoutes.values()));
        container.setFavoritePoiIds(favoritePoiIds);
        container.setDistancePoiId(distancePoiId);
        container.setCalcFromDistancePoi(calcFromDistancePoi);

        Gson gson = new Gson();
        String jsonString = gson.toJson(container, FavoritesContainer.class);
        Log.d(TAG, "saveFavoritesContainer: json=" + jsonString);
        String path = AppState.getStoragePath() + File.separator + AppPreferences.instance.getDestinationId() + "favorites.json";
        File file = new File(path);

        try {
            // FileWriter truncates the file, so each save replaces every favorite for this
            // destination.
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(jsonString);
            bufferedWriter.close();
        } catch (IOException e) {

        }
    }

    /**
     * Opens a share chooser with a link holding the destination id, the URL-safe Base64 title,
     * then longitude and latitude, all joined by underscores. Underscores inside the Base64 text
     * become "underscore" so the fields split cleanly, and every dash in the link becomes "dash",
     * including the sign of a negative coordinate: longitude -0.12 appears as "dash0.12".
     */
    public static void shareFavoritePoi(PoiItem poi, Activity activity) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.share_point));
        String destId = AppPreferences.instance.getDestinationId();
        String name = poi.getTitle();
        int resValue = BitmapDecoder.value;
        String encodedPoi = "https://tours.example/mobileapp?point_"
                + destId + "_" + Base64.encodeToString(
                name.getBytes(Charset.forName("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP).replace("_", "underscore")
                + "_" + poi.latLng.getLng()
                + "_" + poi.latLng.getLat();
        encodedPoi = encodedPoi.replace("-", "dash");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(R.string.user_shared_point) + "\n\n" + encodedPoi);
        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share_point)));
    }

    /**
     * getFavoritePoiIds may load from file first, so an id already saved is not added twice, and
     * the file is written only when the list changes.
     */
    public static void addFavorite(final String id) {
        if(!getFavoritePoiIds().contains(id)) {
            favoritePoiIds.add(id);
            saveFavoritesContainer();
        }
    }

    public static void addFavoriteRoute(final UserRoute route) {
        // Routes whose id contains "plusRoute" are never cached or saved.
        if (!route.getId().contains("plusRoute")) {
            favoriteRoutes.put(route.getId(), route);
            saveFavoritesContainer();
        }
    }

    public static PoiItem createAGPoi(double lat, double lng, String name) {
        return new PoiItem(new FavoritePoi(lat, lng, name));
    }

    /**
     * Returns null when no distance POI is set or when its id is found in neither user POIs nor
     * favorite catalog POIs.
     */
    public static PoiItem getDistancePoi() {
        if(distancePoiId == null) {
            loadFavoritesContainer();
        }
        Map<String, PoiItem> map = getFavoritePois();
        return map.get(distancePoiId);
    }

    public static List<String> getFavoritePoiIds() {
        // An empty list counts as not loaded, so with no favorites every call reads the file
        // again.
        if(favoritePoiIds.isEmpty()) {
            loadFavoritesContainer();
        }
        return favoritePoiIds;
    }
    /**
     * Builds a fresh map, so callers can change it without touching the caches; a catalog POI from
     * AppData replaces a user POI with the same id because it is put last.
     */
    public static Map<String, PoiItem> getFavoritePois() {
        HashMap result = new HashMap(getUserFavoritePois());
        List ids = getFavoritePoiIds();
        Iterator iterator = ids.iterator();

        while(iterator.hasNext()) {
            String id = (String)iterator.next();
            result.put(id, AppData.getInstance().getPoiById(id));
        }


        return result;
    }

    /**
     * Reads the route cache without loading it, so this returns null until some other call has
     * filled the cache.
     */
    public static UserRoute getFavoriteRoute(String id) {
        return (UserRoute)favoriteRoutes.get(id);
    }

    public static ArrayList<UserRoute> getFavoriteRoutes() {
        if(favoriteRoutes.isEmpty()) {
            loadFavoritesContainer();
        }
        // Returns a copy of the cached routes, so adding to it does not store a route.
        return new ArrayList<>(favoriteRoutes.values());
    }

    /**
     * Linear search over the route's points by id; a null route or an id with no match gives null.
     */
    public static Point getPointById(String id, UserRoute route) {
        if (route == null) {
            return null;
        }
        for (Point point : route.getPoints()) {
            if (point.getId().equals(id)) {
                return point;
            }
        }
        return null;
    }

    /**
     * Unlike isUserFavorite, this does not trigger a load when the cache is empty.
     */
    public static PoiItem getUserFavorite(String id) {
        return (PoiItem) userFavoritePois.get(id);
    }

    public static Map<String, PoiItem> getUserFavoritePois() {
        if(userFavoritePois.isEmpty()) {
            loadFavoritesContainer();
        }
        return userFavoritePois;
    }

    /**
     * Reloads from file on every call, so the value reflects what was last saved.
     */
    public static boolean isCalcFromDistancePoi() {
        loadFavoritesContainer();
        return calcFromDistancePoi;
    }

    /**
     * True when the id is either a user-created POI or a favorite catalog POI id.
     */
    public static boolean isFavorite(final String id) {
        if(getUserFavoritePois().containsKey(id)) {
            return true;
        }
        return getFavoritePoiIds().contains(id);
    }


    public static boolean isUserFavorite(String id) {
        return getUserFavoritePois().containsKey(id);
    }


    public static boolean isUserRoute(String routeId) {
        return getFavoriteRoute(routeId) != null;
    }

    public static void removeFavorite(String id) {
        if(getFavoritePoiIds().contains(id)) {
            favoritePoiIds.remove(id);
            saveFavoritesContainer();
        }
    }

    /**
     * The file is rewritten even when no POI had that id.
     */
    public static void removeFavoritePoi(PoiItem poi) {
        userFavoritePois.remove(poi.getId());
        saveFavoritesContainer();
    }

    public static void removeFavoriteRoute(UserRoute route) {
        if (favoriteRoutes.containsKey(route.getId())) {
            favoriteRoutes.remove(route.getId());
            saveFavoritesContainer();
        }
    }

    /**
     * Remove followed by put replaces any stored POI that has the same id.
     */
    public static void saveFavoritePoi(PoiItem poi) {
        userFavoritePois.remove(poi.getId());
        userFavoritePois.put(poi.getId(), poi);
        saveFavoritesContainer();
    }

    public static void setCalcFromDistancePoi(Boolean calcFromDistancePoi2) {
        calcFromDistancePoi = calcFromDistancePoi2;
        saveFavoritesContainer();
    }

    /**
     * Null clears the distance POI, and the file is written only when the id really changes:
     * choosing the POI that is already set, or clearing when nothing is set, returns early.
     */
    public static void setDistancePoi(PoiItem poi) {
        String newId;
        if (poi == null) {
            if (distancePoiId == null) {
                return;
            }
            newId = null;
        } else if (poi.getId().equals(distancePoiId)) {
            return;
        } else {
            newId = poi.getId();
        }
        distancePoiId = newId;
        saveFavoritesContainer();
    }
}
