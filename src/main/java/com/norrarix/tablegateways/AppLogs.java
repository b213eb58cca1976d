/*
 * Keeps a local log of data changes in the applogs table. Each row holds a table name, an action,
 * encoded values and conditions, a UTC timestamp and a sent/draft status. Unlike the other
 * gateways, it does not extend DbTableGateway: it gets the shared DbHelper itself and writes
 * straight to SQLite. Rows start with status 0 from the column default, so fetchAllUnsent finds
 * them until a caller updates the status to DATA_STATUS_SENT.
 */
package com.norrarix.tablegateways;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norrarix.utils.Application;
import com.norrarix.utils.Device;
import com.norrarix.utils.db.DbHelper;
import com.norrarix.utils.db.DbTableGateway;

public class AppLogs {

	private static final String TAG = "DbTableGateway.Table.Logs";
	protected DbHelper dbHelper;
	/**
	 * Both fetch methods use this field, and each call replaces the cursor it held before.
	 */
	protected Cursor mCursor;
	public static final String TABLE_NAME = "applogs";
	public static final String _ID = "_id";
	public static final String COL_TBL_NAME = "table_name";
	public static final String COL_DATE = "date";
	public static final String COL_ACTION = "action";
	public static final String COL_STATUS = "status";
	public static final String COL_VALUES = "jvalues";
	public static final String COL_CONDITIONS = "jconditions";
	public static final String _COUNT = "_count";
	public static final String DATA_ACTION_DELETE = "Delete";
	public static final String DATA_ACTION_UPDATE = "Update";
	public static final String DATA_ACTION_INSERT = "Insert";
	/**
	 * These are the text forms "1" and "0", so they can be bound directly as selection arguments
	 * against the status column.
	 */
	public static final String DATA_STATUS_SENT = String.valueOf(1);
	public static final String DATA_STATUS_DRAFT = String.valueOf(0);

	public static String SQL_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME 
			+ "("
			// fields prim key
			+ " "+ _ID +" INTEGER PRIMARY KEY "
			+ ","+ COL_DATE +" TEXT" +" DEFAULT"+ " 0"
			+ ","+ COL_ACTION +" TEXT" +" DEFAULT"+ " 0"
			+ ","+ COL_TBL_NAME +" TEXT" +" DEFAULT"+ " 0"
			+ ","+ COL_VALUES +" TEXT" +" DEFAULT"+ " 0"
			+ ","+ COL_CONDITIONS +" TEXT" +" DEFAULT"+ " 0"
			+ ","+ COL_STATUS +" INTEGER" +" DEFAULT"+ " 0" 
			+" );";

	public static String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

	public AppLogs(){

		dbHelper = DbHelper.getInstance(Application.getContext());
		
		Log.i(TAG, TABLE_NAME + " is constructed seccessfully");
	}

	
	public long insert(ContentValues items) {
		long returnVal = DbTableGateway.ERROR_VALUE;
		// The check is false only for null; then nothing is written and DbTableGateway.ERROR_VALUE
		// is returned.
		if (items instanceof ContentValues) {
			// Any date the caller supplied is overwritten with the current UTC time, and the
			// caller's ContentValues is changed in place.
			items.put(COL_DATE, Device.Utils.getUTCDateTime());
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			returnVal = database.insert(TABLE_NAME, null, items);
		}
		
		return returnVal;
	}


	public int update(ContentValues data, String whereClause, String[] whereValue) throws SQLException { 
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		return database.update(TABLE_NAME, data, whereClause, whereValue);
	}

	public int delete(String where, String[] whereArgs) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		return database.delete(TABLE_NAME, where, whereArgs);
	}


	public Cursor fetchAllUnsent() {

		try {
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			// An empty projection selects every column, and only rows whose status equals
			// DATA_STATUS_DRAFT are returned.
			mCursor = database.query(TABLE_NAME,
					new String[] {
					},
					COL_STATUS + "= ?", 
					new String[] { DATA_STATUS_DRAFT },
					null, null, null);

		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
		// The cursor comes back already positioned on its first row, if there is one.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor fetch(long rowId) throws SQLException {

		try {
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			// rowId is a long, so joining it into the selection needs no quoting.
			mCursor = database.query(true, TABLE_NAME,
					new String[] {  },
					_ID + "=" + rowId,
					null, null, null, null, null);

		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

}
