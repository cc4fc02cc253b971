/*
 * Opens a version-1 database file under app storage. When that file is first created, onCreate
 * runs no SQL; instead it gets the UserDb instance and starts a background task that asks UserDb
 * for a one-shot push and pull over REST. onUpgrade does nothing.
 */
package com.cyrotia.audioguide.data.sqllite;

import util.FileNameSuffixes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import app.state.AppState;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.couch.UserDb;

import java.io.File;

import logging.Logger2;

public class CommentDBHelper extends SQLiteOpenHelper {

	private static final String PATH = AppState.getStoragePath() + File.separator;

	private static final String TAG = "HotelInfoLoginActivity";
	private static final String DATABASE_NAME = "myguidecommentsdb";
	private static final int DATABASE_VERSION = 1;
	
	private static final String DATABASE_FULL_NAME = FileNameSuffixes.buildFullName(PATH, DATABASE_NAME, ".sqlite");

	public CommentDBHelper(Context context) {
		super(context, DATABASE_FULL_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		UserDb.getInstance(AGApplication.g.getApplicationContext());
	    
	    // execute runs doInBackground off the calling thread, so onCreate returns without waiting
	    // for the sync.
	    new PullUserDataTask(null, null, null).execute();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public class PullUserDataTask extends AsyncTask<Void, Void, Void> {
		public PullUserDataTask(Void params, Void progress, Void result) {
		}

		@Override
		public void onPreExecute() {
		};

		@Override
		public Void doInBackground(Void... params) {
			// Any exception is logged and dropped, and the task returns null either way, so no
			// caller learns whether the sync ran.
			try {
				Context appContext = AGApplication.g.getApplicationContext();
				// getInstance is called again inside the check, and the sync starts only when the
				// instance is non-null.
				if (UserDb.getInstance(appContext) != null) {
					// explicitly kick off a one-shot sync
					UserDb.getInstance(appContext).tryOneShotPushPullViaRest();
				}
			} catch (Exception e) {
				Logger2.error("HotelInfoLoginActivity", "Exception!!!", e);
				return null;
			}
			return null;
		}

		@Override
		public void onProgressUpdate(Void... values) {
		};

		@Override
		public void onPostExecute(Void result) {
		};
	}

}
