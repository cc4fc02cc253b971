/*
 * Turns an image reference into a local file path or, if that fails, a server URL. It takes the
 * name after the last separator and looks it up in five media-URL maps of AppDataContainer in a
 * fixed order: city, hotel, city by language, hotel by language, then city ads. The first map that
 * holds the name gives the server path (its value followed by the name) and a folder name made
 * from the destination or hotel id and language. If a file with that name exists in that folder
 * under the storage path, that local path is returned; otherwise the server path is returned. The
 * result is null when the container is null or no map holds the name.
 */
package com.cyrotia.audioguide.data;

import app.state.AppState;
import app.settings.AppPreferences;

import com.cyrotia.audioguide.json.AppDataContainer;

import java.io.File;

public class MediaPathHelper {
    public static String getFullImagePath(String image) {
        // If there is no separator, lastIndexOf gives -1 and the whole string is used:
        // "a/b/pic.jpg" gives "pic.jpg", and "pic.jpg" stays "pic.jpg". A null image throws a
        // NullPointerException.
        String imageName = image.substring(image.lastIndexOf(File.separator) + 1, image.length());
        AppDataContainer appDataContainer = AppData.getInstance().getContainer();
        String destinationID = AppPreferences.instance.getDestinationId();
        String destinationLang = AppPreferences.instance.getDestinationLanguage();
        String hotelID = AppPreferences.instance.getHotelId();
        String hotelLang = AppPreferences.instance.getHotelLanguage();
        String newImageServerPath = null;
        String databaseName = null;

        if (appDataContainer != null) {
            // Each later lookup runs only while no path has been found. So if a name appears in
            // several maps, the earlier map wins.
            if (appDataContainer.cityMediaUrls != null && appDataContainer.cityMediaUrls.containsKey(imageName)) {
                StringBuilder stringBuilder = new StringBuilder();
                // The map value is used as a prefix and no separator is added: the value "base/"
                // and the name "pic.jpg" give "base/pic.jpg".
                newImageServerPath = stringBuilder.append(appDataContainer.cityMediaUrls.get(imageName)).append(imageName).toString();
                databaseName = "city_" + destinationID;
            }

            if (newImageServerPath == null) {
                if (appDataContainer.hotelMediaUrls != null && appDataContainer.hotelMediaUrls.containsKey(imageName)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    newImageServerPath = stringBuilder.append(appDataContainer.hotelMediaUrls.get(imageName)).append(imageName).toString();
                    databaseName = "hotel_" + hotelID;
                }
            }


            if (newImageServerPath == null) {
                if (appDataContainer.cityLangMediaUrls != null && appDataContainer.cityLangMediaUrls.containsKey(imageName)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    newImageServerPath = stringBuilder.append(appDataContainer.cityLangMediaUrls.get(imageName)).append(imageName).toString();
                    // Example: destination id "42" with language "en" gives the folder
                    // "city_42_en".
                    databaseName = "city_" + destinationID + "_" + destinationLang;
                }
            }

            if (newImageServerPath == null) {
                if (appDataContainer.hotelLangMediaUrls != null && appDataContainer.hotelLangMediaUrls.containsKey(imageName)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    newImageServerPath = stringBuilder.append(appDataContainer.hotelLangMediaUrls.get(imageName)).append(imageName).toString();
                    databaseName = "hotel_" + hotelID + "_" + hotelLang;
                }
            }

            if (newImageServerPath == null) {
                if (appDataContainer.cityadsMediaUrls != null && appDataContainer.cityadsMediaUrls.containsKey(imageName)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    newImageServerPath = stringBuilder.append(appDataContainer.cityadsMediaUrls.get(imageName)).append(imageName).toString();
                    databaseName = "cityads_" + destinationID;
                }
            }
        }

        if (newImageServerPath != null) {

            // The layout is storage path, then the folder name from the matching map, then the
            // image name.
            String newImagePathDatabase = AppState.getStoragePath() + File.separator + databaseName + File.separator + imageName;

            File fileDb = new File(newImagePathDatabase);

            // A local copy, when present, is preferred over the server path.
            if (fileDb.exists()) {
                return newImagePathDatabase;

            } else {
                return newImageServerPath;
            }

        } else {
            return null;
        }
    }
}
