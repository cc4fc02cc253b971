/*
 * Stores string values under string ids in named tables of SQLite files, which are addressed by
 * path. Objects are turned into JSON by one shared Gson on write and parsed back on read. Each
 * public method opens the file, does one operation and closes it again, so no connection is held
 * between calls, and the methods that touch the file are static synchronized, so they are
 * serialized on the class. Writes create any missing folder, file and table. Reads, deletes,
 * clears and listings return empty or do nothing when the file or table is absent, and they create
 * neither.
 */
package com.cyrotia.audioguide.data.sqllite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Key-value tables in small local SQLite files (visit info, questions and answers). Every table
 * holds rows (id, value); objects are stored as JSON, answers and skips as plain text. Tables are
 * created on first write; reading a table that does not exist gives nothing.
 */
public final class SQLiteHelper {
    /**
     * Shared by every write and read. Gson keeps no per-call state, so one instance serves all
     * threads.
     */
    private static final Gson GSON = new Gson();

    /**
     * Only static methods; the private constructor stops the class from being instantiated.
     */
    private SQLiteHelper() {
    }

    /** The table name as an SQL identifier (table names carry user and node ids). */
    private static String quote(String tableName) {
        // Table names are concatenated into the SQL text, because SQLite cannot bind identifiers
        // as parameters. Doubling each embedded quote keeps the name a single identifier whatever
        // it contains, e.g. a"b becomes "a""b".
        return "\"" + tableName.replace("\"", "\"\"") + "\"";
    }

    /**
     * Missing parent folders are made first, since openOrCreateDatabase creates only the file
     * itself. Each caller must close the returned database.
     */
    private static SQLiteDatabase open(String dbPath) {
        File parent = new File(dbPath).getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        return SQLiteDatabase.openOrCreateDatabase(dbPath, null);
    }

    private static void ensureTable(SQLiteDatabase db, String tableName) {
        // The id column is the primary key, which gives put's CONFLICT_REPLACE the unique key it
        // needs to overwrite a row instead of adding a second one.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(tableName) + " (id TEXT PRIMARY KEY, value TEXT)");
    }

    private static boolean tableExists(SQLiteDatabase db, String tableName) {
        // The raw, unquoted name is bound as a parameter and compared with =, so the case must
        // match the name as it was written at creation.
        Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{tableName});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * The finally closes the database even when table creation or the insert throws.
     */
    private static synchronized void put(String dbPath, String tableName, String id, String value) {
        SQLiteDatabase db = open(dbPath);
        try {
            ensureTable(db, tableName);
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("value", value);
            // CONFLICT_REPLACE removes an existing row with the same id before inserting. Saving
            // twice under one id therefore leaves one row holding the later value.
            db.insertWithOnConflict(quote(tableName), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }

    /**
     * Returns every row as id -> value in cursor order, which the LinkedHashMap keeps. A missing
     * file or table gives an empty map. Every single-item lookup below goes through this full
     * read.
     */
    private static synchronized Map<String, String> readAll(String dbPath, String tableName) {
        Map<String, String> result = new LinkedHashMap<>();
        // This check runs before open because open would otherwise create an empty database file
        // at this path.
        if (!new File(dbPath).isFile()) {
            return result;
        }
        SQLiteDatabase db = open(dbPath);
        try {
            if (!tableExists(db, tableName)) {
                return result;
            }
            Cursor c = db.rawQuery("SELECT id, value FROM " + quote(tableName), null);
            try {
                while (c.moveToNext()) {
                    result.put(c.getString(0), c.getString(1));
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        return result;
    }

    /** Stores the object (as JSON; a String as it is) under id, replacing what was there. */
    public static void saveItemToTable(String dbPath, String tableName, Object item, String id) {
        // A String goes in unchanged rather than as a JSON string literal, so abc is stored as
        // abc, not "abc". Any other object is stored as its Gson JSON.
        put(dbPath, tableName, id, item instanceof String ? (String) item : GSON.toJson(item));
    }

    /**
     * Skip and answer values are plain text keyed by node id; a second save for the same node
     * replaces the first.
     */
    public static void saveItemToSkipTable(String dbPath, String tableName, String value, String nodeId) {
        put(dbPath, tableName, nodeId, value);
    }

    public static void saveItemToAnswerTable(String dbPath, String tableName, String value, String nodeId) {
        put(dbPath, tableName, nodeId, value);
    }

    /** The table's objects by id. */
    public static <T> Map<String, T> getAllItemsFromTable(String dbPath, String tableName, Class<T> type) {
        // Each stored JSON value is parsed into the requested type, in the table's row order.
        Map<String, T> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : readAll(dbPath, tableName).entrySet()) {
            result.put(e.getKey(), GSON.fromJson(e.getValue(), type));
        }
        return result;
    }

    public static <T> T getItemFromTable(String dbPath, String tableName, Class<T> type, String id) {
        // Reads the whole table and then picks one id. A missing file, table or id gives null.
        String value = readAll(dbPath, tableName).get(id);
        return value != null ? GSON.fromJson(value, type) : null;
    }

    /** Node id -> value of a skip table. */
    public static Map<String, String> getAllItemsFromSkipTable(String dbPath, String tableName) {
        return readAll(dbPath, tableName);
    }

    /** Node id -> value of an answer table. */
    public static Map<String, String> getAllItemsFromAnswerTable(String dbPath, String tableName) {
        return readAll(dbPath, tableName);
    }

    public static boolean isNodeInSkipTableExist(String dbPath, String tableName, String nodeId) {
        // True for any stored row, whatever its value; like the getters, it reads the whole table
        // first.
        return readAll(dbPath, tableName).containsKey(nodeId);
    }

    /**
     * Returns before opening when the file is missing, so nothing gets created; an id with no row
     * deletes nothing.
     */
    public static synchronized void removeObjectFromTable(String dbPath, String tableName, String id) {
        if (!new File(dbPath).isFile()) {
            return;
        }
        SQLiteDatabase db = open(dbPath);
        try {
            if (tableExists(db, tableName)) {
                db.delete(quote(tableName), "id = ?", new String[]{id});
            }
        } finally {
            db.close();
        }
    }

    /**
     * Removes the rows but keeps the table, so listOfTableNames still lists it afterwards.
     */
    public static synchronized void clearTable(String dbPath, String tableName) {
        if (!new File(dbPath).isFile()) {
            return;
        }
        SQLiteDatabase db = open(dbPath);
        try {
            if (tableExists(db, tableName)) {
                db.delete(quote(tableName), null, null);
            }
        } finally {
            db.close();
        }
    }

    /** The names of the tables in the file (none when the file does not exist). */
    public static synchronized List<String> listOfTableNames(String dbPath) {
        List<String> names = new ArrayList<>();
        if (!new File(dbPath).isFile()) {
            return names;
        }
        SQLiteDatabase db = open(dbPath);
        try {
            // SQLite's internal tables and the android_metadata table that Android adds are
            // excluded, so only the remaining tables of the file are listed.
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
            try {
                while (c.moveToNext()) {
                    names.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        return names;
    }
}
