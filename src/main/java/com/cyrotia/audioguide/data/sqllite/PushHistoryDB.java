/*
 * Keeps the app's on-device history in one SQLite file reached through a single lazily created
 * SQLiteOpenHelper: hotel notifications with their image URLs, self-protection records, Bluetooth
 * contacts, event notification times and two lists of intro help pages. Most rows store the object
 * as Gson JSON next to a few plain columns (id, kind, created, updated, sent) that queries filter
 * and sort on, and readers decode the JSON back into the model classes. All data methods are
 * synchronized on the one instance, so calls from different threads run one after another.
 * Self-protection rows of different kinds share one table, told apart by the kind column filled
 * from param5.
 */
package com.cyrotia.audioguide.data.sqllite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.crowds.BTContactData;
import com.cyrotia.audioguide.data.hotels.HelpData;
import com.cyrotia.audioguide.data.hotels.NotificationHistoryData;
import com.cyrotia.audioguide.data.hotels.SelfProtectionData;
import com.cyrotia.model.Notification;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.hotels.filter.NotificationItem;

/**
 * The device's history database: the received hotel notifications (with their image URLs), the
 * self-protection items (settings, pill settings, reminders, contacts and locations, told apart
 * by param5), the Bluetooth contacts and the intro help pages.
 */
public final class PushHistoryDB extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper creates this file in the app's databases directory.
     */
    private static final String DB_NAME = "push_history.sqlite";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which does nothing here, so existing
     * files would keep the schema built by onCreate.
     */
    private static final int DB_VERSION = 1;
    /**
     * Format of the param3 times parsed by parseDate. Locale.US keeps parsing the same whatever
     * the device locale is.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * 86,400,000 ms. It is a long so that days * DAY_MS is computed in long arithmetic.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile PushHistoryDB instance;
    private final Gson gson = new Gson();

    private PushHistoryDB() {
        // Uses the application context, so AGApplication.instance must already be set when
        // getInstance is first called.
        super(AGApplication.instance.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    public static PushHistoryDB getInstance() {
        if (instance == null) {
            synchronized (PushHistoryDB.class) {
                if (instance == null) {
                    instance = new PushHistoryDB();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the file does not exist yet. notification_image has no key so
        // one notification can hold many URLs, kept in insert order through rowid. The
        // AUTOINCREMENT keys of the help tables give insert order.
        db.execSQL("CREATE TABLE notification (id TEXT PRIMARY KEY, owner_id TEXT, owner_info TEXT, updated INTEGER, "
                + "timestamp INTEGER, seen INTEGER, json TEXT)");
        db.execSQL("CREATE TABLE notification_image (notification_id TEXT NOT NULL, url TEXT NOT NULL)");
        db.execSQL("CREATE TABLE self_protection (id TEXT PRIMARY KEY, kind TEXT, created INTEGER, json TEXT)");
        db.execSQL("CREATE TABLE bt_contact (id INTEGER PRIMARY KEY AUTOINCREMENT, sent INTEGER, created INTEGER, json TEXT)");
        db.execSQL("CREATE TABLE event_notification (time INTEGER)");
        db.execSQL("CREATE TABLE intro_help (pos INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)");
        db.execSQL("CREATE TABLE intro_health_help (pos INTEGER PRIMARY KEY AUTOINCREMENT, language TEXT, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ------------------------------------------------------------------ notifications

    /**
     * Stores the notification, or for one already stored takes the new timestamp and seen state
     * and the fields the item carries.
     */
    public synchronized void insertOrUpdateHotelNotificationAndImageUrls(NotificationItem item) {
        // Items without a notification or a notification id are ignored.
        if (item == null || item.getNotification() == null || item.getNotification().getId() == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        Notification n = item.getNotification();
        // When the id is already stored, the stored object is the base. Only a non-null owner id
        // or owner info and a non-zero updated value from the incoming notification overwrite it,
        // and its other fields keep their stored values. For example, stored updated 100 and
        // incoming 0 keeps 100.
        Notification stored = readNotification(db, n.getId());
        Notification merged = stored != null ? stored : n;
        if (stored != null) {
            if (n.getOwnerId() != null) {
                merged.setOwnerId(n.getOwnerId());
            }
            if (n.getOwnerInfo() != null) {
                merged.setOwnerInfo(n.getOwnerInfo());
            }
            if (n.getUpdated() != 0) {
                merged.setUpdated(n.getUpdated());
            }
        }
        ContentValues values = new ContentValues();
        values.put("id", merged.getId());
        values.put("owner_id", merged.getOwnerId());
        values.put("owner_info", merged.getOwnerInfo());
        values.put("updated", merged.getUpdated());
        // Timestamp and seen always come from the item, not from the stored row. A null timestamp
        // becomes the current time, and a null or false seen is stored as 0.
        values.put("timestamp", item.timestamp != null ? item.timestamp : System.currentTimeMillis());
        values.put("seen", Boolean.TRUE.equals(item.seen) ? 1 : 0);
        values.put("json", gson.toJson(merged));
        // The notification row and its image list are written in one transaction, so a failure
        // leaves neither changed.
        db.beginTransaction();
        try {
            db.insertWithOnConflict("notification", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // The stored URLs are replaced only when the incoming notification brings a non-empty
            // list; a null or empty list keeps the old URLs.
            if (n.getImageUrls() != null && !n.getImageUrls().isEmpty()) {
                db.delete("notification_image", "notification_id = ?", new String[]{merged.getId()});
                for (String url : n.getImageUrls()) {
                    ContentValues image = new ContentValues();
                    image.put("notification_id", merged.getId());
                    image.put("url", url);
                    db.insert("notification_image", null, image);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private Notification readNotification(SQLiteDatabase db, String id) {
        Cursor c = db.rawQuery("SELECT json FROM notification WHERE id = ?", new String[]{id});
        try {
            return c.moveToFirst() ? gson.fromJson(c.getString(0), Notification.class) : null;
        } finally {
            c.close();
        }
    }

    private List<String> readImageUrls(SQLiteDatabase db, String id) {
        List<String> urls = new ArrayList<>();
        // rowid order returns the URLs in the order they were inserted, which is the order of the
        // notification's list.
        Cursor c = db.rawQuery("SELECT url FROM notification_image WHERE notification_id = ? ORDER BY rowid", new String[]{id});
        try {
            while (c.moveToNext()) {
                urls.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return urls;
    }

    public synchronized boolean isHotelNotificationExistInDB(String id) {
        if (id == null) {
            return false;
        }
        Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM notification WHERE id = ?", new String[]{id});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public synchronized NotificationItem getHistoryHotelNotificationItem(String id) {
        SQLiteDatabase db = getReadableDatabase();
        // Timestamp and seen are read from their own columns, which hold the values written by the
        // last insertOrUpdate call.
        Cursor c = db.rawQuery("SELECT json, timestamp, seen FROM notification WHERE id = ?", new String[]{id});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            NotificationItem item = new NotificationItem();
            item.setNotification(gson.fromJson(c.getString(0), Notification.class));
            item.setTimestamp(c.getLong(1));
            item.seen = c.getInt(2) != 0;
            return item;
        } finally {
            c.close();
        }
    }

    /** The newest update time of the stored notifications (0 when none). */
    public synchronized long getMaxTimestamp() {
        // MAX over an empty table still returns one row holding NULL, hence the isNull check that
        // yields 0. The value is the largest updated field, not the stored timestamp.
        Cursor c = getReadableDatabase().rawQuery("SELECT MAX(updated) FROM notification", null);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Works in the default time zone. For example, a time on the 15th at 14:30 becomes the 1st of
     * the same month at 00:00:00.000.
     */
    private static long monthStart(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Runs one extra query for the image URLs of each notification it converts.
     */
    private NotificationHistoryData toHistoryData(SQLiteDatabase db, Notification n) {
        NotificationHistoryData d = new NotificationHistoryData();
        d.setId(n.getId());
        d.setOwnerId(n.getOwnerId());
        d.setOwnerInfo(n.getOwnerInfo());
        d.setTitle(n.getTitle());
        d.setDescription(n.getDescription());
        d.setUpdated(n.getUpdated());
        d.setMonth(monthStart(n.getUpdated()));
        d.setImageUrls(readImageUrls(db, n.getId()));
        d.setGuiViewType(0);
        d.setExpanded(true);
        return d;
    }

    public synchronized NotificationHistoryData getNotificationHistoryData(String id) {
        SQLiteDatabase db = getReadableDatabase();
        Notification n = readNotification(db, id);
        return n != null ? toHistoryData(db, n) : null;
    }

    /**
     * The stored notifications (type 0, shown expanded), newest first, grouped under headers of
     * type 2: by owner (viewMode "ownerId") or by month ("month").
     */
    public synchronized List<NotificationHistoryData> getAllNotifications(String viewMode) {
        SQLiteDatabase db = getReadableDatabase();
        List<NotificationHistoryData> items = new ArrayList<>();
        // Rows come newest updated first. The LinkedHashMap keeps keys in first-seen order, so
        // groups are ordered by their newest item and each group stays newest first.
        Cursor c = db.rawQuery("SELECT json FROM notification ORDER BY updated DESC", null);
        try {
            while (c.moveToNext()) {
                items.add(toHistoryData(db, gson.fromJson(c.getString(0), Notification.class)));
            }
        } finally {
            c.close();
        }
        // Any viewMode other than "month" groups by owner id. A null owner id becomes the key
        // "null".
        boolean byMonth = "month".equals(viewMode);
        Map<String, List<NotificationHistoryData>> groups = new LinkedHashMap<>();
        for (NotificationHistoryData item : items) {
            String key = byMonth ? String.valueOf(item.getMonth()) : String.valueOf(item.getOwnerId());
            List<NotificationHistoryData> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(key, group);
            }
            group.add(item);
        }
        List<NotificationHistoryData> result = new ArrayList<>();
        for (List<NotificationHistoryData> group : groups.values()) {
            // Each header copies its fields from the group's newest item. For example, owner items
            // A(300), B(200), A(100) give header_A, A300, A100, header_B, B200.
            NotificationHistoryData first = group.get(0);
            NotificationHistoryData header = new NotificationHistoryData();
            header.setId("header_" + (byMonth ? first.getMonth() : first.getOwnerId()));
            header.setOwnerId(first.getOwnerId());
            header.setOwnerInfo(first.getOwnerInfo());
            header.setMonth(first.getMonth());
            header.setUpdated(first.getUpdated());
            header.setGuiViewType(2);
            header.setExpanded(true);
            result.add(header);
            result.addAll(group);
        }
        return result;
    }

    // ------------------------------------------------------------------ self protection

    public synchronized void insertOrUpdateSelfProtectionItem(SelfProtectionData data) {
        if (data == null || data.getId() == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        // A new id gets the current time. A replaced id keeps its first created time, so
        // oldest-first ordering and the age-based deletes count from the first store.
        long created = System.currentTimeMillis();
        Cursor c = db.rawQuery("SELECT created FROM self_protection WHERE id = ?", new String[]{data.getId()});
        try {
            if (c.moveToFirst()) {
                created = c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("id", data.getId());
        values.put("kind", data.getParam5());
        values.put("created", created);
        values.put("json", gson.toJson(data));
        // REPLACE rewrites the whole row, including kind, so changing param5 moves the item to
        // another kind.
        db.insertWithOnConflict("self_protection", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized SelfProtectionData getSelfProtectionData(String id) {
        if (id == null) {
            return null;
        }
        Cursor c = getReadableDatabase().rawQuery("SELECT json FROM self_protection WHERE id = ?", new String[]{id});
        try {
            return c.moveToFirst() ? gson.fromJson(c.getString(0), SelfProtectionData.class) : null;
        } finally {
            c.close();
        }
    }

    /** Returns the number of rows deleted (1 when the item existed). */
    public synchronized int deleteSelfProtectionData(String id) {
        return getWritableDatabase().delete("self_protection", "id = ?", new String[]{id});
    }

    private ArrayList<SelfProtectionData> byKind(String kind) {
        ArrayList<SelfProtectionData> result = new ArrayList<>();
        // created ascending gives oldest first. The kind filter runs in SQL, while param filters
        // are applied afterwards in Java.
        Cursor c = getReadableDatabase().rawQuery("SELECT json FROM self_protection WHERE kind = ? ORDER BY created", new String[]{kind});
        try {
            while (c.moveToNext()) {
                result.add(gson.fromJson(c.getString(0), SelfProtectionData.class));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /** The items of one kind (param5: "settings", "pillsetting", "reminder" ...), oldest first. */
    public synchronized ArrayList<SelfProtectionData> getAllSelfProtectionItems(String kind) {
        return byKind(kind);
    }

    /** Reminders for the given source (param6), or all of them for null; oldest first. */
    public synchronized ArrayList<SelfProtectionData> getReminders(String source) {
        ArrayList<SelfProtectionData> result = new ArrayList<>();
        for (SelfProtectionData r : byKind("reminder")) {
            // Filtering on param6 happens in memory after all reminders have been read.
            if (source == null || source.equals(r.getParam6())) {
                result.add(r);
            }
        }
        return result;
    }

    private static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            // A new formatter is made on each call, so no formatter instance is shared between
            // threads. Null or unparseable text gives null.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The latest reminder given for the source (param6), by its time (param3). */
    public synchronized SelfProtectionData getLastReminder(String source) {
        SelfProtectionData last = null;
        Date lastDate = null;
        for (SelfProtectionData r : getReminders(source)) {
            Date d = parseDate(r.getParam3());
            // Reminders whose param3 does not parse are skipped. Because after is strict, equal
            // times keep the earlier-created reminder. The result is null when none parse.
            if (d != null && (lastDate == null || d.after(lastDate))) {
                last = r;
                lastDate = d;
            }
        }
        return last;
    }

    /** True when a reminder for the pill was stored within the last minute. */
    public synchronized boolean wasStoredPillReminderJustNow(String pillId) {
        long now = System.currentTimeMillis();
        // Looks only at reminders with source "pills" and matches the pill on param7. The age
        // comes from param3, not from the created column.
        for (SelfProtectionData r : getReminders("pills")) {
            if (pillId != null && pillId.equals(r.getParam7())) {
                Date d = parseDate(r.getParam3());
                // A gap under 60,000 ms counts. For example, 45,000 ms gives true and 60,000 ms
                // does not. A param3 later than now gives a negative gap, which also counts.
                if (d != null && now - d.getTime() < 60 * 1000L) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The recorded locations, oldest first. */
    public synchronized List<SelfProtectionData> getLocations() {
        return byKind("location");
    }

    /** The contacts whose start time (param3) is after the date. */
    public synchronized List<SelfProtectionData> getContactsStartedAfterDate(Date date) {
        List<SelfProtectionData> result = new ArrayList<>();
        for (SelfProtectionData contact : byKind("contact")) {
            Date started = parseDate(contact.getParam3());
            // A null date returns every contact, even those whose param3 does not parse. Otherwise
            // the check is strictly after the date.
            if (date == null || (started != null && started.after(date))) {
                result.add(contact);
            }
        }
        return result;
    }

    private void deleteOlderThan(String kind, int days) {
        // For example, days = 14 gives a limit 1,209,600,000 ms before now. Age is measured from
        // the created column. The limit is bound as text, and the column's INTEGER affinity makes
        // SQLite compare it as a number.
        long limit = System.currentTimeMillis() - days * DAY_MS;
        getWritableDatabase().delete("self_protection", "kind = ? AND created < ?", new String[]{kind, String.valueOf(limit)});
    }

    public synchronized void deleteOldReminders(int days) {
        deleteOlderThan("reminder", days);
    }

    public synchronized void deleteOldContacts(int days) {
        deleteOlderThan("contact", days);
    }

    public synchronized void deleteOldLocations(int days) {
        deleteOlderThan("location", days);
    }

    /** Notes that an event notification was shown now. */
    public synchronized void insertOrUpdateEventNotification() {
        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        // Adds a new row on each call, and earlier rows stay.
        getWritableDatabase().insert("event_notification", null, values);
    }

    // ------------------------------------------------------------------ Bluetooth contacts

    public synchronized List<BTContactData> fetchAllNotSentToServerContacts() {
        List<BTContactData> result = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT json FROM bt_contact WHERE sent = 0 ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                result.add(gson.fromJson(c.getString(0), BTContactData.class));
            }
        } finally {
            c.close();
        }
        return result;
    }

    public synchronized void insertBTContactAsSentToServer(BTContactData contact) {
        ContentValues values = new ContentValues();
        // Contacts stored through this method are written with sent = 1 and the current time as
        // created.
        values.put("sent", 1);
        values.put("created", System.currentTimeMillis());
        values.put("json", gson.toJson(contact));
        getWritableDatabase().insert("bt_contact", null, values);
    }

    public synchronized void deleteOldBTContacts(int days) {
        long limit = System.currentTimeMillis() - days * DAY_MS;
        // Age is measured from the row's created time, in the same way as deleteOlderThan.
        getWritableDatabase().delete("bt_contact", "created < ?", new String[]{String.valueOf(limit)});
    }

    // ------------------------------------------------------------------ intro help

    public synchronized void deleteAllRowsInIntroHelp() {
        getWritableDatabase().delete("intro_help", null, null);
    }

    public synchronized void insertOrUpdateIntroHelp(HelpData data) {
        ContentValues values = new ContentValues();
        values.put("json", gson.toJson(data));
        // Always appends a row. The pos key preserves the order of calls, so replacing the list
        // means calling deleteAllRowsInIntroHelp first.
        getWritableDatabase().insert("intro_help", null, values);
    }

    public synchronized List<HelpData> getAllIntroHelpRows() {
        return readHelp("SELECT json FROM intro_help ORDER BY pos");
    }

    public synchronized void deleteAllRowsInIntroHealthHelp() {
        getWritableDatabase().delete("intro_health_help", null, null);
    }

    public synchronized void insertOrUpdateIntroHealthHelp(HelpData data, String language) {
        ContentValues values = new ContentValues();
        // The language is stored, but getAllIntroHealthHelpRows returns rows of every language.
        values.put("language", language);
        values.put("json", gson.toJson(data));
        getWritableDatabase().insert("intro_health_help", null, values);
    }

    public synchronized List<HelpData> getAllIntroHealthHelpRows() {
        return readHelp("SELECT json FROM intro_health_help ORDER BY pos");
    }

    private List<HelpData> readHelp(String sql) {
        List<HelpData> result = new ArrayList<>();
        // Called only with the fixed queries of the two help getters. Rows decode to HelpData in
        // pos order.
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        try {
            while (c.moveToNext()) {
                result.add(gson.fromJson(c.getString(0), HelpData.class));
            }
        } finally {
            c.close();
        }
        return result;
    }
}
