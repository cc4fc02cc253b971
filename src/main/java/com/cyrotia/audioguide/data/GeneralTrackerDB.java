/*
 * Stores location trackers in a local SQLite table named "track" and uploads them to a server.
 * saveTracker inserts one row keyed by its time and trims old rows once there are more than 200.
 * sendLocalDBToServer reads every row into a Tracker, posts them all as one Journal and, on HTTP
 * 200, deletes those rows by their time. The static fields hold the open helper and the most
 * recently opened database. getmDatabase opens a writable database on each call, and most
 * operations close it again when done. A flag in AppData keeps two uploads from running at the
 * same time.
 */
package com.cyrotia.audioguide.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.imageloader.BitmapDecoder;
import app.settings.AppPreferences;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.model.Journal;
import com.cyrotia.mtg.model.mobile.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import logging.Logger2;

public class GeneralTrackerDB {

    private static final String TAG = GeneralTrackerDB.class.getSimpleName();

    /**
     * This is set by getmDatabase and cleared only by cleanup. closeMDatabase closes it but keeps
     * the reference, so isInitialized stays true after the first open.
     */
    private static SQLiteDatabase mDatabase;
    private static SQLiteGeneralTrackerHelper mDbHelper;
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static PushHistoryDB phDb;


    static {
        // This runs when the class loads, so AGApplication.instance must already exist.
        init();
    }

    /**
     * isInitialized checks the database, not the helper. So every call made before a database has
     * been opened creates a new helper.
     */
    public static void init() {
        if (isInitialized()) return;
        mDbHelper = new SQLiteGeneralTrackerHelper(AGApplication.instance, "gtdb.db");
        phDb = PushHistoryDB.getInstance();
    }

    public static synchronized void sendLocalDBToServer() {
        // synchronized stops concurrent calls, and the AppData flag also makes a call return at
        // once while an upload is in progress. The finally block resets the flag on every exit,
        // including the early returns below.
        if (AppData.getInstance().isGeneralTrackersRefreshing()) {
            return;
        }
        AppData.getInstance().setGeneralTrackersRefreshing(true);
        try {
            // With no login, nothing is read or sent. The rows stay in the table for a later
            // attempt.
            if (HotelInfoPreferences.getLogin().isEmpty()) return;

            ArrayList<Tracker> list = new ArrayList<>();
            Cursor cursor = getmDatabase().rawQuery("select * from 'track'", null);

            if (cursor.getCount() == 0) {
                closeMDatabase();
                return;
            }
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Tracker tracker = new Tracker();
                    tracker.setTime(cursor.getLong(cursor.getColumnIndex("tm")));
                    tracker.setEnd(cursor.getLong(cursor.getColumnIndex("tmend")));
                    tracker.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
                    tracker.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
                    tracker.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    // valueOf throws if the stored type text is not a constant name. The upload
                    // then ends with that exception, but the flag is still reset.
                    tracker.setType(Tracker.TYPE.valueOf(cursor.getString(cursor.getColumnIndex("type"))));
                    tracker.setObjectId(cursor.getString(cursor.getColumnIndex("objectId")));

                    list.add(tracker);
                    cursor.moveToNext();

                }
            }
            cursor.close();
            closeMDatabase();

            BitmapDecoder.logList(list, new BitmapDecoder.ToStringCmd<Tracker>() {
                @Override
                public String toStringCmd(Tracker object) {
                    return trackerToString(object);
                }
            });

            Journal journal = new Journal();
            journal.setId("general_" + AppPreferences.instance.getDestinationId());
            journal.setTrackersList(list);

            String url = "https://tours.example/rest/datapub/savetracks";
            com.cyrotia.model.DataBox json = UserDb.getDataBox(journal);
            // Only code 200 counts as success. Any other response keeps the rows, so the next call
            // sends them again together with newer rows.
            boolean success = com.cyrotia.utils.hotels.HttpRequestHelper.sendPostRequest(url, json).getCode() == 200;
            if (success) {
                // Rows are matched by tm, the primary key, so exactly the uploaded times are
                // removed.
                removeTrackersFromLocalDB(list);
            } else {
                Logger2.warn(TAG, "Response code from server is not ok.");
            }
        } finally {
            AppData.getInstance().setGeneralTrackersRefreshing(false);
        }

    }

    private static String trackerToString(Tracker tracker) {
        if (tracker == null) return "null";
        return "time=" + BitmapDecoder.formatDate(tracker.getTime(), "dd.MM.yyyy HH:mm:ss.SSS ZZZZ")
                + ", lat=" + tracker.getLat()
                + ", lng=" + tracker.getLng()
                + ", type=" + tracker.getType().name()
                + ", objectId=" + tracker.getObjectId()
                + ", title=" + tracker.getTitle()
                + ", end=" + tracker.getEnd();
    }

    public static void cleanup() {
        if (isInitialized()) {
            // After this, isInitialized is false, and the next getmDatabase call builds a new
            // helper.
            mDatabase.close();
            mDatabase = null;
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    private static void closeMDatabase() {
        if (isInitialized() && mDatabase != null) {
            mDatabase.close();
        }
    }

    private static long getDbSize(final SQLiteDatabase db) {
        if (db == null) return -1;
        return DatabaseUtils.queryNumEntries(db, "track");
    }

    private static SQLiteDatabase getmDatabase() {
        if (!isInitialized()) {
            init();
        }
        mDatabase = mDbHelper.getWritableDatabase();
        return mDatabase;
    }

    public static boolean isInitialized() {
        return mDatabase != null;
    }

    private static void removeTrackersFromLocalDB(List<Tracker> forRemove) {
        final ArrayList<Long> idList = new ArrayList<>();
        for (Tracker tr : forRemove) {
            idList.add(tr.getTime());
        }

        int COUNT = 22000;
        int numBatches = idList.size() / COUNT + idList.size() % COUNT > 0 ? 1 : 0;
        SQLiteDatabase db = getmDatabase();
        for (int i = 0; i < numBatches; ++i) {
            // Each statement deletes the rows whose tm is in one slice of idList, written as a
            // comma-separated list of numbers.
            db.execSQL(String.format("DELETE FROM track WHERE tm IN (%s);",
                    TextUtils.join(", ", idList.subList(i * COUNT, Math.min((i + 1) * COUNT, idList.size())))));
            getDbSize(db);
        }

        closeMDatabase();
    }

    public static void saveTracker(long mTime, double lat, double lng, String objectId) {
        ContentValues values = new ContentValues();
        values.put("tm", mTime);
        values.put("lat", lat);
        values.put("lng", lng);
        values.put("type", Tracker.TYPE.general.name());
        values.put("objectId", objectId);
        SQLiteDatabase db = getmDatabase();
        // tm is the primary key, so inserting a time that is already stored fails. insert then
        // returns -1, the offset below is negative, and no trimming happens.
        long newRowId = db.insert("track", null, values);

        // Trimming is based on rowid, which keeps growing with each insert. It is not based on tm.
        final int LOCAL_DATABASE_SIZE = 200;

        // Example: new rowid 250 gives offset 50. If the table holds more than 200 rows, rows with
        // rowid below 50 are deleted.
        long offset = newRowId - LOCAL_DATABASE_SIZE;
        if (offset > 0) {
            Cursor cursor = null;
            try {
                // Rows are counted by reading every rowid.
                cursor = getmDatabase().rawQuery("select rowid from 'track'", null);
                if (cursor.getCount() > LOCAL_DATABASE_SIZE) {
                    db.delete("track", " rowid < ?",
                            new String[]{"" + offset});
                }
            } catch (Exception e) {
                // Errors while trimming are logged and ignored. The new row has already been
                // inserted.
                Logger2.error(TAG, "Exception!!!", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        closeMDatabase();

    }

    /**
     * Creates the single "track" table. onUpgrade does nothing and onDowngrade calls it, so a
     * change of version leaves the existing table and its data as they are.
     */
    public static class SQLiteGeneralTrackerHelper extends SQLiteOpenHelper {

        private static final int DATABASE_VERSION = 1;

        /**
         * saveTracker fills neither tmend nor title, so both stay NULL in the rows it writes.
         */
        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE `track` (" +
                        "`tm` BIGINT(20) NOT NULL PRIMARY KEY, " +
                        "`tmend` BIGINT(20) DEFAULT NULL, " +
                        "`lat` DOUBLE NOT NULL, " +
                        "`lng` DOUBLE NOT NULL, " +
                        "`type` VARCHAR(16) DEFAULT NULL, " +
                        "`objectId` VARCHAR(255) DEFAULT NULL, " +
                        "`title` TEXT DEFAULT NULL) ";

        public SQLiteGeneralTrackerHelper(Context context, String dbName) {
            super(context, dbName, null, DATABASE_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
        }
    }

}
