/*
 * Stores per-id integer ratings as strings in a JSON map preference under "ratings". Each call
 * reads the whole map, and each set writes the whole map back.
 */
package com.cyrotia.audioguide.data.rating;

import java.util.Map;

import app.settings.AppPreferences;

public class RatingHelper {

    public static final String TAG = "RatingHelper";
    public static final String RATINGS_KEY = "ratings";

    public static int getRating(String id) {
        Map<String, String> ratingMap = AppPreferences.instance.getJsonMap(RATINGS_KEY);
        String value = ratingMap.get(id);
        // The value stays -1 when the id is missing, its value is empty, or the text is not a
        // number, such as "abc".
        int rating = -1;
        if (value != null && !value.isEmpty()) {
            try {
                rating = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }
        return rating;
    }

    public static void setRating(String id, int rating) {
        Map<String, String> ratingMap = AppPreferences.instance.getJsonMap(RATINGS_KEY);
        ratingMap.put(id, "" + rating);
        AppPreferences.instance.putJsonMap(ratingMap, RATINGS_KEY);
    }

}
