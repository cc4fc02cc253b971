package com.cyrotia.audioguide.data.sqllite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.poi.PoiItem;

import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.Destination;
import com.cyrotia.audioguide.json.PoiDocWrapper;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A destination read from its content database (the "lite db" the app downloads per city and
 * language). The database holds one JSON document per row:
 * <pre>
 *   nodes(id TEXT PRIMARY KEY, json TEXT)   -- structure nodes
 *   pois(id TEXT PRIMARY KEY, json TEXT)    -- points of interest
 *   routes(id TEXT PRIMARY KEY, json TEXT)  -- guided routes
 *   meta(key TEXT PRIMARY KEY, value TEXT)  -- destination, mapArea, meteo, mediaUrls ... as JSON
 * </pre>
 * Nodes and POIs are read when first asked for and kept.
 */
public class DestinationDAO extends Destination {
    private final transient SQLiteDatabase db;
    private final transient Gson gson = new Gson();
    private final transient String dbPath;
    private final transient Map<String, Node> parentNodes = new HashMap<>();
    private transient Map<String, PoiItem> poiItems;
    private long mediaSize;

    public DestinationDAO(String dbPath) {
        this.dbPath = dbPath;
        this.db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
    }

    public String getDbPath() {
        return dbPath;
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    public long getMediaSize() {
        return mediaSize;
    }

    public void setMediaSize(long mediaSize) {
        this.mediaSize = mediaSize;
    }

    public void close() {
        if (db.isOpen()) {
            db.close();
        }
    }

    /** The value stored under key in the meta table, or null. */
    public String getMeta(String key) {
        Cursor c = db.rawQuery("SELECT value FROM meta WHERE key = ?", new String[]{key});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public <T> T getMeta(String key, Class<T> type) {
        String json = getMeta(key);
        return json != null ? gson.fromJson(json, type) : null;
    }

    /** Nodes registered at run time (e.g. generated offer nodes), looked up before the database. */
    public Map<String, Node> getParentNodes() {
        return parentNodes;
    }

    public Node getNodeById(String id) {
        if (id == null) {
            return null;
        }
        Node node = parentNodes.get(id);
        if (node != null) {
            return node;
        }
        if (getNodes() != null && getNodes().containsKey(id)) {
            return getNodes().get(id);
        }
        Cursor c = db.rawQuery("SELECT json FROM nodes WHERE id = ?", new String[]{id});
        try {
            if (c.moveToFirst()) {
                node = gson.fromJson(c.getString(0), Node.class);
                parentNodes.put(id, node);
            }
        } finally {
            c.close();
        }
        return node;
    }

    /** The nodes with the given ids that exist, keyed by id in the order asked for. */
    public Map<String, Node> getNodes(Collection<String> ids) {
        Map<String, Node> result = new LinkedHashMap<>();
        if (ids != null) {
            for (String id : ids) {
                Node node = getNodeById(id);
                if (node != null) {
                    result.put(id, node);
                }
            }
        }
        return result;
    }

    /** The first node whose stored document contains the given text. */
    public Node getNodeByLikeParameter(String text) {
        Cursor c = db.rawQuery("SELECT id, json FROM nodes WHERE json LIKE ? LIMIT 1", new String[]{"%" + text + "%"});
        try {
            if (c.moveToFirst()) {
                Node node = gson.fromJson(c.getString(1), Node.class);
                parentNodes.put(c.getString(0), node);
                return node;
            }
        } finally {
            c.close();
        }
        return null;
    }

    private synchronized Map<String, PoiItem> loadPois() {
        if (poiItems == null) {
            Map<String, PoiItem> items = new LinkedHashMap<>();
            Cursor c = db.rawQuery("SELECT id, json FROM pois", null);
            try {
                while (c.moveToNext()) {
                    PoiDocWrapper poi = gson.fromJson(c.getString(1), PoiDocWrapper.class);
                    poi.setDatabaseName(dbPath);
                    if (poi.getId() == null) {
                        poi.setId(c.getString(0));
                    }
                    if (poi.getPhotos() == null) {
                        poi.setPhotos(new ArrayList<String[]>());
                    }
                    items.put(c.getString(0), new PoiItem(poi));
                }
            } finally {
                c.close();
            }
            poiItems = items;
        }
        return poiItems;
    }

    public PoiItem getPoiById(String id) {
        return id != null ? loadPois().get(id) : null;
    }

    public List<PoiItem> getAGPOIs() {
        return new ArrayList<>(loadPois().values());
    }

    public boolean exists() {
        return new File(dbPath).isFile();
    }
}
