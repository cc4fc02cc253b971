/*
 * Finds content items, meaning nodes and POIs, in the hotel's and the city's content databases,
 * either by id or by a search word. Each database path comes from the stored preferences and the
 * storage path, and a database is used only when its file exists. Every lookup opens its databases
 * read-only, reads the JSON rows, wraps each row in a NodeDocWrapper or PoiDocWrapper tagged with
 * its database path, and closes the databases before returning, so no connection lives between
 * calls. Id lookups try the nodes table before the pois table and the hotel database before the
 * city one.
 */
package com.cyrotia.audioguide.data.sqllite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.GlobalSearchHeader;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.audioguide.json.PoiDocWrapper;
import com.cyrotia.mtg.model.json.NodeDoc;
import com.cyrotia.mtg.model.mobile.ILabelledImage;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.settings.AppPreferences;
import app.state.AppState;

/**
 * Looks items (nodes and POIs) up in the content databases of the current hotel and city, by id
 * or by a search word. Nodes come back as NodeDocWrapper, POIs as PoiDocWrapper, each knowing
 * the database it came from.
 */
public final class GlobalSearchHelper {
    private static final Gson GSON = new Gson();

    private GlobalSearchHelper() {
    }

    /**
     * Returns null when no hotel id is set (null or empty) or when the file built from the hotel
     * id and the hotel language is not a regular file.
     */
    private static String hotelDbPath() {
        String hotelId = AppPreferences.instance.getHotelId();
        if (hotelId == null || hotelId.isEmpty()) {
            return null;
        }
        File f = new File(AppState.getStoragePath(), JsonRequestHelper.hotelDbName(hotelId, AppPreferences.instance.getHotelLanguage()));
        return f.isFile() ? f.getPath() : null;
    }

    private static String cityDbPath() {
        // Only a null destination id is rejected here, unlike the hotel id; an empty id still goes
        // on to build a file name.
        String destinationId = AppPreferences.instance.getDestinationId();
        if (destinationId == null) {
            return null;
        }
        File f = new File(AppState.getStoragePath(), JsonRequestHelper.cityDbName(destinationId, AppPreferences.instance.getDestinationLanguage()));
        return f.isFile() ? f.getPath() : null;
    }

    /** The hotel's database first, then the city's. */
    private static List<String> dbPaths() {
        // The order of this list is the lookup priority used by getFromDbsByIds, so an id stored
        // in both databases resolves to the hotel's item.
        List<String> paths = new ArrayList<>();
        String hotel = hotelDbPath();
        if (hotel != null) {
            paths.add(hotel);
        }
        String city = cityDbPath();
        if (city != null) {
            paths.add(city);
        }
        return paths;
    }

    /**
     * Searches the nodes table first and then the pois table. An id present in both tables
     * therefore comes back as a node, and null is returned when it is in neither. Each cursor is
     * closed in its finally block even when the method returns from inside the try.
     */
    private static ILabelledImage readById(SQLiteDatabase db, String dbPath, String id) {
        Cursor c = db.rawQuery("SELECT json FROM nodes WHERE id = ?", new String[]{id});
        try {
            if (c.moveToFirst()) {
                return toNode(dbPath, id, c.getString(0));
            }
        } finally {
            c.close();
        }
        c = db.rawQuery("SELECT json FROM pois WHERE id = ?", new String[]{id});
        try {
            if (c.moveToFirst()) {
                return toPoi(dbPath, id, c.getString(0));
            }
        } finally {
            c.close();
        }
        return null;
    }

    private static NodeDocWrapper toNode(String dbPath, String id, String json) {
        // The row's id always replaces whatever the node document holds, and the database path is
        // recorded so callers can tell which database the item came from.
        NodeDocWrapper node = new NodeDocWrapper(GSON.fromJson(json, NodeDoc.class));
        node.setId(id);
        node.setDatabaseName(dbPath);
        return node;
    }

    private static PoiDocWrapper toPoi(String dbPath, String id, String json) {
        // Unlike toNode, an id already in the POI's JSON is kept, and the row id only fills a
        // missing one. Null photos become an empty list so readers get a list rather than null.
        PoiDocWrapper poi = GSON.fromJson(json, PoiDocWrapper.class);
        if (poi.getId() == null) {
            poi.setId(id);
        }
        if (poi.getPhotos() == null) {
            poi.setPhotos(new ArrayList<String[]>());
        }
        poi.setDatabaseName(dbPath);
        return poi;
    }

    private static boolean contains(String dbPath, String id) {
        // A null path means the database file was not found, so the answer is false without
        // opening anything.
        if (dbPath == null || id == null) {
            return false;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        try {
            return readById(db, dbPath, id) != null;
        } finally {
            db.close();
        }
    }

    /** The items with the given ids found in the hotel's or the city's database, in id order. */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> getFromDbsByIds(List<String> ids) {
        ArrayList<T> result = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        // paths and dbs stay index-aligned, so dbs.get(i) belongs to paths.get(i). If opening a
        // later path throws, the finally block still closes the databases already opened.
        List<String> paths = dbPaths();
        List<SQLiteDatabase> dbs = new ArrayList<>();
        try {
            for (String path : paths) {
                dbs.add(SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY));
            }
            // For each id, the first database holding it wins (break). Ids found nowhere are
            // skipped, so the result can be shorter than ids and positions need not line up. A
            // repeated id yields a repeated item.
            for (String id : ids) {
                for (int i = 0; i < dbs.size(); i++) {
                    ILabelledImage item = readById(dbs.get(i), paths.get(i), id);
                    if (item != null) {
                        // The cast is unchecked and erased, so a T that does not match the wrapper
                        // classes fails only where the caller reads the element.
                        result.add((T) item);
                        break;
                    }
                }
            }
        } finally {
            for (SQLiteDatabase db : dbs) {
                db.close();
            }
        }
        return result;
    }

    public static ArrayList<ILabelledImage> getFromCurrentDbByIds(ArrayList<String> ids) {
        return getFromCurrentDbByIds(ids, null);
    }

    /**
     * The items with the given ids from the database searched last (the city's when none), keeping
     * only those whose name or text holds the word when one is given.
     */
    public static ArrayList<ILabelledImage> getFromCurrentDbByIds(ArrayList<String> ids, String word) {
        ArrayList<ILabelledImage> result = new ArrayList<>();
        // Uses the database of the last search, falling back to the city's database when that path
        // is unset or its file is gone.
        String path = AppData.getInstance().getCurrentSearchDbPath();
        if (path == null || !new File(path).isFile()) {
            path = cityDbPath();
        }
        if (path == null || ids == null) {
            return result;
        }
        // The word is trimmed and lowercased once, and a blank word disables filtering; for
        // example "  Museum " becomes "museum".
        String w = word != null && !word.trim().isEmpty() ? word.trim().toLowerCase() : null;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try {
            for (String id : ids) {
                ILabelledImage item = readById(db, path, id);
                if (item == null) {
                    continue;
                }
                if (w != null) {
                    // Names are checked for every item, but body text only for POIs, so a node
                    // matches only through its name. For example, "art" keeps a POI whose body
                    // holds "Art Gallery", because both sides are lowercased.
                    String name = item.getName() != null ? item.getName().toLowerCase() : "";
                    String text = item instanceof PoiDocWrapper && ((PoiDocWrapper) item).getBody() != null
                            ? ((PoiDocWrapper) item).getBody().toLowerCase() : "";
                    if (!name.contains(w) && !text.contains(w)) {
                        continue;
                    }
                }
                result.add(item);
            }
        } finally {
            db.close();
        }
        return result;
    }

    public static ILabelledImage searchInLocalDbsById(String id) {
        // Goes through the same hotel-then-city order and returns the first hit, or null when
        // neither database holds the id.
        ArrayList<ILabelledImage> found = getFromDbsByIds(Collections.singletonList(id));
        return found.isEmpty() ? null : found.get(0);
    }

    public static boolean isHotelItem(String id) {
        // False when the hotel database file does not exist.
        return contains(hotelDbPath(), id);
    }

    public static boolean isCityItem(String id) {
        return contains(cityDbPath(), id);
    }

    private static void search(String dbPath, String table, String word, int headerType, String title, List<ILabelledImage> out) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        // The header is built before the query, but it is added to out only when it gained
        // children, so groups without hits leave no header.
        GlobalSearchHeader header = new GlobalSearchHeader(title, headerType, dbPath);
        try {
            // The table name is joined into the SQL text, and the callers in this class pass only
            // "nodes" or "pois". LIKE runs over the raw JSON text, so the word can hit any field
            // or key. Hits come back ordered by id.
            Cursor c = db.rawQuery("SELECT id, json FROM " + table + " WHERE json LIKE ? ORDER BY id", new String[]{"%" + word + "%"});
            try {
                while (c.moveToNext()) {
                    header.getChildItems().add("nodes".equals(table)
                            ? toNode(dbPath, c.getString(0), c.getString(1))
                            : toPoi(dbPath, c.getString(0), c.getString(1)));
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        if (!header.getChildItems().isEmpty()) {
            out.add(header);
        }
    }

    /**
     * Searches the word in the hotel's database, then in the city's: one header per group with
     * hits (hotel pages = 0, city pages = 1, city POIs = 2), their hits as its children.
     */
    public static ArrayList<ILabelledImage> searchHotelsFirst(String word, String nodeId) {
        // A null or blank word returns an empty list without opening any database. The word is
        // trimmed, but its case is kept for LIKE.
        ArrayList<ILabelledImage> result = new ArrayList<>();
        if (word == null || word.trim().isEmpty()) {
            return result;
        }
        String w = word.trim();
        String hotel = hotelDbPath();
        if (hotel != null) {
            // Only the nodes table of the hotel database is searched, so hotel POIs are not part
            // of the results. The hotel group comes first in the output, followed by city pages
            // and then city POIs.
            search(hotel, "nodes", w, 0, AppPreferences.instance.getHotelName(), result);
        }
        String city = cityDbPath();
        if (city != null) {
            // The header title is null when no destination is loaded in AppData.
            String cityName = AppData.getInstance().getDestination() != null ? AppData.getInstance().getDestination().getName() : null;
            search(city, "nodes", w, 1, cityName, result);
            search(city, "pois", w, 2, cityName, result);
        }
        return result;
    }
}
