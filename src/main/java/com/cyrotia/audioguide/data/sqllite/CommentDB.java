/*
 * Stores comments, journals, text resources, tracker containers with their trackers, object
 * estimations and date lists in a local SQLite database, and maps them to and from the app's data
 * objects. One lazily created CommentDB instance holds a single SQLiteDatabase handle that all
 * instance methods share. Most public methods reopen that handle through the helper if it was
 * closed, and run CREATE TABLE IF NOT EXISTS before touching a table, so each table appears on
 * first use. Writes look a row up by key and then insert or update it, using per-table
 * ContentValues builders, and writes or deletes that span several tables run inside one
 * transaction. Reads take cursor columns by position, so the column order in each CREATE statement
 * is what writers and readers must agree on, and every value, booleans and numbers included, is
 * stored as text.
 */
package com.cyrotia.audioguide.data.sqllite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.poi.PoiItem;
import app.state.AppState;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.couch.CommentHelper;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.data.couch.data.Journal;
import com.cyrotia.audioguide.data.couch.data.ObjectEstimation;
import com.cyrotia.audioguide.data.couch.data.TextResource;
import com.cyrotia.audioguide.data.couch.data.TrackersContainer;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.mtg.model.mobile.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import logging.Logger2;

/**
 * Singleton access object over the comments database. Callers obtain it through getInstance; the
 * constructor is private and opens the writable database at once.
 */
public class CommentDB {
	/**
	 * Table names used in every CREATE, SELECT, UPDATE and DELETE below. Renaming one changes the
	 * table that the lazy CREATE TABLE IF NOT EXISTS makes, so rows under the old name would no
	 * longer be seen.
	 */
	private static final String TABLE_COMMENT_HEADER = "commentheader";
	private static final String TABLE_COMMENT_ITEM = "commentitem";
	private static final String TABLE_JOURNAL = "journal";
	private static final String TABLE_TEXT_RES = "textres";
	private static final String TABLE_TRACKER_CONTAINER = "trackercontainer";
	private static final String TABLE_TRACKER = "tracker";
	private static final String TABLE_ESTIMATION_HEADER = "estimationheader";
	private static final String TABLE_ESTIMATION_ITEM = "estimationitem";
	private static final String TABLE_DATES_CONTAINER = "datescontainer";
	private static final String TABLE_DATES = "dates";
	private static final String TABLE_DATES_DELETED_CONTAINER = "datesdeletedcontainer";
	private static final String TABLE_DATES_DELETED = "datesdeleted";
	/**
	 * The FK names below are plain VARCHAR columns with no FOREIGN KEY constraint, so child rows
	 * are removed only by the explicit delete loops in this class, never by SQLite itself.
	 */
	private static final String KEY_PK_ID = "id";
	private static final String KEY_FK_COMMENT_HEADER_ID = "commentHeaderId";
	private static final String KEY_FK_ESTIMATION_HEADER_ID = "estimationHeaderId";
	private static final String KEY_FK_DATES_CONTAINER_ID = "datesContainerId";
	private static final String KEY_FK_DATES_DELETED_CONTAINER_ID = "datesDeletedContainerId";
	private static final String KEY_FK_TRACKER_CONTAINER_ID = "trackerContainerId";
	private static final String COLUMN_WHOLE_DOC_SYNC = "wholeDocSync";
	private static final String COLUMN_USER_ID = "userId";
	private static final String COLUMN_DEVICE_ID = "deviceId";
	private static final String COLUMN_EXT_ID = "extId";
	private static final String COLUMN_JOURNAL_ID = "journalId";
	private static final String COLUMN_LAT = "lat";
	private static final String COLUMN_LNG = "lng";
	private static final String COLUMN_TIME = "time";
	/**
	 * Holds the same string as COLUMN_TYPE and COLUMN_TRACKER_TYPE. Because of that, the delete
	 * methods can use this constant in a WHERE clause on the tracker table and still hit the
	 * tracker's type column.
	 */
	private static final String COLUMN_COMMENT_TYPE = "type";
	private static final String COLUMN_OBJECT_ID = "objectId";
	private static final String COLUMN_FILE_NAME = "fileName";
	private static final String COLUMN_DELETED_BY_USER = "deletedByUser";
	private static final String COLUMN_SYNC = "sync";
	/**
	 * Column positions: 0 id, 1 wholeDocSync, 2 userId. isCommentHeaderInSync reads wholeDocSync
	 * by index 1, so a new column must go after the existing ones.
	 */
	private static final String CREATE_TABLE_COMMENT_HEADER = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_COMMENT_HEADER + " (" 
			+ KEY_PK_ID + " VARCHAR primary key, " 
			+ COLUMN_WHOLE_DOC_SYNC + " VARCHAR, " 
			+ COLUMN_USER_ID + " VARCHAR" 
			+ ");";
	/**
	 * Column positions are 0 id, 1 commentHeaderId, 2 deviceId, 3 extId, 4 journalId, 5 lat, 6
	 * lng, 7 time, 8 type, 9 objectId, 10 fileName, 11 deletedByUser and 12 sync. getComment,
	 * getAllCommentsForHeader and getAllAGPOIsForDestination read by these indexes, and the type
	 * column holds the comment's mime type value.
	 */
	private static final String CREATE_TABLE_COMMENT_ITEM = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_COMMENT_ITEM + " (" 
			+ KEY_PK_ID + " VARCHAR primary key, " 
			+ KEY_FK_COMMENT_HEADER_ID + " VARCHAR, " 
			+ COLUMN_DEVICE_ID + " VARCHAR, " 
			+ COLUMN_EXT_ID + " VARCHAR, " 
			+ COLUMN_JOURNAL_ID + " VARCHAR, " 
			+ COLUMN_LAT + " VARCHAR, " 
			+ COLUMN_LNG + " VARCHAR, " 
			+ COLUMN_TIME + " VARCHAR, " 
			+ COLUMN_COMMENT_TYPE + " VARCHAR, " 
			+ COLUMN_OBJECT_ID + " VARCHAR, " 
			+ COLUMN_FILE_NAME + " VARCHAR, " 
			+ COLUMN_DELETED_BY_USER + " VARCHAR, " 
			+ COLUMN_SYNC + " VARCHAR" 
			+ ");";
	private static final String COLUMN_TEXT_1 = "text1";
	private static final String COLUMN_TEXT_2 = "text2";
	private static final String COLUMN_TITLE = "title";
	/**
	 * Shares the name "type" with COLUMN_COMMENT_TYPE and COLUMN_TRACKER_TYPE, so the three
	 * constants can be used interchangeably in SQL.
	 */
	private static final String COLUMN_TYPE = "type";
	/**
	 * Positions are 0 id, 1 type, 2 title, 3 text1, 4 text2. getAllCommentsForHeader reads the
	 * title at index 2 using the comment's own id as the key, so a comment's title lives in this
	 * table under the same id.
	 */
	private static final String CREATE_TABLE_TEXT_RES = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_TEXT_RES + " (" 
			+ KEY_PK_ID + " VARCHAR primary key, " 
			+ COLUMN_TYPE + " VARCHAR, " 
			+ COLUMN_TITLE + " VARCHAR, " 
			+ COLUMN_TEXT_1 + " VARCHAR, " 
			+ COLUMN_TEXT_2 + " VARCHAR" 
			+ ");";
	private static final String COLUMN_STAY_ID = "stayId";
	private static final String COLUMN_HOTEL_ID = "hotelId";
	private static final String COLUMN_DESTINATION_ID = "destinationId";
	private static final String COLUMN_DATE = "date";
	private static final String COLUMN_STATUS = "status";
	/**
	 * Positions are 0 id, 1 extId, 2 userId, 3 destinationId, 4 hotelId, 5 deviceId, 6 date, 7
	 * deletedByUser, 8 sync. The Journal's objectId is written into hotelId and read back from
	 * index 4 by getJournal.
	 */
	private static final String CREATE_TABLE_JOURNAL = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_JOURNAL + " (" 
			+ KEY_PK_ID + " VARCHAR primary key, " 
			+ COLUMN_EXT_ID + " VARCHAR, " 
			+ COLUMN_USER_ID + " VARCHAR, "
			+ COLUMN_DESTINATION_ID + " VARCHAR, "
			+ COLUMN_HOTEL_ID + " VARCHAR, "
			+ COLUMN_DEVICE_ID + " VARCHAR, "
			+ COLUMN_DATE + " VARCHAR, "
			+ COLUMN_DELETED_BY_USER + " VARCHAR, " 
			+ COLUMN_SYNC + " VARCHAR" 
			+ ");";
	/**
	 * Positions are 0 id, 1 stayId, 2 userId, 3 objectId, 4 date, 5 status, matching the indexes
	 * read in getObjectEstimation.
	 */
	private static final String CREATE_TABLE_ESTIMATION_HEADER = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_ESTIMATION_HEADER + " (" 
			+ KEY_PK_ID + " VARCHAR primary key, " 
			+ COLUMN_STAY_ID + " VARCHAR, "
			+ COLUMN_USER_ID + " VARCHAR, "
			+ COLUMN_OBJECT_ID + " VARCHAR, "
			+ COLUMN_DATE + " VARCHAR, "
			+ COLUMN_STATUS + " VARCHAR"
			+ ");";
	private static final String COLUMN_QUESTION_ID = "questionId";
	private static final String COLUMN_ESTIMATE = "estimate";
	/**
	 * Positions are 0 id, 1 estimationHeaderId, 2 questionId, 3 estimate. Item ids are built as
	 * header id plus "-" plus question id in insertOrUpdateEstimation.
	 */
	private static final String CREATE_TABLE_ESTIMATION_ITEM = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_ESTIMATION_ITEM + " (" 
			+ KEY_PK_ID + " VARCHAR primary key, " 
			+ KEY_FK_ESTIMATION_HEADER_ID + " VARCHAR, "
			+ COLUMN_QUESTION_ID + " VARCHAR, "
			+ COLUMN_ESTIMATE + " VARCHAR"
			+ ");";
	/**
	 * Same column name as COLUMN_COMMENT_TYPE. A value of "comment" here marks a tracker that
	 * points at a comment item through objectId.
	 */
	private static final String COLUMN_TRACKER_TYPE = "type";
	private static final String COLUMN_END = "endOfTrack";
	/**
	 * Positions are 0 id, 1 deviceId, 2 journalId, 3 sync. getTrackersContainer reads sync at
	 * index 3 and calls equals on it, so a NULL there ends that read with a null result.
	 */
	private static final String CREATE_TABLE_TRACKER_CONTAINER = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_TRACKER_CONTAINER + " (" 
			+ KEY_PK_ID + " VARCHAR primary key, " 
			+ COLUMN_DEVICE_ID + " VARCHAR, " 
			+ COLUMN_JOURNAL_ID + " VARCHAR, " 
			+ COLUMN_SYNC + " VARCHAR" 
			+ ");";
	/**
	 * Positions are 0 id, 1 trackerContainerId, 2 time, 3 endOfTrack, 4 lat, 5 lng, 6 type, 7
	 * objectId, 8 title. Tracker ids are the container id plus "-" plus the time key, and trackers
	 * are matched on time rather than id when inserted.
	 */
	private static final String CREATE_TABLE_TRACKER = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_TRACKER + " (" 
			+ KEY_PK_ID + " VARCHAR primary key, " 
			+ KEY_FK_TRACKER_CONTAINER_ID + " VARCHAR, " 
			+ COLUMN_TIME + " VARCHAR, " 
			+ COLUMN_END + " VARCHAR, " 
			+ COLUMN_LAT + " VARCHAR, " 
			+ COLUMN_LNG + " VARCHAR, " 
			+ COLUMN_TRACKER_TYPE + " VARCHAR, " 
			+ COLUMN_OBJECT_ID + " VARCHAR, " 
			+ COLUMN_TITLE + " VARCHAR" 
			+ ");";
	/**
	 * One container row groups dates through the dates table's datesContainerId.
	 * getAllDateContainerIds reports a container only when at least one date row refers to it.
	 */
	private static final String CREATE_TABLE_DATES_CONTAINER = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_DATES_CONTAINER + " (" 
			+ KEY_PK_ID + " VARCHAR primary key, " 
			+ COLUMN_DESTINATION_ID + " VARCHAR, " 
			+ COLUMN_DEVICE_ID + " VARCHAR, " 
			+ COLUMN_USER_ID + " VARCHAR" 
			+ ");";
	/**
	 * Positions are 0 id, 1 datesContainerId, 2 date. The date is text that readers pass to
	 * Long.valueOf, so it must hold a whole number.
	 */
	private static final String CREATE_TABLE_DATES = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_DATES + " (" 
			+ KEY_PK_ID + " VARCHAR primary key, " 
			+ KEY_FK_DATES_CONTAINER_ID + " VARCHAR, " 
			+ COLUMN_DATE + " VARCHAR" 
			+ ");";
	/**
	 * Same shape as the dates container, kept in a separate table for deleted dates, with its own
	 * child table below.
	 */
	private static final String CREATE_TABLE_DATES_DELETED_CONTAINER = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_DATES_DELETED_CONTAINER + " (" 
			+ KEY_PK_ID + " VARCHAR primary key, " 
			+ COLUMN_DESTINATION_ID + " VARCHAR, " 
			+ COLUMN_DEVICE_ID + " VARCHAR, " 
			+ COLUMN_USER_ID + " VARCHAR" 
			+ ");";
	/**
	 * Positions are 0 id, 1 datesDeletedContainerId, 2 date, mirroring the dates table.
	 */
	private static final String CREATE_TABLE_DATES_DELETED = "CREATE TABLE IF NOT EXISTS " 
			+ TABLE_DATES_DELETED + " (" 
			+ KEY_PK_ID + " VARCHAR primary key, " 
			+ KEY_FK_DATES_DELETED_CONTAINER_ID + " VARCHAR, " 
			+ COLUMN_DATE + " VARCHAR" 
			+ ");";
	private static final String DATABASE_NAME = "myguidecommentsdb";
	/**
	 * Evaluated once when the class is loaded, so the storage path returned by AppState at that
	 * moment is the one isDBFileExist checks for the rest of the process.
	 */
	private static final String PATH = AppState.getStoragePath() + File.separator;
	private static final String DATABASE_FULL_NAME = PATH + DATABASE_NAME + ".sqlite";
	/**
	 * Lazily set by getInstance and never cleared in this class.
	 */
	private static CommentDB instance;

	private static String TAG = CommentDB.class.getSimpleName();

	/**
	 * Helper that opens the database; every reopen of _db goes through it.
	 */
	private CommentDBHelper dbHelper;
	/**
	 * Shared handle used by every instance method. Public methods that reopen it assign the new
	 * handle here, so later private calls use the same one.
	 */
	private SQLiteDatabase _db;

	/**
	 * Opens the writable database eagerly, so a failure to open the database file surfaces from
	 * the first getInstance call.
	 */
	private CommentDB() {
		dbHelper = new CommentDBHelper(AGApplication.g);
		_db = dbHelper.getWritableDatabase();
	}

	/**
	 * Passes false for withAutoId so the id column is left out of the values; the row is found by
	 * the WHERE clause and its key stays the same. Returns the number of rows changed, which
	 * insertOrUpdateCommentHeader treats as failed when it is 0.
	 */
	private long updateCommentHeader(String id, String wholeDocSync, String userId) {
		ContentValues values = createContentValuesForCommentHeader(id, wholeDocSync, userId, false);
		String where = KEY_PK_ID + " = ?";
		long update = _db.update(TABLE_COMMENT_HEADER, values, where, new String[] { id });
		return update;
	}

	/**
	 * Rewrites every column of one comment item except id. Returns the changed-row count, and the
	 * caller throws when it is 0.
	 */
	private long updateCommentItem(String id, String commentHeaderId, String deviceId, String extId, 
									String journalId, String lat, String lng, String time, String type, 
									String objectId, String fileName, String deletedByUser, String sync) {
		ContentValues values = createContentValuesForCommentItem(id, 
				commentHeaderId, deviceId, extId, journalId, lat, lng, time, 
				type, objectId, fileName, deletedByUser, sync, false);
		String where = KEY_PK_ID + " = ?";
		long update = _db.update(TABLE_COMMENT_ITEM, values, where, new String[] { id });
		return update;
	}

	/**
	 * Overwrites stayId, userId, objectId, date and status of the header found by id; returns the
	 * number of rows changed.
	 */
	private long updateEstimationHeader(String id, String stayId, String userId, String objectId, String date, String status) {
		ContentValues values = createContentValuesForEstimationHeader(id, stayId, userId, objectId, date, status, false);
		String where = KEY_PK_ID + " = ?";
		long update = _db.update(TABLE_ESTIMATION_HEADER, values, where, new String[] { id });
		return update;
	}

	/**
	 * Rewrites header id, question id and estimate of one estimation item, keyed by its composite
	 * id.
	 */
	private long updateEstimationItem(String id, String estimationHeaderId, String questionId, String estimate) {
		ContentValues values = createContentValuesForEstimationItem(id, 
				estimationHeaderId, questionId, estimate, false);
		String where = KEY_PK_ID + " = ?";
		long update = _db.update(TABLE_ESTIMATION_ITEM, values, where, new String[] { id });
		return update;
	}

	/**
	 * Overwrites all journal columns except id; returns the number of rows changed, 0 meaning no
	 * row had that id.
	 */
	private long updateJournal(String id, String extId, String userId, String destinationId, String hotelId, String deviceId, String date, String deletedByUser, String sync) {
		ContentValues values = createContentValuesForJournal(id, extId, userId, destinationId, hotelId, deviceId, date, deletedByUser, sync, false);
		String where = KEY_PK_ID + " = ?";
		long update = _db.update(TABLE_JOURNAL, values, where, new String[] { id });
		return update;
	}

	/**
	 * Text2 is passed as an empty string, so an update clears any earlier text2. Depending on
	 * field, only the title or only text1 is written, and the other column keeps its stored value.
	 */
	private long updateTextResource(String id, String type, String title, String text1, String field) throws SQLException {
		ContentValues values = createContentValuesForTextResources(id, type, title, text1, "", false, field);
		String where = KEY_PK_ID + " = ?";
		long update = _db.update(TABLE_TEXT_RES, values, where, new String[] { id });
		return update;
	}

	private long updateTracker(String id, String trackerContainerId, String time, String end, String lat, String lng, String type, String objectId, String title) {
		ContentValues values = createContentValuesForTracker(id, trackerContainerId, time, end, lat, lng, type, objectId, title, false);
		String where = COLUMN_TIME + " = ?";
		long update = _db.update(TABLE_TRACKER, values, where, new String[] { time });
		return update;
	}

	/**
	 * Converts the Journal's booleans into the "true" or "false" strings stored in the table and
	 * its long date into decimal text, then delegates to the string overload. The journal's
	 * objectId goes into the hotelId parameter, which getJournal reads back as objectId.
	 */
	public void insertOrUpdateJournal(Journal journal) throws Exception {
		String deletedByUser = "false";
		if (journal.isDeletedByUser()) {
			deletedByUser = "true";
		}
		String sync = "false";
		if (journal.isSync()) {
			sync = "true";
		}
		
		insertOrUpdateJournal(journal.getId(), 
							  journal.getExtId(),
							  journal.getUserId(), 
							  journal.getDestinationId(), 
							  journal.getObjectId(), 
							  journal.getDeviceId(), 
							  "" + journal.getDate(), 
							  deletedByUser, 
							  sync);
	}
	
	/**
	 * Rewrites deviceId, journalId and sync of the container row with this id; returns how many
	 * rows changed, 0 when the id is absent.
	 */
	public long updateTrackerContainer(String id, String deviceId, String journalId, String sync) {
		ContentValues values = createContentValuesForTrackerContainer(id, deviceId, journalId, sync, false);
		String where = KEY_PK_ID + " = ?";
		long update = _db.update(TABLE_TRACKER_CONTAINER, values, where, new String[] { id });
		return update;
	}

	/**
	 * Shared by insert and update. When withAutoId is true the id is written as the primary key
	 * (the insert case); when false it is left out so an update never changes the key.
	 */
	private ContentValues createContentValuesForCommentHeader(String id, String wholeDocSync, String userId, boolean withAutoId) {
		ContentValues values = new ContentValues();
		if (withAutoId) {
			values.put(KEY_PK_ID, id);
		}
		// A null wholeDocSync is skipped, so an update keeps the stored value and an insert leaves
		// the column NULL. A NULL there later makes isCommentHeaderInSync throw a
		// NullPointerException when it calls equals.
		if (wholeDocSync != null) {
			values.put(COLUMN_WHOLE_DOC_SYNC, wholeDocSync);
		}
		values.put(COLUMN_USER_ID, userId);
		return values;
	}

	/**
	 * Puts all twelve data columns unconditionally, so a null argument writes NULL into that
	 * column on both insert and update.
	 */
	private ContentValues createContentValuesForCommentItem(String id, String commentHeaderId, String deviceId, String extId, 
															String journalId, String lat, String lng, String time, String type, 
															String objectId, String fileName, String deletedByUser, String sync, boolean withAutoId) {
		ContentValues values = new ContentValues();
		if (withAutoId) {
			values.put(KEY_PK_ID, id);
		}
		values.put(KEY_FK_COMMENT_HEADER_ID, commentHeaderId);
		values.put(COLUMN_DEVICE_ID, deviceId);
		values.put(COLUMN_EXT_ID, extId);
		values.put(COLUMN_JOURNAL_ID, journalId);
		values.put(COLUMN_LAT, lat);
		values.put(COLUMN_LNG, lng);
		values.put(COLUMN_TIME, time);
		values.put(COLUMN_COMMENT_TYPE, type);
		values.put(COLUMN_OBJECT_ID, objectId);
		values.put(COLUMN_FILE_NAME, fileName);
		values.put(COLUMN_DELETED_BY_USER, deletedByUser);
		values.put(COLUMN_SYNC, sync);
		return values;
	}

	/**
	 * Builds values for one date row; id is included only for inserts, as with the other builders.
	 */
	private ContentValues createContentValuesForDates(String id, String datesContainerId, String date, boolean withAutoId) {
		ContentValues values = new ContentValues();
		if (withAutoId) {
			values.put(KEY_PK_ID, id);
		}
		values.put(KEY_FK_DATES_CONTAINER_ID, datesContainerId);
		values.put(COLUMN_DATE, date);
		return values;
	}

	private ContentValues createContentValuesForDatesContainer(String id,
			String destinationId, String deviceId, String userId,
			boolean withAutoId) {
		ContentValues values = new ContentValues();
		if (withAutoId) {
			values.put(KEY_PK_ID, id);
		}
		values.put(COLUMN_DESTINATION_ID, destinationId);
		values.put(COLUMN_DEVICE_ID, deviceId);
		values.put(COLUMN_USER_ID, userId);
		return values;
	}

	private ContentValues createContentValuesForDatesDeleted(String id, String datesDeletedContainerId, String date, boolean withAutoId) {
		ContentValues values = new ContentValues();
		if (withAutoId) {
			values.put(KEY_PK_ID, id);
		}
		values.put(KEY_FK_DATES_DELETED_CONTAINER_ID, datesDeletedContainerId);
		values.put(COLUMN_DATE, date);
		return values;
	}

	/**
	 * Same shape as createContentValuesForDatesContainer, for the deleted-dates container table.
	 */
	private ContentValues createContentValuesForDatesDeletedContainer(
			String id, String destinationId, String deviceId, String userId, boolean withAutoId) {
		ContentValues values = new ContentValues();
		if (withAutoId) {
			values.put(KEY_PK_ID, id);
		}
		values.put(COLUMN_DESTINATION_ID, destinationId);
		values.put(COLUMN_DEVICE_ID, deviceId);
		values.put(COLUMN_USER_ID, userId);
		return values;
	}

	/**
	 * The status written here can later be changed on its own by setEstimationStatus without
	 * rewriting the other columns.
	 */
	private ContentValues createContentValuesForEstimationHeader(String id, String stayId, String userId, String objectId, String date, String status, boolean withAutoId) {
		ContentValues values = new ContentValues();
		if (withAutoId) {
			values.put(KEY_PK_ID, id);
		}
		values.put(COLUMN_STAY_ID, stayId);
		values.put(COLUMN_USER_ID, userId);
		values.put(COLUMN_OBJECT_ID, objectId);
		values.put(COLUMN_DATE, date);
		values.put(COLUMN_STATUS, status);
		return values;
	}

	/**
	 * estimationHeaderId links the item to its header; getObjectEstimation collects items by this
	 * column.
	 */
	private ContentValues createContentValuesForEstimationItem(String id, String estimationHeaderId, String questionId, String estimate, boolean withAutoId) {
		ContentValues values = new ContentValues();
		if (withAutoId) {
			values.put(KEY_PK_ID, id);
		}
		values.put(KEY_FK_ESTIMATION_HEADER_ID, estimationHeaderId);
		values.put(COLUMN_QUESTION_ID, questionId);
		values.put(COLUMN_ESTIMATE, estimate);
		return values;
	}

	/**
	 * The hotelId argument lands in the hotelId column; the Journal overload passes the journal's
	 * objectId into it.
	 */
	private ContentValues createContentValuesForJournal(String id, String extId, String userId, String destinationId, String hotelId, String deviceId, String date, String deletedByUser, String sync, boolean withAutoId) {
		ContentValues values = new ContentValues();
		if (withAutoId) {
			values.put(KEY_PK_ID, id);
		}
		values.put(COLUMN_EXT_ID, extId);
		values.put(COLUMN_USER_ID, userId);
		values.put(COLUMN_DESTINATION_ID, destinationId);
		values.put(COLUMN_HOTEL_ID, hotelId);
		values.put(COLUMN_DEVICE_ID, deviceId);
		values.put(COLUMN_DATE, date);
		values.put(COLUMN_DELETED_BY_USER, deletedByUser);
		values.put(COLUMN_SYNC, sync);
		return values;
	}

	/**
	 * Field selects which of title or text1 is stored: the exact string "title" writes the title,
	 * any other value writes text1. Field must not be null, because field.equals would then throw.
	 * Type and text2 are always put.
	 */
	private ContentValues createContentValuesForTextResources(String id, String type, String title, String text1, String text2, boolean withAutoId, String field) {
		ContentValues values = new ContentValues();
		if (withAutoId) {
			values.put(KEY_PK_ID, id);
		}
		values.put(COLUMN_TYPE, type);
		if (field.equals(COLUMN_TITLE)) {
			values.put(COLUMN_TITLE, title);
		} else {
			values.put(COLUMN_TEXT_1, text1);
		}
		values.put(COLUMN_TEXT_2, text2);
		return values;
	}

	/**
	 * The time value is what insertOrUpdateTracker later matches on, and the Tracker's time key is
	 * the same string used in the composite id.
	 */
	private ContentValues createContentValuesForTracker(String id, String trackerContainerId, String time, String end, String lat, String lng, String type, String objectId, String title, boolean withAutoId) {
		ContentValues values = new ContentValues();
		if (withAutoId) {
			values.put(KEY_PK_ID, id);
		}
		values.put(KEY_FK_TRACKER_CONTAINER_ID, trackerContainerId);
		values.put(COLUMN_TIME, time);
		values.put(COLUMN_END, end);
		values.put(COLUMN_LAT, lat);
		values.put(COLUMN_LNG, lng);
		values.put(COLUMN_TRACKER_TYPE, type);
		values.put(COLUMN_OBJECT_ID, objectId);
		values.put(COLUMN_TITLE, title);
		return values;
	}

	/**
	 * Builds container values; the container's trackers are written separately, keyed by
	 * trackerContainerId.
	 */
	private ContentValues createContentValuesForTrackerContainer(String id, String deviceId, String journalId, String sync, boolean withAutoId) {
		ContentValues values = new ContentValues();
		if (withAutoId) {
			values.put(KEY_PK_ID, id);
		}
		values.put(COLUMN_DEVICE_ID, deviceId);
		values.put(COLUMN_JOURNAL_ID, journalId);
		values.put(COLUMN_SYNC, sync);
		return values;
	}

	/**
	 * Synchronized so that two threads calling at once cannot both see null and create two
	 * instances that each open their own database handle.
	 */
	public synchronized static CommentDB getInstance() {
		if (instance == null) {
			instance = new CommentDB();
		}
		
		return instance;
	}

	/**
	 * The userId argument is not used; an empty string is stored as userId. The update path does
	 * write the passed userId.
	 */
	private void insertCommentHeader(String id, String wholeDocSync, String userId) throws SQLException {
		ContentValues values = createContentValuesForCommentHeader(id, wholeDocSync, "", true);
		_db.insertOrThrow(TABLE_COMMENT_HEADER, null, values);
	}

	/**
	 * insertOrThrow raises SQLException instead of returning -1, so a duplicate id or other insert
	 * failure aborts the caller and, inside a transaction, rolls it back.
	 */
	private void insertCommentItem(String id, String commentHeaderId, String deviceId, String extId,
			String journalId, String lat, String lng, String time, String type, String objectId, String fileName, String deletedByUser, String sync) throws SQLException {
		ContentValues values = createContentValuesForCommentItem(id, 
																 commentHeaderId, 
																 deviceId, 
																 extId, 
																 journalId, 
																 lat, 
																 lng, 
																 time, 
																 type, 
																 objectId, 
																 fileName, 
																 deletedByUser, 
																 sync, 
																 true);
		_db.insertOrThrow(TABLE_COMMENT_ITEM, null, values);
	}

	/**
	 * Called only after insertDateIfNotExist found no row with this id.
	 */
	private void insertDate(String id, String datesContainerId, String date) throws SQLException {
		ContentValues values = createContentValuesForDates(id, datesContainerId, date, true);
		_db.insertOrThrow(TABLE_DATES, null, values);
	}

	private void insertDateDeleted(String id, String datesDeletedContainerId, String date) throws SQLException {
		ContentValues values = createContentValuesForDatesDeleted(id, datesDeletedContainerId, date, true);
		_db.insertOrThrow(TABLE_DATES_DELETED, null, values);
	}

	private void insertDatesContainer(String id, String destinationId, String deviceId, String userId) throws SQLException {
		ContentValues values = createContentValuesForDatesContainer(id, destinationId, deviceId, userId, true);
		_db.insertOrThrow(TABLE_DATES_CONTAINER, null, values);
	}

	private void insertDatesDeletedContainer(String id, String destinationId, String deviceId, String userId) throws SQLException {
		ContentValues values = createContentValuesForDatesDeletedContainer(id, destinationId, deviceId, userId, true);
		_db.insertOrThrow(TABLE_DATES_DELETED_CONTAINER, null, values);
	}

	private void insertEstimationHeader(String id, String stayId, String userId, String objectId, String date, String status) throws SQLException {
		ContentValues values = createContentValuesForEstimationHeader(id, stayId, userId, objectId, date, status, true);
		_db.insertOrThrow(TABLE_ESTIMATION_HEADER, null, values);
	}

	private void insertEstimationItem(String id, String estimationHeaderId, String questionId, String estimate) throws SQLException {
		ContentValues values = createContentValuesForEstimationItem(id, estimationHeaderId, questionId, estimate, true);
		_db.insertOrThrow(TABLE_ESTIMATION_ITEM, null, values);
	}

	/**
	 * Inserts with the id as primary key; a duplicate id throws SQLException.
	 */
	private void insertJournal(String id, String extId, String userId, String destinationId, String hotelId, String deviceId, String date, String deletedByUser, String sync) throws SQLException {
		ContentValues values = createContentValuesForJournal(id, extId, userId, destinationId, hotelId, deviceId, date, deletedByUser, sync, true);
		_db.insertOrThrow(TABLE_JOURNAL, null, values);
	}

	/**
	 * Does not reopen _db; callers open it first. Expects to run inside the caller's transaction,
	 * so an exception here undoes the whole header-and-item write.
	 */
	private void insertOrUpdateCommentHeader(String id, String wholeDocSync, String userId) throws Exception {
		Cursor cursor = null;
		try {
			// create table if not exist
			_db.execSQL(CREATE_TABLE_COMMENT_HEADER);

			// The lookup is by primary key, so the cursor holds either 0 or 1 row.
			String selectQuery = "select * from " + TABLE_COMMENT_HEADER + " where " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { id });

			// No row means insert, one row means update; a null cursor is treated like an empty
			// one.
			if (cursor == null || cursor.getCount() == 0) {
				insertCommentHeader(id, wholeDocSync, userId);
			} else {
				int rowsNumber = cursor.getCount();
				if (rowsNumber == 1) {
					long rowId = updateCommentHeader(id, wholeDocSync, userId);
					// An update that touches no rows is reported as an exception so the
					// surrounding transaction is not marked successful.
					if (rowId == 0) {
						throw new Exception("Failed update comment header: " + id);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

    /**
     * Same look-up-then-insert-or-update flow as the header version, keyed by the comment id.
     */
    private void insertOrUpdateCommentItem(String id, String commentHeaderId, String deviceId, String extId,
			String journalId, String lat, String lng, String time, String type, String objectId,
			String fileName, String deletedByUser, String sync) throws Exception {
		Cursor cursor = null;
		try {
			// create table if not exist
			_db.execSQL(CREATE_TABLE_COMMENT_ITEM);

			String selectQuery = "select * from " + TABLE_COMMENT_ITEM + " where " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { id });

			if (cursor == null || cursor.getCount() == 0) {
				insertCommentItem(id, commentHeaderId, deviceId, extId, journalId, lat, lng, time, type, 
						objectId, fileName, deletedByUser, sync);
			} else {
				int rowsNumber = cursor.getCount();
				if (rowsNumber == 1) {
					long rowId = updateCommentItem(id, commentHeaderId, deviceId, extId, journalId, lat, lng, time, type, 
							objectId, fileName, deletedByUser, sync);
					if (rowId == 0) {
						throw new Exception("Failed update comment item: " + id);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Creates or refreshes the estimation header inside the caller's transaction; the error
	 * message names the object and stay instead of the id.
	 */
	private void insertOrUpdateEstimationHeader(String id, String stayId, String userId, String objectId, String date, String status) throws Exception {
		Cursor cursor = null;
		try {
			// create table if not exist
			_db.execSQL(CREATE_TABLE_ESTIMATION_HEADER);

			String selectQuery = "select * from " + TABLE_ESTIMATION_HEADER + " where " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { id });

			if (cursor == null || cursor.getCount() == 0) {
				insertEstimationHeader(id, stayId, userId, objectId, date, status);
			} else {
				int rowsNumber = cursor.getCount();
				if (rowsNumber == 1) {
					long rowId = updateEstimationHeader(id, stayId, userId, objectId, date, status);
					if (rowId == 0) {
						throw new Exception("Failed update estimation header for object: " + objectId + " and stay: " + stayId);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Upserts one answer; the id is the header id and question id joined by "-", so answering the
	 * same question again updates the row instead of adding one.
	 */
	private void insertOrUpdateEstimationItem(String id, String estimationHeaderId, String questionId, String estimate) throws Exception {
		Cursor cursor = null;
		try {
			// create table if not exist
			_db.execSQL(CREATE_TABLE_ESTIMATION_ITEM);

			String selectQuery = "select * from " + TABLE_ESTIMATION_ITEM + " where " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { id });

			if (cursor == null || cursor.getCount() == 0) {
				insertEstimationItem(id, estimationHeaderId, questionId, estimate);
			} else {
				int rowsNumber = cursor.getCount();
				if (rowsNumber == 1) {
					long rowId = updateEstimationItem(id, estimationHeaderId, questionId, estimate);
					if (rowId == 0) {
						throw new Exception("Failed update estimation item: " + questionId + " for header: " + estimationHeaderId);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Inserts a tracker only when no stored tracker of any container has a time with the same
	 * leading digits; an existing match is not updated. The time must be at least three characters
	 * long, or substring throws.
	 */
	private void insertOrUpdateTracker(String id, String trackerContainerId, String time, String end, String lat, String lng, String type, String objectId, String title) throws Exception {
		Cursor cursor = null;
		try {
			// create table if not exist
			_db.execSQL(CREATE_TABLE_TRACKER);

			// match on the time without its last three digits
			String time2 = time.substring(0, time.length() - 3);
			
			// For time "12345678" the prefix is "12345", and the LIKE pattern "12345%" also
			// matches a stored time such as "12345999", which counts as the same tracker.
			String selectQuery = "select * from " + TABLE_TRACKER + " where " + COLUMN_TIME + " like ?";
			cursor = _db.rawQuery(selectQuery, new String[] { time2 + "%" });

			// With no matching time, a new tracker row is inserted with the composite id supplied
			// by the caller.
			if (cursor == null || cursor.getCount() == 0) {
				insertTracker(id, trackerContainerId, time, end, lat, lng, type, objectId, title);
			} else {
				int rowsNumber = cursor.getCount();
				// One or more matches leave the table unchanged, so tracker data is never
				// overwritten through this path.
				if (rowsNumber == 1) {
					// an existing tracker is left unchanged
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Upserts the container row inside the transaction begun by
	 * insertOrUpdateTrackerContainerWithTracks, before its trackers are written.
	 */
	private void insertOrUpdateTrackerContainer(String id, String deviceId,
			String journalId, String sync) throws Exception {
		Cursor cursor = null;
		try {
			// create table if not exist
			_db.execSQL(CREATE_TABLE_TRACKER_CONTAINER);

			String selectQuery = "select * from " + TABLE_TRACKER_CONTAINER + " where " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { id });

			if (cursor == null || cursor.getCount() == 0) {
				insertTrackerContainer(id, deviceId, journalId, sync);
			} else {
				int rowsNumber = cursor.getCount();
				if (rowsNumber == 1) {
					long rowId = updateTrackerContainer(id, deviceId, journalId, sync);
					if (rowId == 0) {
						throw new Exception("Failed update tracker container: " + id);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Text2 is always inserted as an empty string, and field decides whether the title or text1 is
	 * stored.
	 */
	private void insertTextResource(String id, String type, String title, String text1, String field) throws SQLException {
		ContentValues values = createContentValuesForTextResources(id, type, title, text1, "", true, field);
		_db.insertOrThrow(TABLE_TEXT_RES, null, values);
	}

	private void insertTracker(String id, String trackerContainerId, String time, String end, String lat, String lng, String type, String objectId, String title) throws SQLException {
		ContentValues values = createContentValuesForTracker(id, 
				trackerContainerId, time, end, lat, lng, type, objectId, title, true);
		_db.insertOrThrow(TABLE_TRACKER, null, values);
	}

	private void insertTrackerContainer(String id, String deviceId,
			String journalId, String sync) throws SQLException {
		ContentValues values = createContentValuesForTrackerContainer(id, 
				deviceId, journalId, sync, true);
		_db.insertOrThrow(TABLE_TRACKER_CONTAINER, null, values);
	}

	/**
	 * Checks only whether a file exists at the path computed from AppState when the class was
	 * loaded.
	 */
	public static boolean isDBFileExist() {
		File f = new File(DATABASE_FULL_NAME);
		if (f.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Removes a header, each of its comment items and the comment trackers that point at those
	 * items, all in one transaction. Errors are logged and rethrown, and endTransaction without a
	 * success mark rolls everything back.
	 */
	public void deleteCommentHeaderAndAllItsItems(String headerId) {
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}
		} catch (SQLiteException se) {
			throw se;
		}

		try {
			// create table if not exist
			_db.execSQL(CREATE_TABLE_COMMENT_ITEM);
			_db.execSQL(CREATE_TABLE_TRACKER);
			_db.execSQL(CREATE_TABLE_COMMENT_HEADER);
			// The three CREATE statements run before the transaction starts, so the tables exist
			// even if the deletion itself is later rolled back.
			_db.beginTransaction();

			// Read inside the transaction. This helper catches its own errors and then returns
			// whatever it has collected, possibly an empty list, in which case only the header row
			// is deleted.
			List<String> allIds = getAllCommentIdsForHeader(headerId);
			for (String id : allIds) {
				// tracker
				String where = COLUMN_COMMENT_TYPE + " = '" + "comment" + "' and " 
								+ COLUMN_OBJECT_ID + " = ?";
				// Trackers of type "comment" refer to a comment through objectId, so they are
				// removed before the comment they point at.
				_db.delete(TABLE_TRACKER, where, new String[] { id });
				
				// comment
				where = KEY_PK_ID + " = ?";
				_db.delete(TABLE_COMMENT_ITEM, where, new String[] { id });
			}
			// comment header
			String where = KEY_PK_ID + " = ?";
			// The header goes last, after all of its children.
			_db.delete(TABLE_COMMENT_HEADER, where, new String[] { headerId });

			_db.setTransactionSuccessful();
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
			throw e;
		} finally {
			// Runs on success and on failure; without setTransactionSuccessful the deletes above
			// are undone.
			_db.endTransaction();
		}
	}

	/**
	 * Like deleteCommentHeaderAndAllItsItems but for a chosen set of comment ids, leaving headers
	 * in place. An empty set commits an empty transaction.
	 */
	public void deleteCommentItems(Set<String> idList) {
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}
		} catch (SQLiteException se) {
			throw se;
		}

		try {
			// create table if not exist
			_db.execSQL(CREATE_TABLE_COMMENT_ITEM);
			_db.execSQL(CREATE_TABLE_TRACKER);
			_db.beginTransaction();
			
			// Each id removes its "comment" trackers first and then the comment row itself; an id
			// with no row simply deletes nothing.
			for (String id : idList) {
				// tracker
				String where = COLUMN_COMMENT_TYPE + " = '" + "comment" + "' and " 
								+ COLUMN_OBJECT_ID + " = ?";
				_db.delete(TABLE_TRACKER, where, new String[] { id });
				
				// comment
				where = KEY_PK_ID + " = ?";
				_db.delete(TABLE_COMMENT_ITEM, where, new String[] { id });
			}

			// Reached only when every delete succeeded; one exception rolls back all ids in the
			// set.
			_db.setTransactionSuccessful();
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
			throw e;
		} finally {
			_db.endTransaction();
		}
	}

	/**
	 * Returns the number of date rows deleted: 1 for a hit, 0 for an unknown id or for any error,
	 * since errors are only logged.
	 */
	public int deleteDate(String key) {
		int result = 0;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_DATES);

			String where = KEY_PK_ID + " = ?";
			result = _db.delete(TABLE_DATES, where, new String[] { key });
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		}

		return result;
	}

	/**
	 * Same contract as deleteDate for the deleted-dates table: 0 on a miss or on a logged error.
	 */
	public int deleteDateDeleted(String key) {
		int result = 0;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_DATES_DELETED);

			String where = KEY_PK_ID + " = ?";
			result = _db.delete(TABLE_DATES_DELETED, where, new String[] { key });
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		}

		return result;
	}

	/**
	 * Removes only the journal row; comments or tracker containers that carry this journal id are
	 * left as they are. Errors are logged and not rethrown.
	 */
	public void deleteJournal(String journalId) {
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_JOURNAL);
			
			String where = KEY_PK_ID + " = ?";
			_db.delete(TABLE_JOURNAL, where, new String[] { journalId });
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		}
	}

	/**
	 * Deletes the container's trackers and then the container itself in one transaction; an error
	 * is rethrown after the rollback.
	 */
	public void deleteTrackerContainer(String el) {
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}
		} catch (SQLiteException se) {
			throw se;
		}

		try {
			_db.beginTransaction();
			
			// create table if not exist
			_db.execSQL(CREATE_TABLE_TRACKER);
			
			String where = KEY_FK_TRACKER_CONTAINER_ID + " = ?";
			// Trackers are matched on trackerContainerId, so every tracker of the container goes
			// regardless of its type.
			_db.delete(TABLE_TRACKER, where, new String[] { el });

			// create table if not exist
			_db.execSQL(CREATE_TABLE_TRACKER_CONTAINER);
			
			where = KEY_PK_ID + " = ?";
			// The container row is removed after its trackers, within the same transaction.
			_db.delete(TABLE_TRACKER_CONTAINER, where, new String[] { el });

			_db.setTransactionSuccessful();
		} catch (Exception e) {
			throw e;
		} finally {
			_db.endTransaction();
		}
	}

	/**
	 * Builds map points from comment items that are not marked deleted and have a type, keeping
	 * those whose header id contains the destination. Any exception, such as a non-numeric lat or
	 * id, stops the scan; it is logged and the list collected so far is returned.
	 */
	public List<PoiItem> getAllAGPOIsForDestination(String destination) {
		List<PoiItem> list = new ArrayList<PoiItem>();
		
		Cursor cursor = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_COMMENT_ITEM);

			// The comparison with 'false' excludes rows where deletedByUser is "true" and also
			// rows where it is NULL.
			String selectQuery = "SELECT * FROM " + TABLE_COMMENT_ITEM + " " + "WHERE " + COLUMN_DELETED_BY_USER + " = 'false'" + " AND " + COLUMN_COMMENT_TYPE + " IS NOT NULL";
			cursor = _db.rawQuery(selectQuery, null);

			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String id, commentHeaderId, deviceId, extId, journalId, lat, lng, fileName, mimeType, objectId, deletedByUser, sync;
					id = cursor.getString(0);
					commentHeaderId = cursor.getString(1);
					deviceId = cursor.getString(2);
					extId = cursor.getString(3);
					journalId = cursor.getString(4);
					lat = cursor.getString(5);
					lng = cursor.getString(6);
					// Index 8 is the type column, which holds the comment's mime type value
					// written by insertOrUpdateCommentHeaderAndItem; index 7, the time, is
					// skipped.
					mimeType = cursor.getString(8);
					objectId = cursor.getString(9);
					fileName = cursor.getString(10);
					deletedByUser = cursor.getString(11);
					sync = cursor.getString(12);
					Comment commentItem = new Comment();
					commentItem.setId(id);
					commentItem.setJournalId(journalId);
					commentItem.setExtId(extId);
					commentItem.setObjectId(objectId);
					commentItem.setDeviceId(deviceId);
					commentItem.setMimeType(Comment.CommentMimeType.findByType(mimeType));
					commentItem.setFileName(fileName);
					commentItem.setLocation(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)));
					// The comment's date is taken from its id, not the time column, so item ids
					// must be numeric text; "12345" gives date 12345.
					commentItem.setDate(Long.parseLong(id));

					if (deletedByUser.equals("true")) {
						commentItem.setDeletedByUser(true);
					} else {
						commentItem.setDeletedByUser(false);
					}

					if (sync.equals("true")) {
						commentItem.setSync(true);
					} else {
						commentItem.setSync(false);
					}

					// Comments that CommentHelper cannot convert come back as null and are
					// skipped.
					Poi p = CommentHelper.convertToPoi(commentItem);
					if (p != null) {
						PoiItem item = new PoiItem(p);
						// A substring test, not equality: destination "d1" keeps items under
						// header "x-d1" and also under "x-d10".
						if (commentHeaderId.contains(destination)) {
							list.add(item);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Lists every header id; on an error it logs and returns the ids read so far, so an empty list
	 * can mean either no headers or a failure.
	 */
	public List<String> getAllCommentHeaderIds() {
		List<String> list = new ArrayList<String>();
		
		Cursor cursor = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_COMMENT_HEADER);

			String selectQuery = "SELECT " + KEY_PK_ID + " FROM " + TABLE_COMMENT_HEADER;
			cursor = _db.rawQuery(selectQuery, null);

			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					list.add(id);
				}
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Returns ids of items linked to this header. Errors are swallowed, which also affects
	 * deleteCommentHeaderAndAllItsItems because it relies on this list.
	 */
	public List<String> getAllCommentIdsForHeader(String headerId) {
		List<String> list = new ArrayList<String>();
		
		Cursor cursor = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_COMMENT_ITEM);

			String selectQuery = "SELECT " + KEY_PK_ID + " FROM " + TABLE_COMMENT_ITEM + " WHERE " + KEY_FK_COMMENT_HEADER_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { headerId });

			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					list.add(id);
				}
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Lists every comment item id, including ones marked deleted by the user.
	 */
	public List<String> getAllCommentItemIds() {
		List<String> list = new ArrayList<String>();
		
		Cursor cursor = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_COMMENT_ITEM);

			String selectQuery = "SELECT " + KEY_PK_ID + " FROM " + TABLE_COMMENT_ITEM;
			cursor = _db.rawQuery(selectQuery, null);

			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					list.add(id);
				}
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Loads all items of one header, each with its title from the text resource table. Ids are
	 * compared as text, so "10" comes before "9" in the result.
	 */
	public List<Comment> getAllCommentsForHeader(String headerId) {
		List<Comment> list = new ArrayList<Comment>();
		
		Cursor cursor = null;
		Cursor cursorText = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_COMMENT_ITEM);

			// Unlike getAllAGPOIsForDestination this query does not filter deleted items, so
			// callers see items whose deletedByUser flag is set.
			String selectQuery = "SELECT * FROM " + TABLE_COMMENT_ITEM + " WHERE " + KEY_FK_COMMENT_HEADER_ID + " = ?" + " order by " + KEY_PK_ID;
			cursor = _db.rawQuery(selectQuery, new String[] { headerId });

			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String id, deviceId, extId, journalId, lat, lng, mimeType, objectId, fileName, deletedByUser, sync;
					id = cursor.getString(0);
					deviceId = cursor.getString(2);
					extId = cursor.getString(3);
					journalId = cursor.getString(4);
					lat = cursor.getString(5);
					lng = cursor.getString(6);
					mimeType = cursor.getString(8);
					objectId = cursor.getString(9);
					fileName = cursor.getString(10);
					deletedByUser = cursor.getString(11);
					sync = cursor.getString(12);
					Comment commentItem = new Comment();
					commentItem.setId(id);
					commentItem.setJournalId(journalId);
					commentItem.setExtId(extId);
					commentItem.setObjectId(objectId);
					commentItem.setDeviceId(deviceId);
					// A NULL type column leaves the mime type unset instead of passing null to
					// findByType.
					if (mimeType != null) {
						commentItem.setMimeType(Comment.CommentMimeType.findByType(mimeType));
					}
					commentItem.setFileName(fileName);
					commentItem.setLocation(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)));
					commentItem.setDate(Long.parseLong(id));

					if (deletedByUser.equals("true")) {
						commentItem.setDeletedByUser(true);
					} else {
						commentItem.setDeletedByUser(false);
					}

					if (sync.equals("true")) {
						commentItem.setSync(true);
					} else {
						commentItem.setSync(false);
					}

					// The text table is created lazily here as well, because a comment can exist
					// before any text resource has been written.
					_db.execSQL(CREATE_TABLE_TEXT_RES);
					String selectQueryText = "SELECT * FROM " + TABLE_TEXT_RES + " WHERE " + KEY_PK_ID + " = ?";
					cursorText = _db.rawQuery(selectQueryText, new String[] { id });

					if (cursorText != null && cursorText.getCount() > 0) {
						if (cursorText.moveToNext()) {
							// Index 2 is the title column; only the first matching row is read,
							// and with the primary-key lookup there is at most one.
							commentItem.setTitle(cursorText.getString(2));
						}
					}
					// Closed and cleared inside the loop so each iteration opens a fresh cursor
					// and the finally block closes only a cursor left open by an exception.
					if (cursorText != null) {
						cursorText.close();
						cursorText = null;
					}
					list.add(commentItem);
				}
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (cursorText != null) {
				cursorText.close();
			}
		}
		return list;
	}

	/**
	 * Returns only containers that own at least one date row; an empty container is left out.
	 */
	public List<String> getAllDateContainerIds() {
		List<String> list = new ArrayList<String>();
		
		Cursor cursor = null;
		Cursor cursor1 = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_DATES_CONTAINER);

			String selectQuery = "SELECT * FROM " + TABLE_DATES_CONTAINER;
			cursor = _db.rawQuery(selectQuery, null);

			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					
					_db.execSQL(CREATE_TABLE_DATES);
					selectQuery = "SELECT * FROM " + TABLE_DATES + " WHERE " + KEY_FK_DATES_CONTAINER_ID + " = ?";
					cursor1 = _db.rawQuery(selectQuery, new String[] { id });
					
					// Only the row count matters here; the date rows themselves are not read.
					if (cursor1 != null && cursor1.getCount() > 0) {
						list.add(id);
					}
					
					if (cursor1 != null) {
						cursor1.close();
						cursor1 = null;
					}
				}
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (cursor1 != null) {
				cursor1.close();
			}
		}
		return list;
	}

	/**
	 * Parses each stored date with Long.valueOf; a non-numeric value ends the loop and the method
	 * returns the dates read so far.
	 */
	public List<Long> getAllDatesForContainer(String containerId) {
		List<Long> list = new ArrayList<Long>();
		
		Cursor cursor = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_DATES);

			String selectQuery = "SELECT * FROM " + TABLE_DATES + " WHERE " + KEY_FK_DATES_CONTAINER_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { containerId });

			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String date = cursor.getString(2);
					// Index 2 is the date column of the dates table.
					list.add(Long.valueOf(date));
				}
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Scans every date row instead of joining containers, keeping those whose container id
	 * contains dest as a substring.
	 */
	public List<Long> getAllDatesForDestination(String dest) {
		List<Long> list = new ArrayList<Long>();
		
		Cursor cursor = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_DATES);

			// The date column is text, so ordering is by characters: "900" sorts after "1000", and
			// the list is ordered numerically only when all values have the same number of digits.
			String selectQuery = "SELECT * FROM " + TABLE_DATES + " ORDER BY " + COLUMN_DATE;
			cursor = _db.rawQuery(selectQuery, null);

			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String containerId = cursor.getString(1);
					String date = cursor.getString(2);
					// Index 1 is datesContainerId; a NULL there makes contains throw, which ends
					// the scan with the partial list.
					if (containerId.contains(dest)) {
						list.add(Long.valueOf(date));
					}
				}
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Lists all estimation header ids; an error yields whatever was read before it.
	 */
	public List<String> getAllEstimationHeaderIds() {
		List<String> list = new ArrayList<String>();
		
		Cursor cursor = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_ESTIMATION_HEADER);

			String selectQuery = "SELECT " + KEY_PK_ID + " FROM " + TABLE_ESTIMATION_HEADER;
			cursor = _db.rawQuery(selectQuery, null);

			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					list.add(id);
				}
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Lists all journal ids, including journals marked deleted by the user.
	 */
	public List<String> getAllJournalIds() {
		List<String> list = new ArrayList<String>();
		
		Cursor cursor = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_JOURNAL);

			String selectQuery = "SELECT " + KEY_PK_ID + " FROM " + TABLE_JOURNAL;
			cursor = _db.rawQuery(selectQuery, null);

			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					list.add(id);
				}
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Lists every container id, with or without trackers.
	 */
	public List<String> getAllTrackerContainerIds() {
		List<String> list = new ArrayList<String>();
		
		Cursor cursor = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_TRACKER_CONTAINER);

			String selectQuery = "SELECT " + KEY_PK_ID + " FROM " + TABLE_TRACKER_CONTAINER;
			cursor = _db.rawQuery(selectQuery, null);

			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					list.add(id);
				}
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * With withComment true, a container is kept only if one of its "comment" trackers links to a
	 * comment item that is not marked deleted. The link is a shared prefix: the tracker time minus
	 * its last three characters must start the comment id.
	 */
	public List<String> getAllTrackerContainerIds(boolean withComment) {
		if (!withComment) {
			return getAllTrackerContainerIds();
		} else {
			List<String> list = new ArrayList<String>();
			
			Cursor cursor = null;
			Cursor cursor1 = null;
			Cursor cursor2 = null;
			try {
				if (_db == null || !_db.isOpen()) {
					_db = dbHelper.getWritableDatabase();
				}

				// create table if not exist
				_db.execSQL(CREATE_TABLE_TRACKER_CONTAINER);

				String selectQuery = "SELECT " + KEY_PK_ID + " FROM " + TABLE_TRACKER_CONTAINER;
				cursor = _db.rawQuery(selectQuery, null);

				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						String id = cursor.getString(0);
						
						_db.execSQL(CREATE_TABLE_TRACKER);
						// Only trackers typed "comment" are considered; trackers of other types
						// never qualify a container.
						selectQuery = "SELECT * FROM " + TABLE_TRACKER + " WHERE " + KEY_FK_TRACKER_CONTAINER_ID + " = ?" + " and " + COLUMN_COMMENT_TYPE + " = 'comment'";
						cursor1 = _db.rawQuery(selectQuery, new String[] { id });
						
						if (cursor1 != null && cursor1.getCount() > 0) {
							boolean exist = false;
							while(cursor1.moveToNext()) {
								String time = cursor1.getString(2);
								// For tracker time "12345678" the search uses "12345%", which
								// matches a comment with id "12345001".
								String time1 = time.substring(0, time.length() - 3);
								_db.execSQL(CREATE_TABLE_COMMENT_ITEM);
								// Items whose deletedByUser is "true" or NULL do not count as a
								// live comment.
								selectQuery = "SELECT * FROM " + TABLE_COMMENT_ITEM + " WHERE " + KEY_PK_ID + " like ?" + " and " + COLUMN_DELETED_BY_USER + " = 'false'";
								cursor2 = _db.rawQuery(selectQuery, new String[] { time1 + "%" });
								
								if (cursor2 != null && cursor2.getCount() > 0) {
									exist = true;
									// The first live comment settles the container; the remaining
									// trackers are not examined, and the open cursor2 is closed
									// just after the loop.
									break;
								}
								
								if (cursor2 != null) {
									cursor2.close();
									cursor2 = null;
								}
							}
							if (exist) {
								list.add(id);
							}
						}
						
						if (cursor1 != null) {
							cursor1.close();
							cursor1 = null;
						}
						// Closes the cursor left open by the break, so the next container starts
						// without a leaked cursor.
						if (cursor2 != null) {
							cursor2.close();
							cursor2 = null;
						}
					}
				}
			} catch (Exception e) {
				Logger2.error(TAG, "Exception!!!", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (cursor1 != null) {
					cursor1.close();
				}
				if (cursor2 != null) {
					cursor2.close();
				}
			}
			return list;
		}
	}

	/**
	 * Returns the comment only when exactly one row has this id, otherwise null; parse errors are
	 * logged and also give null. The title comes from the text resource stored under the same id.
	 */
	public Comment getComment(String id) {
		Comment result = null;
		
		Cursor cursor = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_COMMENT_ITEM);

			String selectQuery = "SELECT * FROM " + TABLE_COMMENT_ITEM + " WHERE " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { id });

			if (cursor != null && cursor.getCount() == 1) {
				while (cursor.moveToNext()) {
					String deviceId, extId, journalId, lat, lng, mimeType, objectId, fileName, deletedByUser, sync;
					deviceId = cursor.getString(2);
					extId = cursor.getString(3);
					journalId = cursor.getString(4);
					lat = cursor.getString(5);
					lng = cursor.getString(6);
					mimeType = cursor.getString(8);
					objectId = cursor.getString(9);
					fileName = cursor.getString(10);
					deletedByUser = cursor.getString(11);
					sync = cursor.getString(12);
					Comment commentItem = new Comment();
					commentItem.setId(id);
					commentItem.setJournalId(journalId);
					commentItem.setExtId(extId);
					commentItem.setObjectId(objectId);
					commentItem.setDeviceId(deviceId);
					// Runs a separate lookup on the same handle; a missing text resource simply
					// leaves the title unset.
					TextResource textRes = getTextResource(id);
					if (textRes != null) {
						commentItem.setTitle(textRes.getTitle());
					}
					commentItem.setMimeType(Comment.CommentMimeType.findByType(mimeType));
					commentItem.setFileName(fileName);
					commentItem.setLocation(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)));
					commentItem.setDate(Long.parseLong(id));

					if (deletedByUser.equals("true")) {
						commentItem.setDeletedByUser(true);
					} else {
						commentItem.setDeletedByUser(false);
					}

					if (sync.equals("true")) {
						commentItem.setSync(true);
					} else {
						commentItem.setSync(false);
					}
					
					result = commentItem;
				}
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Counts the items of one header with a single COUNT query.
	 */
	public long getItemsNbrForHeader(String id) {
		// The -1 is returned only when the count query fails, so callers can tell an error from a
		// header with 0 items.
		long count = -1;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_COMMENT_ITEM);
			String query = "SELECT COUNT(*) FROM " + TABLE_COMMENT_ITEM + " WHERE " + KEY_FK_COMMENT_HEADER_ID + " = ?";

			count = DatabaseUtils.longForQuery(_db, query, new String[] { id });
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		}

		return count;
	}

	/**
	 * Builds a Journal from the single row with this id, or returns null when there is none or
	 * reading fails.
	 */
	public Journal getJournal(String journalId) {
		Journal journal = null;
		
		Cursor cursor = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_JOURNAL);

			String selectQuery = "SELECT * FROM " + TABLE_JOURNAL + " WHERE " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { journalId });

			if (cursor != null && cursor.getCount() == 1) {
				journal = new Journal();
				cursor.moveToFirst();
				journal.setId(cursor.getString(0));
				journal.setExtId(cursor.getString(1));
				journal.setUserId(cursor.getString(2));
				journal.setDestinationId(cursor.getString(3));
				// Index 4 is the hotelId column; it feeds objectId, mirroring the Journal overload
				// of insertOrUpdateJournal, which stores objectId there.
				journal.setObjectId(cursor.getString(4));
				journal.setDeviceId(cursor.getString(5));
				// A NULL or non-numeric date throws here, and the catch turns the whole result
				// into null.
				journal.setDate(Long.parseLong(cursor.getString(6)));
				
				String deletedByUser = cursor.getString(7);
				// A NULL flag is read as false, so older rows without these columns filled still
				// load.
				if (deletedByUser != null) {
					if(deletedByUser.equals("true")) {
						journal.setDeletedByUser(true);
					} else {
						journal.setDeletedByUser(false);
					}
				} else {
					journal.setDeletedByUser(false);
				}

				String sync = cursor.getString(8);
				if (sync != null) {
					if(sync.equals("true")) {
						journal.setSync(true);
					} else {
						journal.setSync(false);
					}
				} else {
					journal.setSync(false);
				}
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
			journal = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return journal;
	}

	/**
	 * Loads one estimation header with its answers as a map from question id to estimate.
	 */
	public ObjectEstimation getObjectEstimation(String estimationHeaderId) {
		// Created before the lookup, so an unknown header id returns an empty ObjectEstimation,
		// not null; only an exception yields null.
		ObjectEstimation e = new ObjectEstimation();
		
		Cursor cursor = null;
		Cursor cursor1 = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_ESTIMATION_HEADER);

			String selectQuery = "SELECT * FROM " + TABLE_ESTIMATION_HEADER + " WHERE " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { estimationHeaderId });

			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				e.setStayId(cursor.getString(1));
				e.setUserId(cursor.getString(2));
				e.setObjectId(cursor.getString(3));
				
				// An unparsable or NULL date falls back to 0 instead of failing the read.
				long date = 0;
				try {
					date = Long.parseLong(cursor.getString(4));
				} catch (Exception ex) {
				}
				e.setDate(date);
				
				e.setStatus(cursor.getString(5));

				// If two items share a question id, the later row read overwrites the earlier one
				// in this map.
				HashMap<String, String> estimations = new HashMap<String, String>();
				_db.execSQL(CREATE_TABLE_ESTIMATION_ITEM);

				selectQuery = "SELECT * FROM " + TABLE_ESTIMATION_ITEM + " WHERE " + KEY_FK_ESTIMATION_HEADER_ID + " = ?";
				cursor1 = _db.rawQuery(selectQuery, new String[] { estimationHeaderId });

				if (cursor1 != null && cursor1.getCount() > 0) {
					while (cursor1.moveToNext()) {
						String questionId = cursor1.getString(2);
						String estimate = cursor1.getString(3);
						estimations.put(questionId, estimate);
					}
				}
				
				e.setEstimations(estimations);
			}
		} catch (Exception ex) {
			Logger2.error(TAG, "Exception!!!", ex);
			// Any failure, including in the item query, discards the partly filled object.
			e = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (cursor1 != null) {
				cursor1.close();
			}
		}
		
		return e;
	}

	/**
	 * Returns the text resource with this id, or null when absent or on error. Text2 is not read
	 * into the result.
	 */
	public TextResource getTextResource(String id) {
		TextResource result = null;
		
		Cursor cursor = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_TEXT_RES);

			String selectQuery = "SELECT * FROM " + TABLE_TEXT_RES + " WHERE " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { id });

			// Exact count of 1 is required; with the primary-key lookup this means the row exists.
			if (cursor != null && cursor.getCount() == 1) {
				result = new TextResource();
				cursor.moveToFirst();
				result.setId(cursor.getString(0));
				result.setType(cursor.getString(1));
				result.setTitle(cursor.getString(2));
				result.setText1(cursor.getString(3));
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
			result = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}

	/**
	 * Maps a stored type string back to Tracker.TYPE. Null returns null, and any string not
	 * listed, such as an empty one, becomes general.
	 */
	public Tracker.TYPE getTrackerType(String type) {
		if (type == null) return null;
		
		Tracker.TYPE t;
		switch (type) {
		case "start":
			t = Tracker.TYPE.start;
			break;
		case "poi":
			t = Tracker.TYPE.poi;
			break;
		case "faw":
			t = Tracker.TYPE.faw;
			break;
		case "comment":
			t = Tracker.TYPE.comment;
			break;
		case "note":
			t = Tracker.TYPE.note;
			break;
		case "route":
			t = Tracker.TYPE.route;
			break;
		case "general":
			t = Tracker.TYPE.general;
			break;
		// Unknown values fall back to general, so a tracker is never dropped for an unrecognised
		// type.
		default:
			t = Tracker.TYPE.general;
			break;
		}
		return t;
	}

	/**
	 * Builds a container and its trackers keyed by their time string. Returns null when the
	 * container is missing or its own row fails to read, including a NULL sync column.
	 */
	public TrackersContainer getTrackersContainer(String containerId) {
		TrackersContainer result = null;
		
		Cursor cursor = null;
		Cursor cursor1 = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_TRACKER_CONTAINER);

			String selectQuery = "SELECT * FROM " + TABLE_TRACKER_CONTAINER + " WHERE " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { containerId });

			if (cursor != null && cursor.getCount() == 1) {
				result = new TrackersContainer();
				cursor.moveToFirst();
				result.setId(cursor.getString(0));
				result.setDeviceId(cursor.getString(1));
				result.setJournalId(cursor.getString(2));
				// Index 3 is sync; only the exact string "true" counts as synced.
				if (cursor.getString(3).equals("true")) {
					result.setSync(true);
				} else {
					result.setSync(false);
				}
				
				HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();
				
				_db.execSQL(CREATE_TABLE_TRACKER);
				selectQuery = "SELECT * FROM " + TABLE_TRACKER + " WHERE " + KEY_FK_TRACKER_CONTAINER_ID + " = ?";
				cursor1 = _db.rawQuery(selectQuery, new String[] { containerId });
				
				if (cursor1 != null && cursor1.getCount() > 0) {
					while (cursor1.moveToNext()) {
						// Per-row try: a tracker with a bad time, end, lat or lng is logged and
						// skipped while the others still load.
						try {
							String time = cursor1.getString(2);
							String end = cursor1.getString(3);
							String lat = cursor1.getString(4);
							String lng = cursor1.getString(5);
							String type = cursor1.getString(6);
							String objectId = cursor1.getString(7);
							String title = cursor1.getString(8);
							Tracker t = new Tracker();
							t.setTime(Long.parseLong(time));
							t.setEnd(Long.parseLong(end));
							t.setLat(Double.parseDouble(lat));
							t.setLng(Double.parseDouble(lng));
							t.setType(getTrackerType(type));
							t.setObjectId(objectId);
							t.setTitle(title);
							// Keyed by the raw time string, so the map keys match the keys
							// insertOrUpdateTrackerContainerWithTracks receives.
							trackers.put(time, t);
						} catch (Exception e1) {
							Logger2.error(TAG, "Exception!!!", e1);
						}
					}
					// The track map is set only when the container has tracker rows; otherwise
					// setTrack is not called.
					result.setTrack(trackers);
				}
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
			// Clears the result so a half-built container is never returned.
			result = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (cursor1 != null) {
				cursor1.close();
			}
		}
		return result;
	}

	/**
	 * Inserts the date only when its id is new; an existing row is kept as stored. Errors
	 * propagate to the caller.
	 */
	public void insertDateIfNotExist(String id, String datesContainerId, String date) throws Exception {
		Cursor cursor = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_DATES);

			String selectQuery = "select * from " + TABLE_DATES + " where " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { id });

			if (cursor == null || cursor.getCount() == 0) {
				insertDate(id, datesContainerId, date);
			} else {
				int rowsNumber = cursor.getCount();
				// An existing row is not compared with or updated from the new arguments.
				if (rowsNumber == 1) {
					// an existing row is left unchanged
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Inserts the container only when its id is new; unlike the deleted-dates variant, errors are
	 * not caught here and reach the caller.
	 */
	public void insertDatesContainerIfNotExist(String id, String destinationId, String deviceId, String userId)
			throws Exception {
		Cursor cursor = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_DATES_CONTAINER);

			String selectQuery = "select * from " + TABLE_DATES_CONTAINER + " where " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { id });

			if (cursor == null || cursor.getCount() == 0) {
				insertDatesContainer(id, destinationId, deviceId, userId);
			} else {
				int rowsNumber = cursor.getCount();
				if (rowsNumber == 1) {
					// an existing row is left unchanged
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Insert-if-absent for deleted-dates containers. Errors are logged and not rethrown even
	 * though the method declares Exception.
	 */
	public void insertDatesDeletedContainerIfNotExist(String id, String destinationId, String deviceId, String userId)
			throws Exception {
		Cursor cursor = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_DATES_DELETED_CONTAINER);

			String selectQuery = "select * from " + TABLE_DATES_DELETED_CONTAINER + " where " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { id });

			if (cursor == null || cursor.getCount() == 0) {
				insertDatesDeletedContainer(id, destinationId, deviceId, userId);
			} else {
				int rowsNumber = cursor.getCount();
				if (rowsNumber == 1) {
					// an existing row is left unchanged
				}
			}
		} catch (Exception e) {
			// The exception stops here, so callers cannot tell a failed insert from a successful
			// one.
			Logger2.error(TAG, "Exception!!!", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Insert-if-absent for one deleted date; errors are logged and swallowed like the container
	 * variant.
	 */
	public void insertDatesDeletedIfNotExist(String id, String datesDeletedContainerId, String date) throws Exception {
		Cursor cursor = null;
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			// create table if not exist
			_db.execSQL(CREATE_TABLE_DATES_DELETED);

			String selectQuery = "select * from " + TABLE_DATES_DELETED + " where " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { id });

			if (cursor == null || cursor.getCount() == 0) {
				insertDateDeleted(id, datesDeletedContainerId, date);
			} else {
				int rowsNumber = cursor.getCount();
				if (rowsNumber == 1) {
					// an existing row is left unchanged
				}
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Writes a header and optionally one comment item in a single transaction, so a failure in the
	 * item leaves no new or changed header either.
	 */
	public void insertOrUpdateCommentHeaderAndItem(String headerId, String wholeDocSync, Comment comment)
			throws Exception {
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}
		} catch (SQLiteException se) {
			throw se;
		}

		try {
			_db.beginTransaction();
			
			// The header's userId is passed as an empty string, so through this path no user id is
			// stored on the header.
			insertOrUpdateCommentHeader(headerId, wholeDocSync, "");
			
			if (comment != null) {
				// Location and date are turned into decimal text, and getComment reads them back
				// with parseDouble and parseLong. A comment without a location or mime type throws
				// here and rolls back.
				String lat = comment.getLocation().getLat() + "";
				String lng = comment.getLocation().getLng() + "";
				String time = comment.getDate() + "";
				
				// The mime type's value goes into the item's type column, which findByType reads
				// back.
				String mimeType = comment.getMimeType().getValue();
				
				String sync = "false";
				if (comment.isSync()) {
					sync = "true";
				}
				
				String deletedByUser = "false";
				if (comment.isDeletedByUser()) {
					deletedByUser = "true";
				}
				
				// The header id passed in is stored as the item's commentHeaderId, overriding
				// anything the Comment itself might carry.
				insertOrUpdateCommentItem(comment.getId(), 
						headerId, 
						comment.getDeviceId(), 
						comment.getExtId(), 
						comment.getJournalId(), 
						lat, 
						lng, 
						time, 
						mimeType, 
						comment.getObjectId(), 
						comment.getFileName(), 
						deletedByUser,
						sync);
			}

			// Marks the transaction for commit; endTransaction in finally then commits, or rolls
			// back if this line was not reached.
			_db.setTransactionSuccessful();
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
			throw e;
		} finally {
			// Always called, so the transaction begun above is closed on both paths.
			_db.endTransaction();
		}
	}

	/**
	 * Upserts a header and all its answers in one transaction; a null or empty map updates only
	 * the header. Answers already stored but absent from the map are kept.
	 */
	public void insertOrUpdateEstimation(String estimationHeaderId, String stayId, String userId, String objectId, String date, String status, HashMap<String, String> estimations) throws Exception {
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}
		} catch (SQLiteException se) {
			throw se;
		}

		try {
			_db.beginTransaction();
			
			insertOrUpdateEstimationHeader(estimationHeaderId, stayId, userId, objectId, date, status);
			
			if (estimations != null && !estimations.isEmpty()) {
				Set<String> keys = estimations.keySet();
				for (String questionId : keys) {
					String estimation = estimations.get(questionId);
					// Header "h1" with question "q7" gives item id "h1-q7", so repeating the
					// question updates the same row.
					String id = estimationHeaderId + "-" + questionId;
					
					insertOrUpdateEstimationItem(id, estimationHeaderId, questionId, estimation);
				}
			}

			// Commit point: any failing answer leaves this unreached and rolls back the header
			// change too.
			_db.setTransactionSuccessful();
		} catch (Exception e) {
			throw e;
		} finally {
			_db.endTransaction();
		}
	}

	/**
	 * Uses _db as it is, without reopening, so it relies on the handle opened in the constructor
	 * or by an earlier call. An update that touches no row is raised as an exception.
	 */
	public void insertOrUpdateJournal(String id, String extId, String userId, String destinationId, String hotelId, String deviceId, String date, String deletedByUser, String sync) throws Exception {
		Cursor cursor = null;
		try {
			// create table if not exist
			_db.execSQL(CREATE_TABLE_JOURNAL);

			// Primary-key lookup, so the cursor has 0 or 1 rows.
			String selectQuery = "select * from " + TABLE_JOURNAL + " where " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { id });

			if (cursor == null || cursor.getCount() == 0) {
				insertJournal(id, extId, userId, destinationId, hotelId, deviceId, date, deletedByUser, sync);
			} else {
				int rowsNumber = cursor.getCount();
				if (rowsNumber == 1) {
					long rowId = updateJournal(id, extId, userId, destinationId, hotelId, deviceId, date, deletedByUser, sync);
					if (rowId == 0) {
						throw new Exception("Failed update journal: " + id);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Upserts a text resource without reopening _db. Field chooses whether title or text1 is
	 * written, and the other column keeps its stored value on update.
	 */
	public void insertOrUpdateTextResource(String id, String type, String title, String text1, String field) throws Exception {
		Cursor cursor = null;
		try {
			// create table if not exist
			_db.execSQL(CREATE_TABLE_TEXT_RES);

			String selectQuery = "select * from " + TABLE_TEXT_RES + " where " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { id });

			if (cursor == null || cursor.getCount() == 0) {
				insertTextResource(id, type, title, text1, field);
			} else {
				int rowsNumber = cursor.getCount();
				if (rowsNumber == 1) {
					// Writes only the chosen text column plus type, and resets text2 to an empty
					// string.
					long rowId = updateTextResource(id, type, title, text1, field);
					if (rowId == 0) {
						throw new Exception("Failed update text resource: " + id);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Upserts a container and inserts its new trackers in one transaction. Trackers already
	 * present, matched by time prefix, are left untouched, and trackers absent from the map are
	 * never deleted.
	 */
	public void insertOrUpdateTrackerContainerWithTracks(String id, String deviceId, String journalId, String sync, Map<String, Tracker> tracks) throws Exception {
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}
		} catch (SQLiteException se) {
			throw se;
		}

		try {
			_db.beginTransaction();
			
			insertOrUpdateTrackerContainer(id, deviceId, journalId, sync);
			
			if (tracks != null && !tracks.isEmpty()) {
				Set<String> keys = tracks.keySet();
				for (String time : keys) {
					Tracker t = tracks.get(time);
					
					// The tracker's stored id is the container id, "-", and the time key, for
					// example "c1-12345678".
					String trackId = id + "-" + time;
					
					// A tracker without a type stores NULL, which getTrackerType turns back into
					// null when read.
					String type = null;
					if (t.getType() != null) {
						type = t.getType().toString();
					}
					
					// Numbers are written as decimal text and parsed back with parseLong and
					// parseDouble in getTrackersContainer.
					insertOrUpdateTracker(trackId, 
							id, 
							time, 
							t.getEnd() + "", 
							t.getLat() + "", 
							t.getLng() + "", 
							type, 
							t.getObjectId(), 
							t.getTitle());
				}
			}

			_db.setTransactionSuccessful();
		} catch (Exception e) {
			throw e;
		} finally {
			_db.endTransaction();
		}
	}

	/**
	 * True only when exactly one header row has this id; being a primary key lookup, that means
	 * the header exists.
	 */
	public boolean isCommentHeaderExist(String id) {
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}
		} catch (SQLiteException se) {
			throw se;
		}

		Cursor cursor = null;
		try {
			// create table if not exist
			_db.execSQL(CREATE_TABLE_COMMENT_HEADER);

			String selectQuery = "select * from " + TABLE_COMMENT_HEADER + " where " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { id });

			if (cursor != null && cursor.getCount() != 0) {
				int rowsNumber = cursor.getCount();
				// With the primary key there is at most one row, so this branch decides the
				// result.
				if (rowsNumber == 1) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns whether the header's wholeDocSync column is the string "true"; a missing header
	 * gives false. A NULL wholeDocSync throws a NullPointerException to the caller because this
	 * method has no catch.
	 */
	public boolean isCommentHeaderInSync(String id) {
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}
		} catch (SQLiteException se) {
			throw se;
		}

		Cursor cursor = null;
		try {
			// create table if not exist
			_db.execSQL(CREATE_TABLE_COMMENT_HEADER);

			String selectQuery = "select * from " + TABLE_COMMENT_HEADER + " where " + KEY_PK_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { id });

			if (cursor != null && cursor.getCount() != 0) {
				int rowsNumber = cursor.getCount();
				if (rowsNumber == 1) {
					while (cursor.moveToNext()) {
						// Index 1 is wholeDocSync; the loop returns on its first row.
						String wholeDocSync = cursor.getString(1);
						return wholeDocSync.equals("true");
					}
					return false;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * ExtId is not a key, so several items can share it; the result is true only for exactly one,
	 * and two items with the same extId give false.
	 */
	public boolean isCommentItemWithThisExtIdExist(String extId) {
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}
		} catch (SQLiteException se) {
			throw se;
		}

		Cursor cursor = null;
		try {
			// create table if not exist
			_db.execSQL(CREATE_TABLE_COMMENT_ITEM);

			String selectQuery = "select * from " + TABLE_COMMENT_ITEM + " where " + COLUMN_EXT_ID + " = ?";
			cursor = _db.rawQuery(selectQuery, new String[] { extId });

			if (cursor != null && cursor.getCount() != 0) {
				int rowsNumber = cursor.getCount();
				// A count of 2 or more lands in the else branch and returns false.
				if (rowsNumber == 1) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Changes only the status column of one header. No CREATE TABLE runs here, so with the table
	 * absent the update fails and is only logged.
	 */
	public void setEstimationStatus(String estimationHeaderId, String status) {
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}

			ContentValues values = new ContentValues();
			values.put(COLUMN_STATUS, status);
			String where = KEY_PK_ID + " = ?";
			_db.update(TABLE_ESTIMATION_HEADER, values, where, new String[] { estimationHeaderId });
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
		}
	}

	/**
	 * Sets only wholeDocSync on the header; no table is created here, and errors are logged and
	 * rethrown.
	 */
	public void syncCommentHeader(String id, String wholeDocSync) {
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}
		} catch (SQLiteException se) {
			throw se;
		}

		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_WHOLE_DOC_SYNC, wholeDocSync);
			String where = KEY_PK_ID + " = ?";
			_db.update(TABLE_COMMENT_HEADER, values, where, new String[] { id });
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
			throw e;
		}
	}

	/**
	 * Updates the sync column item by item without a transaction, so if one update throws, those
	 * before it stay applied. Unknown ids update nothing.
	 */
	public void syncCommentItems(Set<String> idList, String sync) {
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}
		} catch (SQLiteException se) {
			throw se;
		}

		try {
			// A fresh ContentValues per id; the same sync value goes to every item in the set.
			for (String id : idList) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_SYNC, sync);
				String where = KEY_PK_ID + " = ?";
				_db.update(TABLE_COMMENT_ITEM, values, where, new String[] { id });
			}
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
			throw e;
		}
	}

	/**
	 * Sets only the extId column of one comment item; an unknown id updates nothing and raises no
	 * error.
	 */
	public void updateExtIdForCommentItem(String commentId, String extId) throws Exception {
		try {
			if (_db == null || !_db.isOpen()) {
				_db = dbHelper.getWritableDatabase();
			}
		} catch (SQLiteException se) {
			throw se;
		}

		try {
			// create comment_item table if not exist
			_db.execSQL(CREATE_TABLE_COMMENT_ITEM);

			ContentValues values = new ContentValues();
			values.put(COLUMN_EXT_ID, extId);
			String where = KEY_PK_ID + " = ?";
			_db.update(TABLE_COMMENT_ITEM, values, where, new String[] { commentId });
		} catch (Exception e) {
			Logger2.error(TAG, "Exception!!!", e);
			throw e;
		}
	}
}
