/*
 * Keeps app objects in a local SQLite database. Each object is serialized to JSON with Gson and
 * stored as one row of the objwatch table, keyed by a ukey built from its type name and id. Side
 * tables index selected fields of contacts, wifis, POI tags, journal trackers, user actions and
 * wifi tickets. Writes enter through putObjects, which sorts incoming boxes into stores, status
 * updates and deletions, writes rows in batches through insertObjectBatch, then refreshes the side
 * tables through putTypedParams or clears them through deleteObjects and deleteObjectParams. Reads
 * rebuild objects from the stored JSON by type, and fillObjects turns a multi-group request into
 * one tagged SQL query. Every JSON conversion borrows a Gson from a shared pool through obtainGson
 * and returnGson, and a key/JSON cache table and a sync table sit alongside.
 */
package app.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.model.Business;
import com.cyrotia.model.DataBox;
import com.cyrotia.model.Destination;
import com.cyrotia.model.Journal;
import com.cyrotia.model.ObjBox;
import com.cyrotia.model.ObjGr;
import com.cyrotia.model.ObjRq;
import com.cyrotia.model.SPoi;
import com.cyrotia.model.data.Rcond;
import com.cyrotia.model.data.Rparam;
import com.cyrotia.model.data.Rtable;
import com.cyrotia.model.data.Rtfield;
import com.cyrotia.model.user.User;
import com.cyrotia.model.user.UserAct;
import com.cyrotia.mtg.model.misc.WebMessage;
import com.cyrotia.mtg.model.misc.WebResp;
import com.cyrotia.mtg.model.mobile.Tracker;
import com.cyrotia.mtg.model.mobile.contact.Contact;
import com.cyrotia.mtg.model.mobile.contact.Wifi;
import sync.SyncUtils;
import wifimodel.Provider2;
import wifimodel.WiTicket;

import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Opens the file named by DB_FILE_NAME at version DB_VERSION. onCreate builds the whole schema in
 * one pass and onUpgrade does nothing, so raising DB_VERSION leaves the tables of an existing file
 * as they are.
 */
public final class ObjectDatabase extends SQLiteOpenHelper {

    /**
     * Must hold an AGApplication.AppSession before fillObjects runs, because that method casts it
     * to read the current user id.
     */
    public static AppContext appState;

    private static final int DB_VERSION = 1;
    public static final String DB_FILE_NAME = "TGDB_test.db";

    public static ObjectDatabase instance;

    /**
     * Zero-length template handed to toArray in toSqlArgs, so the result is typed String[].
     */
    public static final String[] EMPTY_ARGS = {};

    /**
     * Shared source of randomness for randomKey.
     */
    public static final SecureRandom random = new SecureRandom();

    /**
     * Type tokens used by the WebResp deserializer in gsonBuilder: the whole response type and,
     * for its ferr entry, a map from names to WebMessage.
     */
    public static Type webRespType = new TypeToken<WebResp>() {
    }.getType();
    public static Type webMessageMapType = new TypeToken<HashMap<String, WebMessage>>() {
    }.getType();

    /**
     * Table metadata looked up by name; objwatchTable checks it before building its own
     * description.
     */
    public static HashMap<String, Rtable> tables = new HashMap<>();


    /**
     * Turns the numbered filter parameters collected for fillObjects into positional arguments for
     * rawQuery. Keys must run from 1 to params.size() with no gaps, since position i reads
     * params.get(i), and every value must be a String or the cast fails. A string parameter with
     * the like operation is wrapped in percent signs, so ber becomes %ber% and matches any text
     * containing it. An empty map returns null, which rawQuery accepts as no arguments.
     */
    public static String[] toSqlArgs(HashMap<Integer, Rparam> params) {
        if (params.size() == 0) return null;

        ArrayList<String> listArgs = new ArrayList<>();
        for (int i = 1; i <= params.size(); i++) {
            Rparam p = params.get(i);
            String v = null;
            if (p.getType() == Rtfield.DBTYPES.stri) {
                if (p.getOperation() == Rcond.OPERATIONS.like) {
                    v = "%" + (String) params.get(i).getValue() + "%";
                } else
                    v = (String) params.get(i).getValue();
            } else {
                v = (String) params.get(i).getValue();
            }
            listArgs.add(v);
        }

        return listArgs.toArray(EMPTY_ARGS);
    }

    /**
     * Builds a configured GsonBuilder. obtainGson calls it whenever the pool is empty, so every
     * pooled Gson carries these adapters.
     */
    public static GsonBuilder gsonBuilder() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Reads timestamps as epoch milliseconds, so 1000 becomes one second past the epoch. A
        // value that is not a number is logged and yields null instead of failing the whole parse.
        gsonBuilder.registerTypeAdapter(Timestamp.class, new JsonDeserializer<Timestamp>() {
            @Override
            public Timestamp deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                try {
                    return new Timestamp(json.getAsLong());
                } catch (Exception ex) {
                    log("WRONG java.sql.Timestamp : json " + json.getAsString());
                }
                return null;
            }
        });
        // Writes a timestamp as its millisecond count, the same form the deserializer above reads
        // back.
        gsonBuilder.registerTypeAdapter(Timestamp.class, new JsonSerializer<Timestamp>() {
            @Override
            public JsonElement serialize(Timestamp src, Type typeOfT, JsonSerializationContext context) {
                return src == null ? null : new JsonPrimitive(src.getTime());
            }
        });

        // WebResp is read as a map. When its ferr entry arrives as a LinkedTreeMap, which is how
        // Gson represents an untyped JSON object, it is converted again into a map of WebMessage
        // values so callers get typed messages.
        gsonBuilder.registerTypeAdapter(WebResp.class, new JsonDeserializer<WebResp>() {
            @Override
            public WebResp deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                JsonObject jsonObject = json.getAsJsonObject();
                WebResp obj = context.deserialize(json, webRespType);

                if (obj.get("ferr") != null && obj.get("ferr") instanceof LinkedTreeMap) {
                    obj.put("ferr", context.deserialize(jsonObject.get("ferr"), webMessageMapType));
                }
                return obj;
            }
        });

        return gsonBuilder;
    }

    /**
     * Alphabet that randomKey draws from.
     */
    private static final String symbolz = "0123456789abcdefghiklmnopqrstuvwxyz";

    /**
     * Each of the length characters is drawn independently and uniformly from symbolz. A length of
     * 0 or less returns an empty string.
     */
    public static String randomKey(int length) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++)
            sb.append(symbolz.charAt(random.nextInt(symbolz.length())));
        return sb.toString();
    }


    /**
     * Describes three objwatch columns (type, destination_id, title) under the property names used
     * by request filters and sort orders. fillObjects passes the result to Rtable.makeRelConds and
     * makeRelOrder.
     */
    public static Rtable objwatchTable() {
        Rtable table = tables.get("objwatch");
        if (table != null) return table;

        table = new Rtable();
        table.setName("objwatch");

        Rtfield field = new Rtfield();
        field.setName("type");
        field.setTitle("type");
        field.setFtype(Rtfield.FTYPES.stri);
        field.setDbtype(Rtfield.DBTYPES.stri);
        field.setDbfield("type");
        table.getFields().add(field);

        field = new Rtfield();
        field.setName("destinationId");
        field.setTitle("destinationId");
        field.setFtype(Rtfield.FTYPES.stri);
        field.setDbtype(Rtfield.DBTYPES.stri);
        // The property name differs from the column here: destinationId is mapped to the
        // destination_id column.
        field.setDbfield("destination_id");
        table.getFields().add(field);

        field = new Rtfield();
        field.setName("title");
        field.setTitle("title");
        field.setFtype(Rtfield.FTYPES.stri);
        field.setDbtype(Rtfield.DBTYPES.stri);
        field.setDbfield("title");
        table.getFields().add(field);

        return table;
    }

    /**
     * Writes to the Android debug log under tag SQLI.
     */
    public static void log(final String msg) {
        Log.d("SQLI", msg);
    }

    /**
     * Quotes a value as an SQL string literal with inner single quotes doubled, for the statements
     * below that splice keys into IN lists. A null value becomes the quoted text null.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    // pool of reusable Gson instances: free ones and ones handed out
    public static ArrayList gsonPool = new ArrayList();
    /**
     * Instances currently lent out. returnGson puts an instance back in the pool only if it is
     * found here.
     */
    public static ArrayList gsonInUse = new ArrayList();

    /**
     * Lends a Gson instance. If no free one exists, a new one is built from gsonBuilder; then the
     * first free instance moves to the in-use list. Most callers give it back with returnGson in a
     * finally block. The pool has no upper bound: once more than 50 instances are lent, a message
     * is logged and a new one is still created.
     */
    public static Gson obtainGson() {
        if (gsonPool.size() == 0) {
            Gson gson = gsonBuilder().create();
            gsonPool.add(gson);
            if (gsonInUse.size() > 50) {
                log("Too namy GSONs" + gsonInUse.size());
            }
        }

        Gson gson = (Gson) gsonPool.remove(0);
        gsonInUse.add(gson);
        return gson;
    }

    /**
     * An instance missing from the in-use list, such as one returned a second time, is ignored
     * rather than added to the pool twice.
     */
    public static void returnGson(Gson gson) {
        if (gsonInUse.remove(gson)) {
            gsonPool.add(gson);
        }
    }

    /**
     * SQLiteOpenHelper opens lazily. No file is touched until getReadableDatabase or
     * getWritableDatabase is first called, and that first call runs onCreate for a new file.
     */
    public ObjectDatabase(Context context) {
        super(context, DB_FILE_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // sync holds one row per (ogroup, oid) pair; the unique constraint rejects a second row
        // for the same pair.
        db.execSQL("CREATE TABLE `sync` ( `ogroup` varchar(32) NOT NULL, `oid` varchar(32) NOT NULL, `status` tynyint NOT NULL, `stamp` integer NOT NULL, `stupdate` integer NOT NULL, `title` varchar(128), `data` text,  unique (ogroup,oid));");

        // objwatch stores each object's JSON in data under primary key ukey, so insert or replace
        // with the same ukey overwrites the row. The other columns copy fields out of the object
        // so they can be filtered and sorted on.
        db.execSQL("CREATE TABLE `objwatch` ( `type` varchar(32) NOT NULL, `id` varchar(64) NOT NULL, `ogroup` varchar(32), `oid` varchar(32), `prntype` varchar(32), `prnid` varchar(32), `extid` varchar(64), `status` tynyint NOT NULL, `stamp` integer, `data` text, `ukey` varchar(128) NOT NULL, `destination_id` varchar(32), `title` text, `description` text, `lat` double, `lng` double, `lat_ix` integer, `lng_ix` integer,  PRIMARY KEY (ukey));");
        db.execSQL("CREATE INDEX objwatch_type ON objwatch(type);");
        db.execSQL("CREATE INDEX objwatch_ogroup ON objwatch(ogroup);");
        db.execSQL("CREATE INDEX objwatch_oid ON objwatch(oid);");
        db.execSQL("CREATE INDEX objwatch_stamp ON objwatch(stamp);");
        db.execSQL("CREATE INDEX objwatch_destination_id ON objwatch(destination_id);");
        db.execSQL("CREATE INDEX objwatch_title ON objwatch(title);");

        // row numbers used to tag each requested group in a combined query
        db.execSQL("create table obj_x ( id int(11) not null);");
        // Sixteen values, 0 to 15. fillObjects tags request group i with x.id=i, so a group at
        // index 16 or above can match no row.
        db.execSQL("insert into obj_x values (0),(1),(2),(3),(4),(5),(6),(7),(8),(9),(10),(11),(12),(13),(14),(15);");

        // cache keeps one JSON text per key; time defaults to the moment of insertion.
        db.execSQL("CREATE TABLE `cache` (  `object_key` varchar(255) NOT NULL, `json` text NOT NULL, `time` TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (object_key) );");

        // prm_ tables hold one row per object keyed by ukey. lst_ tables hold one row per list
        // element and are indexed on ukey, which serves the delete-then-reinsert done in
        // putTypedParams.
        db.execSQL("create table prm_Contact(ukey varchar(64) NOT NULL,destinationId varchar(32),street varchar(255),postCode varchar(16),email varchar(64),web varchar(128),parentId varchar(32),parentType varchar(16),PRIMARY KEY (ukey))");
        db.execSQL("CREATE TABLE lst_Contact_wifis (ukey varchar(64) NOT NULL,destinationId varchar(32),parentId varchar(32),parentType varchar(16),conftype varchar(16),wifiConn varchar(16),name varchar(64),wkey varchar(64),providerId varchar(32) );");
        db.execSQL("CREATE INDEX lst_Contact_wifis_ukey ON lst_Contact_wifis(ukey);");

        // One row per tag key of an SPoi, indexed both by owner and by tag.
        db.execSQL("CREATE TABLE lst_SPoi_tagKeys (ukey varchar(64) NOT NULL,tkey varchar(255) NOT NULL );");
        db.execSQL("CREATE INDEX lst_SPoi_tagKeys_ukey ON lst_SPoi_tagKeys(ukey);");
        db.execSQL("CREATE INDEX lst_SPoi_tagKeys_tkey ON lst_SPoi_tagKeys(tkey);");

        // One row per tracker of a journal. time identifies the tracker inside its journal, and
        // objectId is matched when trackers are removed across journals.
        db.execSQL("CREATE TABLE lst_Journal_trackersList (  `ukey` varchar(64) NOT NULL,  `time` integer NOT NULL,  `objectId` varchar(128),  `title` varchar(255) );");
        db.execSQL("CREATE INDEX lst_Journal_trackersList_ukey ON lst_Journal_trackersList(ukey);");

        // One row per user action, indexed on ukey.
        db.execSQL("CREATE TABLE prm_UserAct (ukey varchar(64) NOT NULL, uatype varchar(16) NOT NULL, name varchar(128) NOT NULL, value varchar(128))");
        db.execSQL("CREATE INDEX prm_UserAct_ukey ON prm_UserAct(ukey);");

        // One row per wifi ticket, keyed by ukey; loadContactsByDestination filters it by
        // destinationId.
        db.execSQL("create table prm_WiTicket(ukey varchar(64) NOT NULL,destinationId varchar(32),partnerId varchar(32),businessId varchar(32),wifiId varchar(64),wifiConnId varchar(64),providerId varchar(64),PRIMARY KEY (ukey))");
    }

    /**
     * Only schema version 1 exists, so nothing is migrated here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Binds the fifteen placeholders of the insert in insertObjectBatch in that statement's column
     * order. The ukey comes from SyncUtils.ukey(objGroup, id), and insertObjectBatch passes the
     * box type as objGroup. Null parameters are not bound; because the caller clears bindings
     * first, they are stored as SQL NULL. The data parameter carries the destination id and goes
     * to destination_id (12), while the payload itself is serialized again into column 10. stamp
     * is unboxed, so a null stamp throws.
     */
    public static void bindObjectRow(SQLiteStatement statement, Gson gson, String objGroup, String id, String oGroup, String oid, String prnType, String prnId, String extId, int status, Long stamp, String data, String title, Object obj) {
        String ukey = SyncUtils.ukey(objGroup, id);
        statement.bindString(1, objGroup);
        statement.bindString(2, id);
        if (oGroup != null)
            statement.bindString(3, oGroup);
        if (oid != null)
            statement.bindString(4, oid);

        if (prnType != null)
            statement.bindString(5, prnType);

        if (prnId != null)
            statement.bindString(6, prnId);

        if (extId != null)
            statement.bindString(7, extId);

        statement.bindLong(8, status);
        statement.bindLong(9, stamp);
        statement.bindString(10, gson.toJson(obj));
        statement.bindString(11, ukey);

        // fill destination_id for all and title if exists
        if (data != null)
            statement.bindString(12, data);
        if (title != null)
            statement.bindString(13, title);

        // Only SPoi rows get coordinates, and only when both latitude and longitude are non-zero.
        // A point with latitude 0 or longitude 0 keeps NULL coordinates.
        if (obj.getClass() == SPoi.class) {
            SPoi p = (SPoi) obj;
            if (p.getLng() != 0 && p.getLat() != 0) {
                statement.bindDouble(14, p.getLat());
                statement.bindDouble(15, p.getLng());
            }
        }

    }

    // copy value from cursor to box
    public static void readBox(Cursor cursor, ObjBox box) {

        // Columns are read by name, so the cursor must come from a query returning every objwatch
        // column named here, as select * does. A NULL ogroup leaves the group unset, and a value
        // that is not a GROUP name makes valueOf throw.
        box.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
        box.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
        String s = cursor.getString(cursor.getColumnIndexOrThrow("ogroup"));
        if (s != null)
            box.setGroup(ObjGr.GROUP.valueOf(s));
        box.setGroupId(cursor.getString(cursor.getColumnIndexOrThrow("oid")));
        box.setPrnType(cursor.getString(cursor.getColumnIndexOrThrow("prntype")));
        box.setPrnId(cursor.getString(cursor.getColumnIndexOrThrow("prnid")));
        box.setExtId(cursor.getString(cursor.getColumnIndexOrThrow("extid")));

        box.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));

        box.setStamp(cursor.getLong(cursor.getColumnIndexOrThrow("stamp")));
    }

    /**
     * Reads a sync row into a RequestItem. The data JSON becomes the attachment only for the DST,
     * HTL and USR groups, as Destination, Business and User. Any other group, or empty data,
     * leaves attachments as it was. The url must be non-null once data is present, since equals is
     * called on it.
     */
    public static void readObjRef(Cursor cursor, RequestItem objectsRef) {
        objectsRef.url = cursor.getString(cursor.getColumnIndexOrThrow("ogroup")); // ogroup
        objectsRef.response = cursor.getString(cursor.getColumnIndexOrThrow("oid")); // oid
        int statusT = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        objectsRef.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("stamp"));
        long stupdate = cursor.getLong(cursor.getColumnIndexOrThrow("stupdate"));
        String stitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));

        String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));

        if (data != null && data.length() > 0) {

            Class clazz = null;

            Gson gson = obtainGson();
            try {
                if (objectsRef.url.equals(ObjGr.GROUP.DST.name())) clazz = Destination.class;
                else if (objectsRef.url.equals(ObjGr.GROUP.HTL.name())) clazz = Business.class;
                else if (objectsRef.url.equals(ObjGr.GROUP.USR.name())) clazz = User.class;

                if (clazz != null) objectsRef.attachments = gson.fromJson(data, clazz);
            } finally {
                returnGson(gson);
            }
        }

    }

    /***  CACHE ***/

    public void putCache(String cacheKey, Object object) {
        // Replaces the entry for cacheKey by deleting the old row first, so passing a null object
        // just removes the entry. Otherwise the object is stored as Gson JSON, and the time column
        // takes its default.
        log("putCacheObject() " + cacheKey);

        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "delete from cache where object_key=?";
        String[] sqlArgs = {cacheKey};
        db.execSQL(sql, sqlArgs);
        if (object == null) return;

        String json = null;
        Gson gson = obtainGson();
        try {
            json = gson.toJson(object);
        } finally {
            returnGson(gson);
        }

        ContentValues cv = new ContentValues();
        cv.put("object_key", cacheKey);
        cv.put("json", json);
        db.insert("cache", null, cv);
    }

    /**
     * Returns the cached object rebuilt from its JSON as clazz. It returns null when the key is
     * null or has no row. The age recorded in the time column is not checked.
     */
    public <K> K getCache(String cacheKey, Class<K> clazz) {
        if (cacheKey == null) return null;

        K result = null;

        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT * FROM cache where object_key=?";
        String[] sqlArgs = {cacheKey};
        Cursor cursor = db.rawQuery(sql, sqlArgs);

        if (cursor == null) return null;

        if (cursor.moveToNext()) {

            String json = cursor.getString(cursor.getColumnIndexOrThrow("json"));

            Gson gson = obtainGson();
            try {
                result = gson.fromJson(json, clazz);
            } finally {
                returnGson(gson);
            }
        }

        return result;
    }

    /**
     * Adds a sync placeholder row with status 5 and zero stamps. A null id is stored as an empty
     * string because oid is NOT NULL. If the pair already exists, the unique constraint rejects
     * the row and SQLiteDatabase.insert returns -1 instead of throwing.
     */
    public void insertSyncRow(String grp, String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ogroup", grp);
        values.put("oid", id != null ? id : "");
        values.put("status", 5);
        values.put("status", 5);
        values.put("stamp", 0);
        values.put("stupdate", 0);

        db.insert("sync", null, values);
    }

    /**
     * Stores an object with stamp 0 through the same path as putObjectWithStamp.
     */
    public void putObjectNoStamp(Object o) {
        putObjectWithStamp(o, 0L);
    }

    /**
     * Wraps one object as a box in the USR group of the current user, with status 2 and the given
     * stamp. It then stores the box through putObjects with fromMessage true, so the object's
     * side-table rows are refreshed too. The box type is the simple class name, which later reads
     * use to find the class again.
     */
    public void putObjectWithStamp(Object object, long stamp) {
        ObjBox ob = new ObjBox();
        ob.setType(object.getClass().getSimpleName());
        ob.setId(ObjBox.getIdAsStr(object));
        ob.setGroup(ObjGr.GROUP.USR);
        ob.setGroupId(HotelInfoPreferences.getUserId());
        ob.setStatus(2);
        ob.setStamp(stamp);
        ObjBox.setObject(ob, object);

        putObjects(new ArrayList<>(Arrays.asList(ob)), true);
    }

    /**
     * Batch form of putObjectNoStamp. Every object gets the USR group, the current user id, status
     * 2 and stamp 0, and all of them go through a single putObjects call. A null or empty list
     * does nothing.
     */
    public <K> void putObjectList(List<K> objects) {
        if (objects == null) return;
        if (objects != null && objects.size() == 0) return;

        ArrayList<ObjBox> list = new ArrayList<>();
        for (K object : objects) {
            ObjBox ob = new ObjBox();
            ob.setType(object.getClass().getSimpleName());
            ob.setId(ObjBox.getIdAsStr(object));
            ob.setGroup(ObjGr.GROUP.USR);
            ob.setGroupId(HotelInfoPreferences.getUserId());
            ob.setStatus(2);
            ob.setStamp(0L);
            ObjBox.setObject(ob, object);

            list.add(ob);
        }

        putObjects(list, true);
    }

    /**
     * Finds the row whose type equals clazz's simple name and whose id equals key, and rebuilds it
     * from its data JSON. It returns null when key is null or no row matches. Only the first
     * matching row is used.
     */
    public <K> K loadObject(String key, Class<K> clazz) {
        log("getObject(" + key + " , " + clazz.getSimpleName());

        if (key == null) return null;

        K result = null;

        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT * FROM objwatch where type=? and id=?";
        String[] sqlArgs = {clazz.getSimpleName(), key};
        Cursor cursor = db.rawQuery(sql, sqlArgs);
        if (cursor == null) return null;

        if (cursor.moveToNext()) {

            String json = cursor.getString(cursor.getColumnIndexOrThrow("data"));

            Gson gson = obtainGson();
            try {
                result = gson.fromJson(json, clazz);
            } finally {
                returnGson(gson);
            }
        }

        return result;
    }

    /**
     * Finds the id of the User row whose group id is the current user id, then loads that row
     * through loadObject. It returns null when no such row is stored.
     */
    public User getUser() {
        log("getUser");

        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT id FROM objwatch where type=? and oid=?";
        String[] sqlArgs = {"User", HotelInfoPreferences.getUserId()};
        Cursor cursor = db.rawQuery(sql, sqlArgs);

        User user = null;
        if (cursor == null) return null;

        if (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            log("getUser has ID : " + id);
            user = loadObject(id, User.class);
        }

        return user;
    }

    /**
     * Loads every objwatch row whose ukey is in the list and picks each row's class from its type
     * column through ObjBox.classByType. One call can therefore return mixed types, and the
     * element type K is unchecked. Rows come back in SQLite's order, not the input order, and
     * unknown ukeys are skipped. An empty list returns null rather than an empty list.
     */
    public <K> List<K> getObjectsByUkeys2(List<String> ukeys) {

        log("getObjectsByUkeys(");

        if (ukeys.size() == 0) {
            return null;
        }

        // Keys are spliced into the IN list as quoted literals; keys a and b'c give 'a','b''c'.
        StringBuffer sbUkeys = new StringBuffer();
        for (String ukey : ukeys) {
            if (sbUkeys.length() > 0) sbUkeys.append(",");
            sbUkeys.append(sqlLiteral(ukey));
        }
        String sql = "SELECT * FROM objwatch where ukey in (" + sbUkeys + ")";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) return null;

        List<K> listObjects = new ArrayList<>();

        Gson gson = obtainGson();
        while (cursor.moveToNext()) {

            String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));

            K o = null;

            Class clazz = ObjBox.classByType(type);

            o = (K) gson.fromJson(data, clazz);

            listObjects.add(o);
        }
        returnGson(gson);

        return listObjects;
    }

    /**
     * Fills the given collections for one destination. Step 1 joins each Contact row with its wifi
     * rows for that destination and with the SPoi rows whose prnid equals the wifi's parentId,
     * giving one result row per matching pair, so a contact with two such pairs is added twice.
     * The POI ukeys and distinct provider ukeys collected there drive steps 2 and 3, and step 4
     * reads wifi tickets by destination. outContacts, outPOIs and outProviders may be null to skip
     * them; outWiTickets must be non-null whenever a ticket exists.
     */
    public void loadContactsByDestination(String destinationId, List<Contact> outContacts, Map<String, SPoi> outPOIs, Map<String, WiTicket> outWiTickets, Map<String, Provider2> outProviders) {

        if (destinationId == null) return;

        ArrayList<String> ukeys = new ArrayList<>();
        HashMap<String, String> hsProviders = new HashMap<>();

        // 1 -  Contact List
        String sqlContact = "select o.data data, poi.ukey poiukey, cwf.providerId providerId from objwatch o left join lst_Contact_wifis cwf on o.ukey=cwf.ukey left join objwatch poi on poi.prnid=cwf.parentId " +
                "where cwf.destinationId=? and poi.prnid is not null and poi.type='SPoi' and o.type='Contact' and o.id is not null";

        String[] sqlArgs = {destinationId};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlContact, sqlArgs);

        Gson gson = obtainGson();
        try {
            while (cursor.moveToNext()) {

                String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));

                String poiUkey = cursor.getString(cursor.getColumnIndexOrThrow("poiukey"));

                String providerId = cursor.getString(cursor.getColumnIndexOrThrow("providerId"));

                ukeys.add(poiUkey);

                // Keys are built as provider ukeys and held as map keys, so each provider is
                // loaded only once however many wifis name it.
                if (providerId != null)
                    hsProviders.put(SyncUtils.ukey(Provider2.class.getSimpleName(), providerId), "");

                if (outContacts != null)
                    outContacts.add(gson.fromJson(data, Contact.class));
            }
        } finally {
            returnGson(gson);
        }

        // 2 - SPOI List
        if (outPOIs != null) {
            // getObjectsByUkeys2 returns null for an empty key list, hence the null check. Each
            // POI is filed under its getParentId value, so two POIs with the same parent keep only
            // the later one.
            List<SPoi> listSPOIs = getObjectsByUkeys2(ukeys);
            if (listSPOIs != null && listSPOIs.size() > 0) {
                for (SPoi p : listSPOIs) {
                    outPOIs.put(p.getParentId(), p);
                }
            }
        }

        // 3 - Provider List
        if (outProviders != null && hsProviders.size() > 0) {
            // Providers are loaded in one query by the ukeys collected in step 1.
            List<Provider2> listProvider2s = getObjectsByUkeys2(new ArrayList<>(hsProviders.keySet()));
            if (listProvider2s != null && listProvider2s.size() > 0) {
                for (Provider2 p : listProvider2s) {
                    outProviders.put(null, p);
                }
            }
        }

        // 4 - WiTicket list
        String sqlWiTickets = "select o.data data from objwatch o left join prm_WiTicket pwt on o.ukey=pwt.ukey where pwt.destinationId=?";
        // Tickets are matched through prm_WiTicket.destinationId. Each ticket is filed under its
        // wifiConnId, so a later ticket with the same connection id replaces an earlier one.
        String[] sqlArgsPriTickets = {destinationId};

        Cursor cursorWiTicket = db.rawQuery(sqlWiTickets, sqlArgsPriTickets);

        gson = obtainGson();
        try {
            while (cursorWiTicket.moveToNext()) {

                String data = cursorWiTicket.getString(cursorWiTicket.getColumnIndexOrThrow("data"));

                WiTicket priTicket = gson.fromJson(data, WiTicket.class);
                outWiTickets.put(priTicket.wifiConnId, priTicket);
            }
        } finally {
            returnGson(gson);
        }
    }

    /**
     * Answers an object request in three queries. It builds one filter that ORs together a branch
     * per requested group, counts the matching objects, selects a page of their ukeys, and then
     * loads and deserializes the full rows into boxes. Paging, sort order and the reported total
     * use only the first group's list settings. Any exception is printed and leaves the objects
     * null.
     */
    public void fillObjects(DataBox response) {
        if (response == null) return;
        // Cleared first, so every early return or failure leaves the response with no objects
        // rather than earlier ones.
        response.setObjects(null);

        ObjRq objRequest = response.getObjRequest();

        if (objRequest == null || objRequest.getGroups() == null || objRequest.getGroups().size() == 0)
            return;

        Rtable rdata = objwatchTable();

        HashMap<String, String> relJoins = new HashMap<>();
        HashMap<Integer, Rparam> relParams = new HashMap<>();

        // Current user id for the USR branch; appState must be an AGApplication.AppSession here.
        String uid = ((AGApplication.AppSession) appState).getUserId();

        Gson gson = obtainGson();

        try {
            // Only rows with status 1 or 2 are returned. For groups [USR, DST with id d1], and
            // spacing aside, the clause becomes: where o.ukey is not null and status in (1,2) and
            // ((oid='u1' and ogroup='USR' and x.id=0) or (oid='d1' and ogroup='DST' and x.id=1)).
            String where = " where o.ukey is not null and status in (1,2) and  ( ";

            String fwhere = null;
            String forder = null;
            ObjGr firstGroup = null;

            HashMap<Integer, ObjGr> key2gr = new HashMap<>();
            HashMap<String, ObjGr> ukeys = new HashMap<>();

            int i = 0;
            for (ObjGr objGroup : objRequest.getGroups()) {

                // Each group becomes one OR branch, tagged with x.id equal to its position, so a
                // selected row can be traced back to the group that matched it.
                if (i > 0) where += " or ";

                boolean incorrectInputData = false;

                if (firstGroup == null) {
                    firstGroup = objGroup;
                }

                where += " (";

                // USR matches the session's user id, DST and HTL match the group's own id, and CMN
                // and PRV match on the group name alone.
                if (objGroup.getGroup() == ObjGr.GROUP.USR) {
                    where += " oid=" + sqlLiteral(uid) + " and ogroup='" + ObjGr.GROUP.USR.name() + "' and x.id=" + i + " ";
                } else if (objGroup.getGroup() == ObjGr.GROUP.DST) {
                    where += " oid=" + sqlLiteral(objGroup.getId()) + " and ogroup='" + ObjGr.GROUP.DST.name() + "' and x.id=" + i + " ";
                } else if (objGroup.getGroup() == ObjGr.GROUP.HTL) {
                    where += " oid=" + sqlLiteral(objGroup.getId()) + " and ogroup='" + ObjGr.GROUP.HTL.name() + "' and x.id=" + i + " ";
                } else if (objGroup.getGroup() == ObjGr.GROUP.CMN) {
                    where += " ogroup='" + ObjGr.GROUP.CMN.name() + "' and x.id=" + i + " ";
                } else if (objGroup.getGroup() == ObjGr.GROUP.PRV) {

                    where += " ogroup='" + ObjGr.GROUP.PRV.name() + "' and x.id=" + i + " ";
                } else {
                    // An unrecognised group adds no condition of its own, so its branch holds only
                    // its filter. With no filter the branch is an empty pair of parentheses, which
                    // SQLite rejects, and the method ends in the catch below.
                    incorrectInputData = true;
                }

                if (objGroup.getRlist() != null && objGroup.getRlist().getFilter() != null) {

                    // relParams and relJoins are shared across all groups. Every filter's
                    // parameters end up in the one argument list built by toSqlArgs, and every
                    // join ends up in the single FROM clause.
                    StringBuffer rConds = Rtable.makeRelConds(objGroup.getRlist().getFilter(), rdata, relParams, relParams.size(), relJoins);
                    fwhere = rConds != null ? rConds.toString() : null;
                    // The filter is tied to the same x.id as its group, and it is joined with and
                    // unless the group added no condition of its own.
                    if (fwhere != null && fwhere.length() > 0)
                        where += (incorrectInputData ? "" : " and ") + "((" + fwhere + ") and x.id=" + i + ") ";
                }
                where += ") ";
                key2gr.put(i, objGroup);
                i++;
            }
            where += " ) ";

            String sqlFrom = null;
            String sqlToBePretty = null;

            if (relJoins.size() > 0) {
                // obj_x is joined on a condition every row meets, so each objwatch row is paired
                // with all sixteen x.id values and can satisfy any group's branch. This is why the
                // selects below use distinct.
                sqlFrom = " from objwatch o left join obj_x x on x.id>=0 ";
                for (Iterator<String> it = relJoins.keySet().iterator(); it.hasNext(); ) {
                    String k = it.next();
                    sqlFrom += " " + k + " ";
                }
            } else {
                sqlFrom = " from objwatch o left join obj_x x on x.id>=0 ";
            }

            sqlToBePretty = sqlFrom + where;

            // sort
            if (firstGroup != null && firstGroup.getRlist() != null) {
                // The sort order comes from the first group's list only. Without one, rows are
                // ordered by ukey, which gives a fixed order for paging.
                StringBuffer rOrder = Rtable.makeRelOrder(firstGroup.getRlist().getOrder(), rdata);
                forder = rOrder != null ? rOrder.toString() : null;
            }
            if (forder != null && forder.length() > 0)
                sqlToBePretty += " order by " + forder;
            else
                sqlToBePretty += " order by o.ukey";

            // The count covers all groups together. The ukey select also returns the x.id tag, so
            // a ukey matching two groups appears twice there, once per tag.
            String sqlCount = "select count(distinct o.ukey) cnt " + sqlToBePretty;
            String sqlUkeys = "select distinct o.ukey, x.id xid " + sqlToBePretty;

            // LIMITS
            if (firstGroup != null && firstGroup.getRlist() != null) {
                if (firstGroup.getRlist().getLimit() > 0) {
                    // Limit and offset apply only to the ukey select, so the total reports the
                    // whole match. With limit 20 and offset 40, rows 41 to 60 of the ordered
                    // result are returned.
                    sqlUkeys += " limit " + firstGroup.getRlist().getLimit() + " offset " + firstGroup.getRlist().getOffset();
                }
                // The total is reset before the queries, so a failure during counting leaves 0
                // rather than an earlier value.
                firstGroup.getRlist().setTotal(0);
            }

            // PARAMS
            String[] sqlArgs = toSqlArgs(relParams);

            log("sqlCount " + sqlCount);
            log("sqlUkeys " + sqlUkeys);

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(sqlCount, sqlArgs);
            int countTotal = 0;
            if (cursor.moveToNext()) {
                countTotal = cursor.getInt(0);
            }

            if (firstGroup != null && firstGroup.getRlist() != null) {
                firstGroup.getRlist().setTotal(countTotal);
            }

            log("countTotal " + countTotal);

            // With no match, the page and row queries are skipped and objects stay null.
            if (countTotal == 0) return;

            cursor = db.rawQuery(sqlUkeys, sqlArgs);

            List<String> listUkeys = new ArrayList<>();
            List<ObjBox> objects = new ArrayList<>();

            while (cursor.moveToNext()) {
                String ukey = cursor.getString(0);
                listUkeys.add(ukey);
                // Each ukey is mapped to the group whose tag it came with. If it came with two
                // tags, the group of the later row wins.
                ukeys.put(ukey, key2gr.get(cursor.getInt(1)));
            }

            log("rs.selected " + listUkeys.size());

            // The page's ukeys are loaded in one IN query. That query has no order by, so the
            // boxes need not follow the page's sort order.
            if (listUkeys.size() > 0) {

                HashMap<String, List<Long>> ukeysx = new HashMap<String, List<Long>>();
                StringBuffer sbUkeys = new StringBuffer("(");

                for (Iterator<String> it = listUkeys.iterator(); it.hasNext(); ) {
                    String us = it.next();
                    if (sbUkeys.length() > 1) sbUkeys.append(",");
                    sbUkeys.append(sqlLiteral(us));
                }

                sbUkeys.append(")");

                String sql2 = "select * from objwatch where ukey in " + sbUkeys;
                log("select2 " + sql2);

                cursor = db.rawQuery(sql2, null);
                while (cursor.moveToNext()) {
                    String ukey = cursor.getString(cursor.getColumnIndexOrThrow("ukey"));
                    ObjBox objBox = new ObjBox();
                    // readBox copies the box columns; then the payload class is chosen from the
                    // stored type name and the object is attached to the box.
                    readBox(cursor, objBox);
                    objects.add(objBox);

                    String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
                    Class clazz = ObjBox.classByType(objBox.getType());

                    Object o = gson.fromJson(data, clazz);

                    ObjBox.setObject(objBox, o);

                    ObjGr objGr = ukeys.get(ukey);

                }
                log("select2.objects " + objects.size() + " , countRelations=0");
            }

            log("objects get data " + objects.size());
            // objects stays null rather than empty when nothing was loaded.
            if (objects.size() > 0) response.setObjects(objects);

        } catch (Exception exz) {
            // Any SQL or parse failure is printed and swallowed. Callers then see null objects
            // and, if the failure came after counting, the total already set.
            exz.printStackTrace();
        } finally {
            returnGson(gson);
        }
    }

    /**
     * Rebuilds the side-table rows for a portion of objects of one type, keyed by ukey; putObjects
     * passes at most 100 objects per call. List tables (SPoi tag keys, contact wifis, journal
     * trackers) are replaced by deleting all rows of the given ukeys and inserting the current
     * elements, while single-row tables use insert or replace. Business objects are only logged.
     * fromEvent enables the journal cleanup across other journals.
     */
    public void putTypedParams(String objectType, Map<String, Object> objects, boolean fromEvent) {
        if (objects == null) return;
        if (objects != null && objects.size() == 0) return;

        log("putObjParamsPortion " + objectType + ", " + objects.size());

        if (objectType.equals(Business.class.getSimpleName())) {

            log("putObjParamsBusiness()");

        } else if (objectType.equals(SPoi.class.getSimpleName())) {

            log("putObjParamsSPoi()");

            if (objects.size() == 0) return;
            log("putObjParamsSPoi : " + objects.size());

            StringBuffer sbUkeys = new StringBuffer();
            HashMap<String, SPoi> tagKeys = new HashMap<>();
            SQLiteDatabase db = this.getWritableDatabase();

            Set<String> keySet = objects.keySet();

            for (Iterator<String> itr = keySet.iterator(); itr.hasNext(); ) {

                String ukey = itr.next();
                SPoi o = (SPoi) objects.get(ukey);
                // A null payload is skipped, and because its key never reaches the delete list,
                // its old tag rows stay.
                if (o == null) {
                    log("spoi is NULL2 : " + ukey);
                    continue;
                }
                if (sbUkeys.length() > 0) sbUkeys.append(",");
                sbUkeys.append(sqlLiteral(ukey));

                // Only SPoi with tags are queued for insert. One with an empty tag list has its
                // rows deleted and gets none back.
                if (o.getTagKeys() != null && o.getTagKeys().size() > 0)
                    tagKeys.put(ukey, o);
            }

            if (sbUkeys.length() > 0) {
                String sql = "delete from lst_SPoi_tagKeys where ukey in (" + sbUkeys + ")";

                db.execSQL(sql);
            }

            if (tagKeys.size() > 0) {

                // All tag inserts run in one transaction through one compiled statement, and
                // clearBindings resets the statement between rows.
                db.beginTransaction();
                try {
                    String sql = "insert into lst_SPoi_tagKeys (ukey,tkey) values(?,?)";
                    final SQLiteStatement statement = db.compileStatement(sql);

                    for (Iterator<String> itr = tagKeys.keySet().iterator(); itr.hasNext(); ) {
                        String ukey = itr.next();
                        SPoi o = tagKeys.get(ukey);

                        for (Iterator<String> tgs = o.getTagKeys().iterator(); tgs.hasNext(); ) {
                            String k = tgs.next();

                            statement.clearBindings();
                            statement.bindString(1, ukey);
                            statement.bindString(2, k);
                            statement.execute();
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

            }

        } else if (objectType.equals(Contact.class.getSimpleName())) {

            log("putObjParamsContact()");

            if (objects.size() == 0) return;
            log("putObjParamsContact : " + objects.size());

            StringBuffer sbUkeys = new StringBuffer();
            HashMap<String, Contact> wifis = new HashMap<>();
            SQLiteDatabase db = this.getWritableDatabase();

            // Contact rows are written first, in their own transaction; the wifi delete and the
            // wifi insert follow as separate steps.
            db.beginTransaction();
            try {
                String sql = "insert or replace into prm_Contact (ukey,destinationId,street,postCode,email,web,parentId,parentType) values(?,?,?,?,?,?,?,?)";
                final SQLiteStatement statement = db.compileStatement(sql);

                Set<String> keySet = objects.keySet();

                for (Iterator<String> itr = keySet.iterator(); itr.hasNext(); ) {

                    String ukey = itr.next();

                    Contact o = (Contact) objects.get(ukey);
                    if (o == null) {
                        log("Contact is NULL2 : " + ukey);
                        continue;
                    }
                    if (sbUkeys.length() > 0) sbUkeys.append(",");
                    sbUkeys.append(sqlLiteral(ukey));

                    if (o.getWifis() != null && o.getWifis().size() > 0)
                        wifis.put(ukey, o);

                    statement.clearBindings();
                    statement.bindString(1, ukey);
                    // bindString rejects null, so every contact needs a destination id. Optional
                    // columns are left unbound and stored as NULL.
                    statement.bindString(2, o.getDestinationId());

                    if (o.getStreet() != null)
                        statement.bindString(3, o.getStreet());
                    if (o.getPostCode() != null)
                        statement.bindString(4, o.getPostCode());
                    if (o.getEmail() != null)
                        statement.bindString(5, o.getEmail());
                    if (o.getWeb() != null)
                        statement.bindString(6, o.getWeb());
                    if (o.getParentId() != null)
                        statement.bindString(7, o.getParentId());
                    if (o.getParentType() != null)
                        statement.bindString(8, o.getParentType().name());

                    statement.execute();

                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // The wifi rows of every written contact are dropped, including contacts that now have
            // no wifis, before the current wifis are inserted.
            if (sbUkeys.length() > 0) {
                String sql = "delete from lst_Contact_wifis where ukey in (" + sbUkeys + ")";

                db.execSQL(sql);
            }

            if (wifis.size() > 0) {

                db.beginTransaction();
                try {
                    String sql = "insert into lst_Contact_wifis (ukey,destinationId,parentId,parentType,conftype,wifiConn,name,wkey,providerId) values(?,?,?,?,?,?,?,?,?)";
                    final SQLiteStatement statement = db.compileStatement(sql);

                    for (Iterator<String> itr = wifis.keySet().iterator(); itr.hasNext(); ) {
                        String ukey = itr.next();
                        Contact o = wifis.get(ukey);

                        for (Iterator<Wifi> k = o.getWifis().iterator(); k.hasNext(); ) {

                            Wifi wf = k.next();
                            statement.clearBindings();

                            // The contact's destination, parent id and parent type are copied onto
                            // each wifi row, so loadContactsByDestination can filter and join on
                            // them without reading the contact.
                            statement.bindString(1, ukey);
                            statement.bindString(2, o.getDestinationId());

                            if (o.getParentId() != null)
                                statement.bindString(3, o.getParentId());

                            if (o.getParentType() != null)
                                statement.bindString(4, o.getParentType().name());

                            if (wf.getConftype() != null)
                                statement.bindString(5, wf.getConftype().name());

                            if (wf.getConfwifi() != null)
                                statement.bindString(6, wf.getConfwifi().name());

                            if (wf.getName() != null)
                                statement.bindString(7, wf.getName());

                            if (wf.getWkey() != null)
                                statement.bindString(8, wf.getWkey());

                            if (wf.getProviderId() != null)
                                statement.bindString(9, wf.getProviderId());

                            statement.execute();
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

            }

        } else if (objectType.equals(Journal.class.getSimpleName())) {

            // For faw journals, the trackers stored before this write are compared with the
            // incoming ones to find trackers that were dropped.
            log("putObjParamsJournal()");

            if (objects.size() == 0) return;

            log("putObjParamsJournal : " + objects.size());

            StringBuffer sbUkeys = new StringBuffer();
            StringBuffer sbUkeysFaw = new StringBuffer();

            HashMap<String, Journal> tagKeys = new HashMap<>();

            SQLiteDatabase dbr = this.getReadableDatabase();

            for (Iterator<String> itr = objects.keySet().iterator(); itr.hasNext(); ) {
                String ukey = itr.next();
                Journal journal = (Journal) objects.get(ukey);

                if (journal == null) {
                    log("journal is NULL : " + ukey);
                    continue;
                }

                if (sbUkeys.length() > 0) sbUkeys.append(",");
                sbUkeys.append(sqlLiteral(ukey));

                // Every non-null journal's ukey goes into sbUkeys; faw journals also go into
                // sbUkeysFaw.
                if (journal.getJtype() != Journal.JTYPE.faw) {
                    continue;
                }

                if (sbUkeysFaw.length() > 0) sbUkeysFaw.append(",");
                sbUkeysFaw.append(sqlLiteral(ukey));
            }

            HashMap<String, Long> trackerListFaw = new HashMap<>();

            if (sbUkeysFaw.length() > 0) {
                log("sbUkeysFaw : " + sbUkeysFaw);

                String sql = "select ukey,time from lst_Journal_trackersList where ukey in (" + sbUkeysFaw + ")";

                Cursor cursor = dbr.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    String uk = cursor.getString(0);
                    long tm = cursor.getLong(1);

                    // Stored trackers are keyed as ukey_time, so ukey J1 with time 1700 gives
                    // J1_1700.
                    trackerListFaw.put(uk + "_" + tm, tm);
                }
                log("selected trackerListFaw : " + trackerListFaw);
            }


            HashMap fawJournals = new HashMap<>();

            SQLiteDatabase db = this.getWritableDatabase();

            Set<String> wrockedKeys = objects.keySet();

            for (Iterator<String> itr = wrockedKeys.iterator(); itr.hasNext(); ) {
                String ukey = itr.next();
                Journal jnl = (Journal) objects.get(ukey);
                if (jnl == null) {
                    log("journal is NULL2 : " + ukey);
                    continue;
                }

                if (jnl.getTrackersList() != null && jnl.getTrackersList().size() > 0) {

                    tagKeys.put(ukey, jnl);

                    if (jnl.getJtype() == Journal.JTYPE.faw) {
                        for (Tracker t : jnl.getTrackersList()) {
                            // Trackers still present in the incoming faw journal are removed from
                            // the map, leaving only the dropped ones. Stored times 10, 20 and 30
                            // with incoming times 10 and 30 leave J1_20.
                            trackerListFaw.remove(ukey + "_" + t.getTime());
                        }
                    }

                }

                // faw journals are kept by ukey so the cleanup below can compare user ids.
                if (jnl.getJtype() == Journal.JTYPE.faw) {
                    fawJournals.put(ukey, jnl);
                }

            }

            log("sbUkeys:" + sbUkeys);
            log("trackerListFaw:" + trackerListFaw);

            if (sbUkeys.length() > 0) {
                // All tracker rows of the written journals are deleted, so a journal that now has
                // no trackers ends with none.
                String sql = "delete from lst_Journal_trackersList where ukey in (" + sbUkeys + ")";

                db.execSQL(sql);
            }

            if (tagKeys.size() > 0) {

                db.beginTransaction();
                try {
                    // Each tracker becomes one row. Its time is bound as a long, and objectId and
                    // title stay NULL when absent.
                    String sql = "insert into lst_Journal_trackersList (ukey,time,objectId,title) values(?,?,?,?)";
                    final SQLiteStatement statement = db.compileStatement(sql);

                    for (Iterator<String> itr = tagKeys.keySet().iterator(); itr.hasNext(); ) {
                        String ukey = itr.next();
                        Journal o = tagKeys.get(ukey);

                        for (Iterator<Tracker> k = o.getTrackersList().iterator(); k.hasNext(); ) {
                            Tracker tr = k.next();

                            statement.clearBindings();
                            statement.bindString(1, ukey);
                            statement.bindLong(2, tr.getTime());

                            if (tr.getObjectId() != null)
                                statement.bindString(3, tr.getObjectId());

                            if (tr.getTitle() != null)
                                statement.bindString(4, tr.getTitle());

                            statement.execute();
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

            }

            // check faw
            if (fromEvent && trackerListFaw.size() > 0) {

                // Runs only when the write came with fromEvent true and some faw trackers were
                // dropped.
                log("some trackers where removed from FAW list " + trackerListFaw.size());

                String trackerListFawWhere = "";
                for (Iterator<String> it = trackerListFaw.keySet().iterator(); it.hasNext(); ) {
                    String k = it.next();
                    // Each leftover key is split on underscores. Its first part is used as the
                    // ukey to exclude and its second part as the objectId value to match in other
                    // journals' tracker rows.
                    String[] arr = k.split("_");

                    if (trackerListFawWhere.length() > 0) trackerListFawWhere += " or ";
                    trackerListFawWhere += "(objectId=" + sqlLiteral(arr[1]) + " and ukey!=" + sqlLiteral(arr[0]) + ")";
                }

                ArrayList<String> trackerToRemoveUkeys = new ArrayList<>();
                String sql = "select distinct ukey from lst_Journal_trackersList where (" + trackerListFawWhere + ")";

                Cursor c2 = dbr.rawQuery(sql, null);
                while (c2.moveToNext()) {
                    trackerToRemoveUkeys.add(c2.getString(0));
                }

                if (trackerToRemoveUkeys.size() > 0) {

                    // Matching journals are loaded. For each leftover whose source faw journal was
                    // part of this write and has the same user id as the loaded journal, trackers
                    // with that objectId are removed from the loaded journal by time.
                    List<Journal> listToUpdate = getObjectsByUkeys2(trackerToRemoveUkeys);

                    for (Journal j : listToUpdate) {
                        for (Iterator<String> it = trackerListFaw.keySet().iterator(); it.hasNext(); ) {
                            String ukey = it.next();
                            String[] arr = ukey.split("_");

                            Journal sourceFAW = (Journal) fawJournals.get(arr[0]);
                            if (sourceFAW != null) {

                                if (j.getUserId().equals(sourceFAW.getUserId())) {

                                    List<Tracker> markToDelete = Journal.getTrackersByObjectId(j, arr[1]);
                                    if (markToDelete != null && markToDelete.size() > 0) {
                                        for (Tracker t : markToDelete) {
                                            Journal.removeTracker(j, t.getTime());
                                        }

                                    }
                                }

                            }
                        }
                    }

                    // The changed journals are saved through putObjectList, which re-enters
                    // putObjects and this method with fromEvent true, so their tracker rows are
                    // rebuilt as well.
                    putObjectList(listToUpdate);
                }
            }


        } else if (objectType.equals(UserAct.class.getSimpleName())) {

            // Each action is written with insert or replace; uatype, name and value are bound only
            // when present.
            log("putObjParamsUserAct()");

            if (objects.size() == 0) return;
            log("putObjParamsUserAct : " + objects.size());

            SQLiteDatabase db = this.getWritableDatabase();

            db.beginTransaction();
            try {
                String sql = "insert or replace into prm_UserAct (ukey,uatype,name,value) values(?,?,?,?)";
                final SQLiteStatement statement = db.compileStatement(sql);

                Set<String> wrockedKeys = objects.keySet();

                for (Iterator<String> itr = wrockedKeys.iterator(); itr.hasNext(); ) {

                    String ukey = itr.next();

                    UserAct o = (UserAct) objects.get(ukey);

                    log(">>> : " + ukey + " , " + o.getName());

                    statement.clearBindings();
                    statement.bindString(1, ukey);
                    if (o.getUatype() != null)
                        statement.bindString(2, o.getUatype().name());
                    if (o.getName() != null)
                        statement.bindString(3, o.getName());
                    if (o.getValue() != null)
                        statement.bindString(4, o.getValue());

                    statement.execute();
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }


        } else if (objectType.equals(WiTicket.class.getSimpleName())) {

            // Every id field except businessId is bound with bindString, which rejects null. A
            // ticket missing any of them throws before setTransactionSuccessful, so no ticket of
            // the portion is kept.
            log("putObjParamsWiTicket()");

            if (objects.size() == 0) return;
            log("putObjParamsWiTicket : " + objects.size());

            SQLiteDatabase db = this.getWritableDatabase();

            db.beginTransaction();
            try {
                String sql = "insert or replace into prm_WiTicket (ukey,destinationId,partnerId,businessId,wifiId,wifiConnId,providerId) values(?,?,?,?,?,?,?)";
                final SQLiteStatement statement = db.compileStatement(sql);

                Set<String> wrockedKeys = objects.keySet();

                for (Iterator<String> itr = wrockedKeys.iterator(); itr.hasNext(); ) {

                    String ukey = itr.next();
                    WiTicket wt = (WiTicket) objects.get(ukey);
                    if (wt == null) {
                        log("wiTicket is NULL2 : " + ukey);
                        continue;
                    }
                    statement.clearBindings();

                    statement.bindString(1, ukey);
                    statement.bindString(2, wt.destinationId);
                    statement.bindString(3, wt.partnerId);
                    String businessId = wt.businessId;
                    if (businessId != null)
                        statement.bindString(4, businessId);
                    statement.bindString(5, wt.wifiId);
                    statement.bindString(6, wt.wifiConnId);
                    statement.bindString(7, wt.providerId);

                    statement.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }


        }

    }

    /**
     * Writes one portion of boxes to objwatch in a single transaction through one compiled insert
     * or replace, so a box whose ukey already exists overwrites its row. Boxes without a payload
     * are logged and skipped. If any bind or execute throws, the transaction ends without being
     * marked successful and the whole portion rolls back; the Gson is returned either way.
     */
    public void insertObjectBatch(Map<String, ObjBox> objectsPortion, SQLiteDatabase dbw) {
        log("putObjectsPortion " + objectsPortion.size());
        if (objectsPortion.size() == 0)
            return;

        String sql = "insert or replace into objwatch (type,id,ogroup,oid,prntype,prnid,extid,status,stamp,data,ukey,destination_id,title,lat,lng) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        Gson gson = obtainGson();
        dbw.beginTransaction();
        try {
            final SQLiteStatement statement = dbw.compileStatement(sql);

            for (ObjBox ob : objectsPortion.values()) {

                Object o = ObjBox.getObject(ob);

                if (o != null) {

                    statement.clearBindings();
                    // ob.getGroup() must be set, since its name is taken here; the destination id
                    // and title are read from the payload.
                    bindObjectRow(statement, gson, ob.getType(), ob.getId(), ob.getGroup().name(), ob.getGroupId(), ob.getPrnType(), ob.getPrnId(), ob.getExtId(), ob.getStatus(), ob.getStamp(), ObjBox.getDestinationId(o), ObjBox.getTitle(o), o);

                    statement.execute();
                } else {
                    log("object =null " + ob.getType() + " : " + ob.getId());
                }
            }
            dbw.setTransactionSuccessful();
        } finally {
            returnGson(gson);
            dbw.endTransaction();
        }
    }

    /**
     * Keys each item by ukey, unwrapping a box to its payload, and passes the items to
     * deleteObjectParams in groups of 100. For example, 250 items make calls of 100, 100 and 50.
     * An empty list makes no call.
     */
    public void deleteObjects(String objectType, List<Object> objectPortion) {
        Map<String, Object> mapForDeletion = null;
        for (Object o : objectPortion) {
            if (mapForDeletion == null) mapForDeletion = new HashMap<>();
            String uk = null;
            if (o.getClass() == ObjBox.class) {
                ObjBox ob = (ObjBox) o;
                uk = SyncUtils.ukey(ob.getType(), ob.getId());
                o = ObjBox.getObject(ob);
            } else {
                uk = SyncUtils.ukey(o.getClass().getSimpleName(), ObjBox.getIdAsStr(o));
            }
            mapForDeletion.put(uk, o);
            if (mapForDeletion.size() == 100) {
                deleteObjectParams(objectType, mapForDeletion);
                mapForDeletion = null;
            }
        }
        if (mapForDeletion != null) {
            deleteObjectParams(objectType, mapForDeletion);
        }
    }

    /**
     * Removes the side-table rows of deleted objects of one type. Contact and WiTicket lose their
     * prm_ row; then Journal loses its tracker rows and Contact its wifi rows. Other types leave
     * every side table unchanged.
     */
    public void deleteObjectParams(String objectType, Map<String, Object> objects) {

        if (objects == null) return;
        if (objects != null && objects.size() == 0) return;

        String tableName = null;

        if (objectType.equals(Journal.class.getSimpleName())) {

        } else if (objectType.equals(Business.class.getSimpleName())) {

        } else if (objectType.equals(Contact.class.getSimpleName())) {
            tableName = "prm_Contact";
        } else if (objectType.equals(WiTicket.class.getSimpleName())) {
            tableName = "prm_WiTicket";
        }

        if (tableName != null) {
            SQLiteDatabase dbw = this.getWritableDatabase();
            dbw.beginTransaction();
            try {
                // One compiled delete, executed once per ukey inside a single transaction.
                String sql = "delete from " + tableName + " where ukey=?";
                final SQLiteStatement statement = dbw.compileStatement(sql);
                Set<String> wrockedKeys = objects.keySet();

                for (Iterator<String> itr = wrockedKeys.iterator(); itr.hasNext(); ) {
                    statement.clearBindings();

                    String ukey = itr.next();
                    statement.bindString(1, ukey);

                    statement.execute();
                }

                dbw.setTransactionSuccessful();
            } finally {
                dbw.endTransaction();
            }
        }

        if (objectType.equals(Journal.class.getSimpleName())) {

            log("delObjParamsJournal");

            if (objects.size() == 0) return;

            StringBuffer sbUkeys = new StringBuffer();
            StringBuffer objectIdsBuffer = new StringBuffer();
            int k = 0;
            Set<String> wrockedKeys = objects.keySet();

            for (Iterator<String> itr = wrockedKeys.iterator(); itr.hasNext(); ) {
                String ukey = itr.next();
                Journal journal = (Journal) objects.get(ukey);
                // route journals also collect their ids, to find trackers in other journals that
                // point to them.
                if (journal.getJtype() == Journal.JTYPE.route) {
                    if (objectIdsBuffer.length() > 0) objectIdsBuffer.append(",");
                    objectIdsBuffer.append(sqlLiteral(journal.getId()));
                }
                if (k > 0) sbUkeys.append(",");
                sbUkeys.append(sqlLiteral(ukey));
                k++;
            }
            SQLiteDatabase db = this.getWritableDatabase();
            String sql = "delete from lst_Journal_trackersList where ukey in (" + sbUkeys + ")";
            // Trackers of the deleted journals are removed first, so the objectId search below
            // only finds rows of the remaining journals.
            db.execSQL(sql);

            if (objectIdsBuffer.length() > 0) {
                SQLiteDatabase dbr = this.getReadableDatabase();
                String selectOids = "SELECT ukey,time FROM lst_Journal_trackersList where objectId in (" + objectIdsBuffer + ")";

                Cursor cursor = dbr.rawQuery(selectOids, null);

                HashMap<String, List<Long>> toRemove = new HashMap<>();

                // Times are grouped by the owning journal's ukey, so rows (J2,10) and (J2,40) give
                // J2 -> [10, 40].
                while (cursor.moveToNext()) {
                    String uk = cursor.getString(0);
                    long tms = cursor.getLong(1);
                    List<Long> list = toRemove.get(uk);
                    if (list == null) {
                        list = new ArrayList<>();
                        toRemove.put(uk, list);
                    }
                    list.add(tms);
                }

                if (toRemove.size() > 0) {

                    log(" toRemove : " + toRemove.size());

                    List objectsList = getObjectsByUkeys2(new ArrayList<>(toRemove.keySet()));
                    if (objectsList != null) {
                        log(" listToUpdate : " + objectsList.size());

                        for (Object o : objectsList) {

                            // The ukey is rebuilt from the loaded journal's class and id, and must
                            // equal the stored ukey to find that journal's times.
                            String ukey = SyncUtils.ukey(o.getClass().getSimpleName(), ObjBox.getIdAsStr(o));
                            Journal j = (Journal) o;

                            List<Long> tms = toRemove.get(ukey);
                            for (Long ljmil : tms) {
                                Journal.removeTracker(j, ljmil);
                            }
                        }
                        // The updated journals are saved back, which also rebuilds their tracker
                        // rows.
                        putObjectList(objectsList);
                    }
                }
            }

        } else if (objectType.equals(Contact.class.getSimpleName())) {

            log("delObjParamsContact");

            if (objects.size() == 0) return;

            StringBuffer sbUkeys = new StringBuffer();
            Set<String> wrockedKeys = objects.keySet();

            for (Iterator<String> itr = wrockedKeys.iterator(); itr.hasNext(); ) {
                String ukey = itr.next();
                if (sbUkeys.length() > 0) sbUkeys.append(",");
                sbUkeys.append(sqlLiteral(ukey));
            }

            SQLiteDatabase db = this.getWritableDatabase();
            // Contact wifi rows are removed by ukey in one statement.
            String sql = "delete from lst_Contact_wifis where ukey in (" + sbUkeys + ")";
            db.execSQL(sql);

        }
    }

    /**
     * Main write path. Each box is sorted by command and status: a push without data only
     * refreshes the stamp and status of its existing row, a pull without data is ignored, and a
     * delete command or status 3 or 4 marks the row for deletion. Everything else is stored, first
     * in objwatch in portions and then in the side tables per type. Deletions remove the objwatch
     * rows before their side-table rows, and fromMessage is passed on as putTypedParams'
     * fromEvent.
     */
    public void putObjects(List<ObjBox> objects, boolean fromMessage) {
        log("putObjects " + (objects == null ? "NULL" : objects.size()));
        if (objects == null) return;

        if (objects != null && objects.size() == 0) return;

        SQLiteDatabase dbw = this.getWritableDatabase();

        HashMap<String, Map<String, Object>> prnmap = new HashMap<>();

        ArrayList<ObjBox> listToUpdateStatus = new ArrayList<>();
        HashMap<String, Map<String, Object>> prnmapForDeleteFromObwatch = new HashMap<>();

        Map<String, ObjBox> objectsPortion = null;

        int k = 0;
        long maxStamp = 0;
        for (ObjBox ob : objects) {
            log(k + "> " + ob.getType() + " / " + ob.getId());
            String un = SyncUtils.ukey(ob.getType(), ob.getId());
            // The push and pull checks come first, so a push without data is treated as a status
            // update even if its status is 3 or 4.
            if (ob.getCmd() == ObjRq.CMD.push && !SyncUtils.hasData(ob)) {
                log(": add for update " + ob.getType() + " , " + ob.getId());
                listToUpdateStatus.add(ob);
                // Only the highest stamp among these boxes is kept; all of them receive it below.
                maxStamp = StampUtils.max(maxStamp, ob.getStamp());
                continue;
            } else if (ob.getCmd() == ObjRq.CMD.pull && !SyncUtils.hasData(ob)) {
                log("pull has no DATA " + ob.getType() + " , " + ob.getId());
                continue;
            } else if (ob.getCmd() == ObjRq.CMD.del || ob.getStatus() == 3 || ob.getStatus() == 4) {
                // delete needs
                Map<String, Object> prnGroup = getOrCreateGroup(prnmapForDeleteFromObwatch, ob.getType());
                prnGroup.put(un, ob);
                continue;
            }

            // Stored boxes are also grouped by type for the side tables. The inner map is keyed by
            // ukey, so a repeated ukey keeps only the last box given.
            Map<String, Object> prnGroup = getOrCreateGroup(prnmap, ob.getType());
            prnGroup.put(un, ob);

            if (objectsPortion == null) objectsPortion = new HashMap<>();
            objectsPortion.put(un, ob);

            // The portion is written whenever the counter k is a multiple of 100 at this check,
            // and then a new portion starts; the remainder is written after the loop.
            if (k % 100 == 0) {
                insertObjectBatch(objectsPortion, dbw);
                objectsPortion = null;
            }
            k++;
        }

        if (objectsPortion != null && objectsPortion.size() > 0) {
            insertObjectBatch(objectsPortion, dbw);
        }

        if (prnmap.size() != 0) {

            // Each type's boxes are unwrapped to payloads and passed on in groups of 100 keyed by
            // ukey.
            for (String key : prnmap.keySet()) {
                List<Object> granular = new ArrayList<>(prnmap.get(key).values());
                if (granular.size() == 0) continue;
                Map<String, Object> objectsForPut = null;

                for (Object o : granular) {

                    if (objectsForPut == null) objectsForPut = new HashMap<>();

                    String uk = null;
                    if (o.getClass() == ObjBox.class) {
                        ObjBox ob = (ObjBox) o;
                        uk = SyncUtils.ukey(ob.getType(), ob.getId());
                        o = ObjBox.getObject(ob);
                    } else {
                        uk = SyncUtils.ukey(o.getClass().getSimpleName(), ObjBox.getIdAsStr(o));
                    }
                    objectsForPut.put(uk, o);
                    if (objectsForPut.size() == 100) {
                        putTypedParams(key, objectsForPut, fromMessage);
                        objectsForPut = null;
                    }
                }
                if (objectsForPut != null) {
                    putTypedParams(key, objectsForPut, fromMessage);
                }
            }
        }

        // UPDATE OBJECTs ROW IN OBJWATCH
        if (listToUpdateStatus.size() > 0 && maxStamp > 0) {
            // Every data-less push gets the largest stamp and status 2, so stamps 5 and 9 set both
            // rows to 9. Nothing happens when that maximum is 0.
            String sqlUpdStatus = "update objwatch set stamp=" + maxStamp + ", status=2 where ukey in (";
            k = 0;
            for (ObjBox ob : listToUpdateStatus) {
                if (k > 0) sqlUpdStatus += ",";
                sqlUpdStatus += sqlLiteral(SyncUtils.ukey(ob.getType(), ob.getId()));
                k++;
            }
            sqlUpdStatus += ")";
            ObjectDatabase.this.getWritableDatabase().execSQL(sqlUpdStatus);
        }

        // DELETE OBJECTS ROW FROM OBJWATCH
        if (prnmapForDeleteFromObwatch.size() > 0) {
            // The ukeys of all types marked for deletion go into a single IN list.
            String sql = "delete from objwatch where ukey in ";
            sql += "(";
            k = 0;
            for (Map<String, Object> group : prnmapForDeleteFromObwatch.values()) {
                if (group.size() == 0) continue;
                for (Iterator<Object> git = group.values().iterator(); git.hasNext(); ) {
                    if (k > 0) sql += ",";
                    ObjBox o = (ObjBox) git.next();
                    sql += sqlLiteral(SyncUtils.ukey(o.getType(), o.getId()));
                    k++;
                }
            }

            sql += ")";

            // The statement is logged in 200-character slices, so 450 characters give slices of
            // 200, 200 and 50.
            String sqlUpdate = "sqlUpdate=" + sql;

            ArrayList<String> sublists = new ArrayList<>();
            int length = sqlUpdate.length();
            int start = 0;
            while (start < length) {
                sublists.add(sqlUpdate.substring(start, Math.min(length, start + 200)));
                start += 200;
            }

            String[] lines = sublists.toArray(new String[0]);
            for (int i = 0; i < lines.length; i++) {
                log("####  [" + lines[i] + "]");
            }

            // The delete runs only when at least one ukey was added, and side-table rows are
            // removed per type afterwards.
            if (k > 0) {
                ObjectDatabase.this.getWritableDatabase().execSQL(sql);

                for (String key : prnmapForDeleteFromObwatch.keySet()) {
                    List<Object> granular = new ArrayList<>(prnmapForDeleteFromObwatch.get(key).values());
                    if (granular.size() == 0) continue;
                    deleteObjects(key, granular);
                }
            }

        }
    }

    /**
     * Returns the inner map for the type, creating and registering an empty one on first use, so
     * callers can add to it directly.
     */
    public Map<String, Object> getOrCreateGroup(Map<String, Map<String, Object>> prnmap, String objectType) {
        Map<String, Object> prnGroup = prnmap.get(objectType);
        if (prnGroup == null) {
            prnGroup = new HashMap<>();
            prnmap.put(objectType, prnGroup);
        }
        return prnGroup;
    }


}
