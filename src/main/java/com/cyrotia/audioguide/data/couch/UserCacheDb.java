/*
 * Two tables in one SQLite file buffer objects as Gson JSON until they are passed on. action_log
 * only grows: saveActionLog adds rows with increasing ids, and moveTrackerDataToUserDb reads them
 * in id order, hands the batch to UserDb, then deletes exactly the rows it read. ad_statistic
 * keeps one row per ad id; getAdStatistic returns them all and removeAdStatistic drops one. Every
 * public method is synchronized on the single instance getInstance creates from the application
 * context.
 */
package com.cyrotia.audioguide.data.couch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrotia.mtg.model.mobile.ActionLog;
import com.cyrotia.mtg.model.mobile.AdvertisementStatistic;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small SQLite cache of what waits to be handed on: the user's action log (moved into the
 * journal database by moveTrackerDataToUserDb) and the ad statistics (sent by AdClickUploader).
 * Rows hold the objects as JSON.
 */
public final class UserCacheDb extends SQLiteOpenHelper {
    private static final String DB_NAME = "user_cache.sqlite";
    private static final int DB_VERSION = 1;
    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built helper to
     * other threads.
     */
    private static volatile UserCacheDb instance;
    private final Gson gson = new Gson();

    /**
     * Keeps the application context rather than the caller's, so the long-lived helper does not
     * hold on to a screen's context.
     */
    private UserCacheDb(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    public static UserCacheDb getInstance(Context context) {
        if (instance == null) {
            synchronized (UserCacheDb.class) {
                if (instance == null) {
                    instance = new UserCacheDb(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow, which gives the read order moveTrackerDataToUserDb relies
        // on.
        db.execSQL("CREATE TABLE action_log (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE ad_statistic (ad_id TEXT PRIMARY KEY, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void saveActionLog(ActionLog actionLog) {
        if (actionLog == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("json", gson.toJson(actionLog));
        getWritableDatabase().insert("action_log", null, values);
    }

    /** Hands the cached action log to the journal database and empties the cache. */
    public synchronized void moveTrackerDataToUserDb() {
        SQLiteDatabase db = getWritableDatabase();
        List<ActionLog> logs = new ArrayList<>();
        // The ids read are kept so that the later deletes remove just these rows.
        List<Long> ids = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT id, json FROM action_log ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                logs.add(gson.fromJson(c.getString(1), ActionLog.class));
            }
        } finally {
            c.close();
        }
        // Nothing is cached, so return before touching the journal database.
        if (logs.isEmpty()) {
            return;
        }
        UserDb userDb = UserDb.getInstance(com.cyrotia.audioguide.AGApplication.instance);
        // Without the journal database the rows stay cached for a later call.
        if (userDb == null) {
            return;
        }
        userDb.saveActionLog(logs);
        // Deleting only after saveActionLog returns keeps the rows cached if that call throws.
        for (Long id : ids) {
            db.delete("action_log", "id = ?", new String[]{String.valueOf(id)});
        }
    }

    /** Keeps the statistic of an ad, replacing the one cached for the same ad. */
    public synchronized void saveAdStatistic(AdvertisementStatistic statistic) {
        if (statistic == null || statistic.getAdId() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ad_id", statistic.getAdId());
        values.put("json", gson.toJson(statistic));
        // ad_id is the primary key, so CONFLICT_REPLACE overwrites the older statistic; for
        // example, a second save for the same ad leaves one row holding the new JSON.
        getWritableDatabase().insertWithOnConflict("ad_statistic", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The cached statistics by ad id. */
    public synchronized Map<String, AdvertisementStatistic> getAdStatistic() {
        // LinkedHashMap keeps the rows in the order the cursor returned them.
        Map<String, AdvertisementStatistic> result = new LinkedHashMap<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT ad_id, json FROM ad_statistic", null);
        try {
            while (c.moveToNext()) {
                result.put(c.getString(0), gson.fromJson(c.getString(1), AdvertisementStatistic.class));
            }
        } finally {
            c.close();
        }
        return result;
    }

    public synchronized void removeAdStatistic(String adId) {
        getWritableDatabase().delete("ad_statistic", "ad_id = ?", new String[]{adId});
    }
}
