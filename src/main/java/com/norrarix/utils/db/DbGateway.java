/*
 * Deletes and rebuilds the app's SQLite database file. destroy closes the shared cursor and the
 * DbHelper instance, then deletes the file. construct calls destroy, then opens a fresh
 * DatabaseGen for writing once, which makes onCreate build every table, and closes it again.
 * DatabaseGen creates the tables inside one transaction, and onUpgrade reruns that same
 * drop-and-create, so any version change loses every stored row.
 */
package com.norrarix.utils.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.norrarix.tablegateways.AppLogs;
import com.norrarix.tablegateways.DTags;
import com.norrarix.tablegateways.GcmNotifications;
import com.norrarix.tablegateways.Helps;
import com.norrarix.tablegateways.Moves;
import com.norrarix.tablegateways.SafeZones;
import com.norrarix.tablegateways.Tags;
import com.norrarix.tablegateways.TimeZones;
import com.norrarix.tablegateways.Users;
import com.norrarix.utils.Application;

/**
 * Abstract base to control db read writes. 
 */
public abstract class DbGateway {
	private static final String TAG = "DbGenGateway";
	public static final String DATABASE_NAME = "FoboDB6.sqlite";
	/**
	 * This version is recorded in the file; opening a file recorded with a lower version runs
	 * onUpgrade, which wipes all data.
	 */
	public static final int DATABASE_VERSION_CODE = 6; 
	/**
	 * Releases database instances and deletes the database file
	 */
	public static void destroy() throws SQLException {
		// Open handles are released before the file is deleted, so nothing still holds the old
		// database.
		DbTableGateway.closeDbTableGate();
		DbHelper.closeInstance();
		// deleteDatabase returns false when no file existed, so a first-time destroy logs false
		// without failing.
		Log.i(TAG, "Destroy database:" + Application.getContext().deleteDatabase(DATABASE_NAME));
	}
	
	/**
	 * Deletes the database and creates it again with empty tables
	 * @throws SQLException
	 */
	public static void construct() throws SQLException {		
		destroy();
		Log.i(TAG, "Construct database");
		DatabaseGen dbStarter = new DatabaseGen(Application.getContext());
		// Because destroy removed the file, this open creates it and triggers onCreate. Closing
		// the helper afterwards leaves no connection open for this throwaway instance.
		dbStarter.getWritableDatabase();
		dbStarter.close();
	}

	protected static class DatabaseGen extends SQLiteOpenHelper {

		DatabaseGen(final Context aContext) {
			super(aContext, DATABASE_NAME, null, DATABASE_VERSION_CODE);
		}

		/**
		 * All table creation goes here
		 */
		@Override
		public void onCreate(SQLiteDatabase aDb) {
			Log.i(TAG, "Create tables");
			// Running inside one transaction makes all drops and creates succeed or fail together.
			aDb.beginTransaction();
			try {
				// Drop and recreate each table
				aDb.execSQL(Users.SQL_DROP);
				aDb.execSQL(Users.SQL_CREATE);
				aDb.execSQL(Tags.SQL_DROP);
				aDb.execSQL(Tags.SQL_CREATE);
				aDb.execSQL(AppLogs.SQL_DROP);
				aDb.execSQL(AppLogs.SQL_CREATE);
				aDb.execSQL(Helps.SQL_DROP);
				// The inline schemas declare TEXT columns with DEFAULT 0, so unset text cells read
				// back as "0". DbTableGateway.sanitiseDefaultValues turns that value back into an
				// empty string.
				aDb.execSQL("CREATE TABLE IF NOT EXISTS helper( _id INTEGER PRIMARY KEY,firstname TEXT DEFAULT 0,nickname TEXT DEFAULT 0,mobile_number TEXT DEFAULT 0,h_email TEXT DEFAULT 0,t_email TEXT DEFAULT 0,picname TEXT DEFAULT 0,status INTEGER DEFAULT 0,action INTEGER DEFAULT 0,type INTEGER DEFAULT 0 );");
				aDb.execSQL(GcmNotifications.SQL_DROP);
				aDb.execSQL("CREATE TABLE IF NOT EXISTS gcm_notifications( _id INTEGER PRIMARY KEY,sender INTEGER DEFAULT 0,data TEXT DEFAULT 0,type INTEGER DEFAULT 0,time TEXT DEFAULT 0,status INTEGER DEFAULT 1 );");
				aDb.execSQL(SafeZones.SQL_DROP);
				aDb.execSQL("CREATE TABLE IF NOT EXISTS safe_zone( _id INTEGER PRIMARY KEY,app_safe_id TEXT DEFAULT 0,zone_name TEXT DEFAULT 0,radius INTEGER DEFAULT 0,created TEXT DEFAULT 0,latitude TEXT DEFAULT 0,longitude TEXT DEFAULT 0,tag_id TEXT DEFAULT 0,user_mail TEXT DEFAULT 0 );");
				aDb.execSQL(TimeZones.SQL_DROP);
				aDb.execSQL("CREATE TABLE IF NOT EXISTS time_zone( _id INTEGER PRIMARY KEY,app_timezone_id TEXT DEFAULT 0,time_zone_name TEXT DEFAULT 0,created TEXT DEFAULT 0,start_time TEXT DEFAULT 0,end_time TEXT DEFAULT 0,app_tag_id TEXT DEFAULT 0,app_safe_id TEXT DEFAULT 0,user_mail TEXT DEFAULT 0 );");
				aDb.execSQL(Moves.SQL_DROP);
				aDb.execSQL("CREATE TABLE IF NOT EXISTS move_history( _id INTEGER PRIMARY KEY,history TEXT DEFAULT 0,date TEXT DEFAULT 0,tag_id TEXT DEFAULT 0 );");
				aDb.execSQL(DTags.SQL_DROP);
				aDb.execSQL("CREATE TABLE IF NOT EXISTS discovered_tags( _id INTEGER PRIMARY KEY,dt_address TEXT DEFAULT 0,dt_airpair TEXT DEFAULT 0,dt_data INTEGER DEFAULT 0,dt_timestamp TEXT DEFAULT 0,dt_username TEXT DEFAULT 0,dt_status INTEGER DEFAULT 0 );");
				aDb.setTransactionSuccessful();
			} catch (SQLException sqle) {
				// With setTransactionSuccessful skipped, endTransaction rolls back; the exception
				// goes on to the caller, so the open fails and no version is recorded.
				sqle.printStackTrace();	
				throw sqle;
			} finally {
				aDb.endTransaction();
			}
		}

		/**
		 * All table upgrading goes here; old data is dropped and tables recreated
		 */
		@Override
		public void onUpgrade(SQLiteDatabase aDb, int aOldVersion, int aNewVersion) {
			Log.w(TAG, "Upgrading database from version " + aOldVersion + " to "
					+ aNewVersion + ", which will destroy all old data");
			// Reusing onCreate works on an existing schema only because it drops each table before
			// creating it.
			onCreate(aDb);
		}
	}
}
