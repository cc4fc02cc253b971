package persistence;

import com.google.gson.Gson;

import app.settings.AppPreferences;

/**
 * Stores objects as JSON text in the app preferences.
 */
public final class JsonPreferences {

    public static void saveObject(String key, Object value) {
        String json = new Gson().toJson(value);
        AppPreferences.instance.prefs.edit().putString(key, json).commit();
    }
}
