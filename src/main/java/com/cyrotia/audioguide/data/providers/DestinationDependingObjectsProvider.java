/*
 * Resolves a string resource by name. A variant suffixed with the current destination id is
 * preferred, and an empty string is returned when neither exists.
 */
package com.cyrotia.audioguide.data.providers;

import android.content.res.Resources;

import com.cyrotia.audioguide.AGApplication;

import app.settings.AppPreferences;

/**
 * Texts that may differ per destination: the string resource "name_&lt;destinationId&gt;" when the
 * app has one, else "name".
 */
public final class DestinationDependingObjectsProvider {

    private DestinationDependingObjectsProvider() {
    }

    public static String getStringByName(String name) {
        Resources res = AGApplication.instance.getResources();
        String pkg = AGApplication.instance.getPackageName();
        // Without preferences or a destination id, only the plain name is tried.
        String destinationId = AppPreferences.instance != null ? AppPreferences.instance.getDestinationId() : null;
        int id = 0;
        if (destinationId != null) {
            id = res.getIdentifier(name + "_" + destinationId, "string", pkg);
        }
        // getIdentifier returns 0 when nothing matches; e.g. name "welcome" with destination "7"
        // tries welcome_7, then welcome.
        if (id == 0) {
            id = res.getIdentifier(name, "string", pkg);
        }
        return id != 0 ? res.getString(id) : "";
    }
}
