/*
 * Opens the chat SQLite database at a file under app storage, with foreign keys enforced. A fresh
 * install builds five tables, listing referenced tables before the tables that point at them.
 * onUpgrade adds the columns that version-3 CREATE statements already include.
 */
package com.cyrotia.audioguide.data.sqllite;

import util.FileNameSuffixes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import app.state.AppState;

public class ChatDBHelper extends SQLiteOpenHelper {

	
    /**
     * Evaluated once, when the class loads, so later changes to the storage path do not move this
     * database.
     */
    private static final String PATH =  AppState.getStoragePath() + File.separator;

	private static final String DATABASE_NAME = "chatdb";
    /**
     * If this number is raised, onUpgrade needs a branch for the new version, because older files
     * only get the ALTER steps written there.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String TABLE_CHAT_HOTELS = "chat_hotels";
    private static final String CHAT_HOTELS = "callAllowed";
    private static final String TABLE_USER = "user";
    private static final String TABLE_MESSAGE = "message";
    private static final String TABLE_CHAT_ROOM_USER = "chatroom_user";
    private static final String TABLE_CHAT_ROOM = "chatroom";
    
    /**
     * Passed to SQLiteOpenHelper as the database name, so the file is placed at this built path.
     */
    public static final String DATABASE_FULL_NAME = FileNameSuffixes.buildFullName(PATH, DATABASE_NAME, ".sqlite");
    
    // Creates Table
    private static final String CREATE_TABLE_CHAT_HOTELS = "CREATE TABLE IF NOT EXISTS chat_hotels (id VARCHAR primary key, name VARCHAR, allowed VARCHAR, last_message Long, call_allowed VARCHAR);";
    

    private static final String CREATE_TABLE_USER = "CREATE TABLE IF NOT EXISTS user (id VARCHAR primary key, nickname VARCHAR, customnickname VARCHAR, datecreated Long, me VARCHAR, public_key VARCHAR,  sent VARCHAR, first_name VARCHAR, last_name VARCHAR, company VARCHAR);";

    private static final String CREATE_TABLE_CHAT_ROOM = "CREATE TABLE IF NOT EXISTS chatroom (id VARCHAR primary key, name VARCHAR, customname VARCHAR, general VARCHAR, datecreated Long,  owner_id VARCHAR, hotel_id VARCHAR, sent VARCHAR, public_key VARCHAR,  FOREIGN KEY (hotel_id) REFERENCES chat_hotels (id));";
    
    
    private static final String CREATE_TABLE_CHAT_ROOM_USER = "CREATE TABLE IF NOT EXISTS chatroom_user (chatroom_id VARCHAR, user_id VARCHAR, datetime Long, hotel_id VARCHAR, sent VARCHAR, private_chatroom_key VARCHAR,  FOREIGN KEY (chatroom_id) REFERENCES chatroom (id), FOREIGN KEY (user_id) REFERENCES user (id),  FOREIGN KEY (hotel_id) REFERENCES chat_hotels (id));";
    

    private static final String CREATE_TABLE_MESSAGE = "CREATE TABLE IF NOT EXISTS message (id VARCHAR primary key, datecreated Long, datereceived Long, datereceivedlocal Long, content VARCHAR, type VARCHAR, duration VARCHAR,  chatroom_id VARCHAR, sender_id VARCHAR, hotel_id VARCHAR, sent VARCHAR, sent_media VARCHAR, read VARCHAR, decrypted VARCHAR,  FOREIGN KEY (sender_id) REFERENCES user (id),  FOREIGN KEY (chatroom_id) REFERENCES chatroom (id), FOREIGN KEY (hotel_id) REFERENCES chat_hotels (id));";
    
    public ChatDBHelper(Context context) {
        super(context, DATABASE_FULL_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Android calls onConfigure before onCreate, onUpgrade and onOpen, so the REFERENCES
        // clauses are enforced on every connection this helper opens.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_CHAT_HOTELS);
        db.execSQL(CREATE_TABLE_USER);
        db.execSQL(CREATE_TABLE_CHAT_ROOM);
        db.execSQL(CREATE_TABLE_CHAT_ROOM_USER);
        db.execSQL(CREATE_TABLE_MESSAGE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 lacks the three name columns. Going from 1 to 3 runs this block and the next
        // one, while going from 2 to 3 runs only the next.
        if (oldVersion == 1 && (newVersion == 2 || newVersion == 3)) {
            db.execSQL("ALTER TABLE " + TABLE_USER + " ADD COLUMN first_name VARCHAR");
            db.execSQL("ALTER TABLE " + TABLE_USER + " ADD COLUMN last_name VARCHAR");
            db.execSQL("ALTER TABLE " + TABLE_USER + " ADD COLUMN company VARCHAR");
        }

        // Adds the call_allowed column, which CREATE_TABLE_CHAT_HOTELS already has on fresh
        // installs.
        if ((oldVersion == 1 || oldVersion == 2) && newVersion == 3) {
            db.execSQL("ALTER TABLE " + TABLE_CHAT_HOTELS + " ADD COLUMN call_allowed VARCHAR");
        }
    }

    
}
