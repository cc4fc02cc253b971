/*
 * Stores one row per ad id in its own SQLite file: the AdvertisementStatistic as Gson JSON plus
 * the write time in milliseconds. getInstance lazily builds a single helper from the application
 * context, so AGApplication.instance must be set before the first call. saveAdControl replaces any
 * earlier row for the same ad, and getAdControl reads it back. Both methods are synchronized on
 * that one instance.
 */
package com.cyrotia.audioguide.data.couch;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.mtg.model.mobile.AdvertisementStatistic;
import com.google.gson.Gson;

/**
 * Keeps, per ad, the last statistic seen on this device (how often and how long it was shown),
 * across sessions, in its own SQLite database.
 */
public final class AdControlDb extends SQLiteOpenHelper {
    private static final String DB_NAME = "ad_control.sqlite";
    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built helper to
     * other threads.
     */
    private static volatile AdControlDb instance;
    private final Gson gson = new Gson();

    private AdControlDb() {
        super(AGApplication.instance.getApplicationContext(), DB_NAME, null, 1);
    }

    public static AdControlDb getInstance() {
        // The outer check skips the lock once the helper exists; the inner one stops two threads
        // that both saw null from each building one.
        if (instance == null) {
            synchronized (AdControlDb.class) {
                if (instance == null) {
                    instance = new AdControlDb();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ad_control (ad_id TEXT PRIMARY KEY, json TEXT NOT NULL, updated INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The statistic kept for the ad, or null. */
    public synchronized AdvertisementStatistic getAdControl(String adId) {
        if (adId == null) {
            return null;
        }
        Cursor c = getReadableDatabase().rawQuery("SELECT json FROM ad_control WHERE ad_id = ?", new String[]{adId});
        try {
            return c.moveToFirst() ? gson.fromJson(c.getString(0), AdvertisementStatistic.class) : null;
        } finally {
            c.close();
        }
    }

    public synchronized void saveAdControl(AdvertisementStatistic statistic) {
        if (statistic == null || statistic.getAdId() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ad_id", statistic.getAdId());
        values.put("json", gson.toJson(statistic));
        values.put("updated", System.currentTimeMillis());
        // ad_id is the primary key, so CONFLICT_REPLACE swaps out the earlier row of the same ad
        // instead of failing.
        getWritableDatabase().insertWithOnConflict("ad_control", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
