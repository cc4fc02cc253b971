/*
 * Keeps local copies of per-destination and per-hotel SQLite content databases in step with the
 * server and loads them into an AppDataContainer. On the main path, fillAppDataContainer derives
 * file names from the destination, hotel and languages chosen in AppPreferences. It can then ask
 * the server for each database's version timestamp and download a new copy when that differs from
 * the value in the latestLiteDbsTS preference map. Finally it reads the meta rows and nodes into
 * the container. downloadCityBasesAndFiles runs the same refresh for one destination and can queue
 * its map and graph files, and the remove methods delete stored files and drop their recorded
 * timestamps.
 */
package com.cyrotia.audioguide.json;

import android.util.Log;

import app.ads.AdsBanner;
import app.settings.AppPreferences;
import app.state.AppState;

import com.cyrotia.audioguide.data.download.AGDownloadManager;
import com.cyrotia.audioguide.data.download.Utils;
import com.cyrotia.audioguide.data.sqllite.DestinationDAO;
import com.cyrotia.mtg.model.hotel.HotelInfo;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.json.DestinationInfoDoc;
import com.cyrotia.mtg.model.json.HotelInfoDoc;
import com.cyrotia.mtg.model.json.NodeIndexDoc;
import com.cyrotia.mtg.model.misc.AdsNodeTagIndex;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.mtg.model.mobile.Meteo;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the content databases ("lite dbs") of the destination and of the hotel from the
 * backend, keeps them under the storage path (city_&lt;id&gt;_&lt;lang&gt;.sqlite,
 * hotel_&lt;id&gt;_&lt;lang&gt;.sqlite) and fills the AppDataContainer from them. A database holds
 * the tables DestinationDAO describes; the hotel database carries its nodes in the same "nodes"
 * table and its info in meta rows "hotelInfo" and "hotelInfoDoc".
 */
public final class JsonRequestHelper {
    private static final String TAG = "JsonRequestHelper";
    private static final String CONTENT_HOST = "https://tours.example";
    /**
     * A database file name is appended to these bases, e.g. DB_URL + city_7_en.sqlite; MAP_URL and
     * GRAPH_URL serve the offline map and graph files.
     */
    private static final String DB_URL = CONTENT_HOST + "/rest/datapub/mobdb/";
    private static final String DB_TIMESTAMP_URL = CONTENT_HOST + "/rest/datapub/mobdbts/";
    private static final String MAP_URL = CONTENT_HOST + "/pub/map/";
    private static final String GRAPH_URL = CONTENT_HOST + "/pub/graph/";

    /** Download option: the content database, the offline map and the routing graph. */
    public static final String DOWNLOAD_ALL = "all";
    /** Download option: the content database only (maps are shown online). */
    public static final String DOWNLOAD_BASES = "bases";

    /**
     * One shared Gson parses every meta value and node.
     */
    private static final Gson GSON = new Gson();

    /** Destination id -> whether its content database has been loaded since the load was asked for. */
    public static final Map<String, Boolean> isLoadLiteCompleted = new java.util.concurrent.ConcurrentHashMap<>();

    private JsonRequestHelper() {
    }

    /**
     * One name serves as the URL suffix, the stored file name and the timestamp map key, e.g.
     * destination 7 in language en gives city_7_en.sqlite.
     */
    public static String cityDbName(String destinationId, String language) {
        return "city_" + destinationId + "_" + language + ".sqlite";
    }

    public static String hotelDbName(String hotelId, String language) {
        return "hotel_" + hotelId + "_" + language + ".sqlite";
    }

    /**
     * Every stored database sits directly in AppState's storage path.
     */
    private static File dbFile(String dbName) {
        return new File(AppState.getStoragePath(), dbName);
    }

    /** The timestamp of the server's current version of the database, or null when unreachable. */
    public static String getJsonDbTimestamp(String dbName, int timeoutSeconds) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(DB_TIMESTAMP_URL + dbName).openConnection();
        // Both timeouts take the same value, e.g. 10 seconds gives 10000 ms for connecting and for
        // reading.
        connection.setConnectTimeout(timeoutSeconds * 1000);
        connection.setReadTimeout(timeoutSeconds * 1000);
        // A bearer header is sent only when HttpRequestHelper has a non-empty token; otherwise the
        // request goes out without one.
        String token = HttpRequestHelper.getToken();
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            int code = connection.getResponseCode();
            // Any status other than 200 throws, so the caller gets an IOException instead of a
            // value, and refreshDb then skips the refresh.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for timestamp of " + dbName);
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[256];
                StringBuilder sb = new StringBuilder();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    sb.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
                // The whole body, trimmed of surrounding whitespace, is the version string that
                // refreshDb compares.
                return sb.toString().trim();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads the whole database of the given version and puts it in place of the stored one.
     * The stored copy stays until the new one is complete.
     */
    public static void loadDBFullLite(String dbName, String timestamp) throws IOException {
        File target = dbFile(dbName);
        Utils.createFolderForFile(target.getPath());
        // The .part file sits in the same folder as the target, so renameTo can move it into
        // place.
        File part = new File(target.getPath() + ".part");
        // With a timestamp the URL asks for that version, e.g. city_7_en.sqlite?ts=123; with null
        // no query is added.
        String url = DB_URL + dbName + (timestamp != null ? "?ts=" + timestamp : "");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A read may stall for up to 120 s before failing, against 15 s for connecting.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(120000);
        String token = HttpRequestHelper.getToken();
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + dbName);
            }
            // Try-with-resources closes both streams before the catch below runs, so the partial
            // file can then be deleted.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // A network or write failure deletes the partial file and rethrows, leaving the stored
            // database untouched.
            part.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        // File.renameTo does not promise to overwrite an existing file, so the old copy is deleted
        // first. If that delete fails, the download is discarded and the old copy stays.
        if (target.exists() && !target.delete()) {
            part.delete();
            throw new IOException("cannot replace " + target);
        }
        // If this rename fails, no file is left under the target name and the new data remains in
        // the .part file.
        if (!part.renameTo(target)) {
            throw new IOException("cannot rename " + part);
        }
    }

    /** Fetches the database again when the server has a newer version than the one stored. */
    private static void refreshDb(String dbName, boolean force) {
        try {
            // latestLiteDbsTS maps each database name to the timestamp of the copy last
            // downloaded.
            Map<String, String> latest = AppPreferences.instance.getJsonMap("latestLiteDbsTS");
            String serverTs = getJsonDbTimestamp(dbName, 10);
            // A download happens when forced, when no file is stored, or when the server timestamp
            // differs from the recorded one. For example, recorded 100 and server 101 refetches,
            // while 100 and 100 skips.
            if (force || !dbFile(dbName).isFile() || serverTs == null || !serverTs.equals(latest.get(dbName))) {
                loadDBFullLite(dbName, serverTs);
                // The timestamp is recorded only after loadDBFullLite returns. A failed download
                // leaves the old value, so the next call tries again.
                latest.put(dbName, serverTs);
                AppPreferences.instance.putJsonMap(latest, "latestLiteDbsTS");
            }
        } catch (IOException e) {
            // Failures are logged and swallowed, so the caller goes on with whatever copy is
            // stored.
            Log.w(TAG, "could not refresh " + dbName + ": " + e.getMessage());
        }
    }

    /**
     * Fills the container with the current destination and hotel. With fromCache the stored
     * databases are used as they are; otherwise newer versions are fetched first (all of them
     * again when force is set).
     */
    public static void fillAppDataContainer(AppDataContainer container, boolean fromCache, boolean force) {
        if (container == null) {
            return;
        }
        AppPreferences prefs = AppPreferences.instance;
        String destinationId = prefs.getDestinationId();
        String hotelId = prefs.getHotelId();
        // No destination id means no city database, and a hotel needs a non-null, non-empty id.
        // Each database uses its own language setting.
        String cityDb = destinationId != null ? cityDbName(destinationId, prefs.getDestinationLanguage()) : null;
        String hotelDb = hotelId != null && !hotelId.isEmpty() ? hotelDbName(hotelId, prefs.getHotelLanguage()) : null;

        if (!fromCache) {
            if (cityDb != null) {
                refreshDb(cityDb, force);
            }
            if (hotelDb != null) {
                refreshDb(hotelDb, force);
            }
        }

        // Loads only when the file exists, so a missing or failed first download leaves the
        // container's earlier destination in place.
        if (cityDb != null && dbFile(cityDb).isFile()) {
            if (container.destination != null) {
                // The previous DestinationDAO is closed before the new one replaces it.
                container.destination.close();
            }
            DestinationDAO destination = new DestinationDAO(dbFile(cityDb).getPath());
            fillDestination(container, destination);
            container.destination = destination;
        }
        if (hotelDb != null && dbFile(hotelDb).isFile()) {
            fillHotel(container, dbFile(hotelDb).getPath());
        } else if (hotelDb == null) {
            container.hotelInfo = null;
            container.hotelInfoDoc = null;
        }
    }

    /**
     * A missing meta value gives null without calling Gson, which lets the callers fall back to
     * defaults.
     */
    private static <T> T fromJson(String json, Type type) {
        return json != null ? GSON.<T>fromJson(json, type) : null;
    }

    /**
     * The TypeToken keeps the generic Map<String, String> type, which would otherwise be lost to
     * erasure when Gson parses the media maps.
     */
    private static final Type STRING_MAP = new TypeToken<Map<String, String>>() { }.getType();

    private static void fillDestination(AppDataContainer container, DestinationDAO destination) {
        // The destination meta row holds the mobile Destination model as JSON; its fields are
        // copied onto the DAO only when the row is present.
        com.cyrotia.mtg.model.mobile.Destination info = destination.getMeta("destination", com.cyrotia.mtg.model.mobile.Destination.class);
        if (info != null) {
            destination.setName(info.getName());
            destination.setLanguage(info.getLanguage());
            destination.setLogo(info.getLogo());
            destination.setLogoDimensions(info.getLogoDimensions());
            destination.setMaps(info.getMaps());
            destination.setRoutes(info.getRoutes());
            destination.setRootNodeId(info.getRootNodeId());
            destination.setPushEnabled(info.isPushEnabled());
            destination.setDestCenter(info.getDestCenter());
            destination.setAppPrimaryColor(info.getAppPrimaryColor());
        }
        // mediaSize is stored as text, and a value that is not a whole number is ignored.
        String mediaSize = destination.getMeta("mediaSize");
        if (mediaSize != null) {
            try {
                destination.setMediaSize(Long.parseLong(mediaSize.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        container.mapArea = destination.getMeta("mapArea", MapArea.class);
        container.meteo = destination.getMeta("meteo", Meteo.class);
        container.destinationInfoDoc = destination.getMeta("destinationInfoDoc", DestinationInfoDoc.class);
        container.nodeIndexDoc = destination.getMeta("nodeIndexDoc", NodeIndexDoc.class);
        container.poiTagIndex = destination.getMeta("poiTagIndex", PoiTagIndex.class);
        container.adsNodeTagIndex = destination.getMeta("adsNodeTagIndex", AdsNodeTagIndex.class);
        Map<String, String> media = fromJson(destination.getMeta("mediaUrls"), STRING_MAP);
        // Each of these five maps falls back to a new empty map when its meta row is missing, so
        // the container never holds null for them.
        container.cityMediaUrls = media != null ? media : new HashMap<String, String>();
        Map<String, String> langMedia = fromJson(destination.getMeta("langMediaUrls"), STRING_MAP);
        container.cityLangMediaUrls = langMedia != null ? langMedia : new HashMap<String, String>();
        Map<String, String> adsMedia = fromJson(destination.getMeta("adsMediaUrls"), STRING_MAP);
        container.cityadsMediaUrls = adsMedia != null ? adsMedia : new HashMap<String, String>();
        Map<String, String> attributes = fromJson(destination.getMeta("mediaAttributes"), STRING_MAP);
        container.mediaAttributes = attributes != null ? attributes : new HashMap<String, String>();
        Map<String, List<String>> beacons = fromJson(destination.getMeta("beacons"), new TypeToken<Map<String, List<String>>>() { }.getType());
        container.beaconItems = beacons != null ? beacons : new HashMap<String, List<String>>();
        String interval = destination.getMeta("beaconInterval");
        // A missing beaconInterval row gives 0.
        container.beaconInterval = interval != null ? Long.parseLong(interval.trim()) : 0;
        List<AdsBanner> ads = fromJson(destination.getMeta("ads"), new TypeToken<List<AdsBanner>>() { }.getType());
        // adsDAO is replaced only when an ads row exists; without one, the container keeps its
        // earlier adsDAO.
        if (ads != null) {
            AppDataContainer.AdsDAO adsDAO = new AppDataContainer.AdsDAO();
            adsDAO.setAdvertisements(ads);
            container.adsDAO = adsDAO;
        }
        container.cityDbTimestamp = destination.getMeta("timestamp");
    }

    private static void fillHotel(AppDataContainer container, String dbPath) {
        // Opened read-only and closed in the finally; unlike the city database, this one is not
        // kept open after loading.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        try {
            Map<String, String> meta = new HashMap<>();
            // The hotel database holds meta as key/value rows and its nodes as an id plus JSON.
            Cursor c = db.rawQuery("SELECT key, value FROM meta", null);
            try {
                while (c.moveToNext()) {
                    meta.put(c.getString(0), c.getString(1));
                }
            } finally {
                c.close();
            }
            HotelInfo hotelInfo = fromJson(meta.get("hotelInfo"), HotelInfo.class);
            if (hotelInfo == null) {
                // A missing hotelInfo row still yields an empty HotelInfo, so the nodes have
                // somewhere to go.
                hotelInfo = new HotelInfo();
            }
            Map<String, Node> nodes = new HashMap<>();
            Cursor n = db.rawQuery("SELECT id, json FROM nodes", null);
            try {
                while (n.moveToNext()) {
                    // Each node is parsed with Gson into a map keyed by id; if an id repeats, the
                    // row read later wins.
                    nodes.put(n.getString(0), GSON.fromJson(n.getString(1), Node.class));
                }
            } finally {
                n.close();
            }
            hotelInfo.setNodes(nodes);
            container.hotelInfo = hotelInfo;
            container.hotelInfoDoc = fromJson(meta.get("hotelInfoDoc"), HotelInfoDoc.class);
            Map<String, String> media = fromJson(meta.get("mediaUrls"), STRING_MAP);
            container.hotelMediaUrls = media != null ? media : new HashMap<String, String>();
            Map<String, String> langMedia = fromJson(meta.get("langMediaUrls"), STRING_MAP);
            container.hotelLangMediaUrls = langMedia != null ? langMedia : new HashMap<String, String>();
            // parseBoolean gives false for a missing row or for any text other than true, ignoring
            // case.
            container.backgroundMusic = Boolean.parseBoolean(meta.get("backgroundMusic"));
            container.hotelDbTimestamp = meta.get("timestamp");
        } finally {
            db.close();
        }
    }

    /**
     * Fetches what a destination needs offline: its content database and, with DOWNLOAD_ALL, the
     * offline map (.mbtiles) and the routing graph (_13-gh.ghz, unpacked). Map and graph go
     * through AGDownloadManager under the destination id, so their progress can be polled.
     */
    public static void downloadCityBasesAndFiles(String destinationId, String option) {
        if (destinationId == null) {
            return;
        }
        // Uses the current destination language, so the file name matches the one
        // fillAppDataContainer looks for.
        String language = AppPreferences.instance.getDestinationLanguage();
        refreshDb(cityDbName(destinationId, language), false);
        // Records whether a file exists after the refresh, so a failed download with an older copy
        // still stored counts as loaded.
        isLoadLiteCompleted.put(destinationId, dbFile(cityDbName(destinationId, language)).isFile());
        // Only DOWNLOAD_BASES stops here; any other option, not just DOWNLOAD_ALL, goes on to
        // queue the map and graph.
        if (DOWNLOAD_BASES.equals(option)) {
            return;
        }
        AGDownloadManager dm = AGDownloadManager.getInstance();
        // The map is keyed by the bare destination id and the graph by its file name, so the two
        // get separate keys in AGDownloadManager.
        dm.enqueue(destinationId, MAP_URL + destinationId + "_2.mbtiles",
                new File(AppState.getExternalAppPath(), destinationId + "_2.mbtiles"), false);
        // The graph's target name drops the .ghz suffix.
        dm.enqueue(destinationId + "_13-gh.ghz", GRAPH_URL + destinationId + "_13-gh.ghz",
                new File(AppState.getExternalAppPath(), destinationId + "_13-gh"), true);
    }

    /** True when a content database of the city or hotel with this id is stored. */
    public static boolean isContentStored(String id) {
        File[] files = new File(AppState.getStoragePath()).listFiles();
        // listFiles returns null when the path is not a readable folder; that counts as nothing
        // stored.
        if (files == null) {
            return false;
        }
        for (File f : files) {
            String name = f.getName();
            // The trailing underscore makes the id match exactly, e.g. id 1 matches
            // city_1_en.sqlite but not city_12_en.sqlite; any language counts.
            if (name.endsWith(".sqlite") && (name.startsWith("city_" + id + "_") || name.startsWith("hotel_" + id + "_"))) {
                return true;
            }
        }
        return false;
    }

    /** Deletes the stored content databases of every city and hotel. */
    public static void removeAllLiteDbsForCityAndHotel() {
        File[] files = new File(AppState.getStoragePath()).listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                // Any city_ or hotel_ database is deleted, whatever its id or language.
                if (name.endsWith(".sqlite") && (name.startsWith("city_") || name.startsWith("hotel_"))) {
                    f.delete();
                }
            }
        }
        // The timestamp map is emptied too, so no record outlives the files deleted above.
        AppPreferences.instance.putJsonMap(new HashMap<String, String>(), "latestLiteDbsTS");
    }

    /** Deletes the stored content databases of the city or hotel with this id. */
    public static void removeLiteDbsForCityOrHotel(String id) {
        if (id == null) {
            return;
        }
        File[] files = new File(AppState.getStoragePath()).listFiles();
        List<String> removed = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (name.endsWith(".sqlite") && (name.startsWith("city_" + id + "_") || name.startsWith("hotel_" + id + "_"))) {
                    // Only names that were actually deleted lose their timestamp; a file that
                    // could not be deleted keeps its record.
                    if (f.delete()) {
                        removed.add(name);
                    }
                }
            }
        }
        // The preference is written back only when at least one file was removed.
        if (!removed.isEmpty()) {
            Map<String, String> latest = AppPreferences.instance.getJsonMap("latestLiteDbsTS");
            for (String name : removed) {
                latest.remove(name);
            }
            AppPreferences.instance.putJsonMap(latest, "latestLiteDbsTS");
        }
    }
}
