/*
 * Gateway for the helper table, which holds both sides of a help relationship: rows typed
 * TYPE_HELPER and rows typed TYPE_HELPEE. Each row has contact details, a picture name, a status
 * and an action code. Inserts, updates and deletes that change at least one row pass an
 * applogs-shaped record to the observers; the silent variants only write. Updates accept an extra
 * nw_email key that is not a table column. Its value is written into h_email for the row, then the
 * keys are restored so the log carries both the old and the new helper email. Each query replaces
 * the shared mCursor field.
 */
package com.norrarix.tablegateways;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;

import com.norrarix.resources.Help;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.db.DbTableGateway;

public class Helps extends DbTableGateway {

	private static final String TAG = "DbTableGateway.Table.Helpees";
	
	public static final String TABLE_NAME = "helper";

	public static final String COL_ID = "_id";
	public static final String COL_NAME 			= "firstname";
	public static final String COL_NICKNAME 		= "nickname";
	public static final String COL_PICNAME 		= "picname";
	public static final String COL_PHONE 		= "mobile_number";
	public static final String COL_HELPEREMAIL 	= "h_email";
	public static final String COL_HELPEEEMAIL 	= "t_email"; 
	/**
	 * This is not a column in SQL_CREATE, so update must strip it before writing.
	 */
	public static final String EXTRA_COL_NEWHELPEREMAIL = "nw_email";
	public static final String COL_ACTION 		= "action";
	public static final String COL_STATUS 		= "status";
	public static final String COL_TYPE 			= "type";

	/**
	 * These are values of the status column and also indexes into STATUS_LABEL and STATUS_COLOR.
	 * For example, status 2 shows "Rejected" in red.
	 */
	public static final int STATUS_PENDING 	= 0;
	public static final int STATUS_ACCEPTED 	= 1;
	public static final int STATUS_REJECTED 	= 2;
	public static final int STATUS_CANCELED 	= 3;

	/**
	 * Codes for the action column.
	 */
	public static final int ACTION_INSERT 	= 1;
	public static final int ACTION_UPDATE 	= 2;
	public static final int ACTION_RESEND 	= 3;
	public static final int ACTION_ACCEPT 	= 4;
	public static final int ACTION_REJECT 	= 5;
	public static final int ACTION_CANCEL 	= 6;
	public static final int ACTION_REMOVE 	= 7;
	
	/**
	 * These are strings rather than ints so they bind directly as selection arguments against the
	 * type column.
	 */
	public static final String TYPE_HELPEE = "1";
	public static final String TYPE_HELPER = "2"; 

	public static final String[] STATUS_LABEL = {
		"Pending", 
		"Accepted", 
		"Rejected",
		"Canceled"
	};

	public static final int[] STATUS_COLOR = {
		Color.GRAY, 
		Color.GREEN, 
		Color.RED,
		Color.DKGRAY
	};
	
	public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME 
			+ "("
			// fields prim key
			+ " "+ COL_ID +" INTEGER PRIMARY KEY"
			+ ","+ COL_NAME +" TEXT" +" DEFAULT"+ " 0" 
			+ ","+ COL_NICKNAME +" TEXT" +" DEFAULT"+ " 0" 
			+ ","+ COL_PHONE +" TEXT" +" DEFAULT"+ " 0" 
			+ ","+ COL_HELPEREMAIL +" TEXT" +" DEFAULT"+ " 0" 
			+ ","+ COL_HELPEEEMAIL +" TEXT" +" DEFAULT"+ " 0" 
			+ ","+ COL_PICNAME +" TEXT" +" DEFAULT"+ " 0" 
			+ ","+ COL_STATUS +" INTEGER" +" DEFAULT"+ " 0" 
			+ ","+ COL_ACTION +" INTEGER" +" DEFAULT"+ " 0" 
			+ ","+ COL_TYPE +" INTEGER" +" DEFAULT"+ " 0" 
			+" );";

	public static String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

	public Helps() {

		super();
	}
	

	@Override
	public long insert(ContentValues data) throws SQLException {
		long returnVal = insertSilent(data);
		if (-1 != returnVal) {
			// set proforma log values to be loged
			setChanged();
			ContentValues args = new ContentValues();
			args.put(AppLogs.COL_ACTION, AppLogs.DATA_ACTION_INSERT);
			args.put(AppLogs.COL_TBL_NAME, TABLE_NAME);
			args.put(AppLogs.COL_VALUES, AppLogHandler.encode(
					convertToTableLog(new Help.LogValues(),
							data)));
			// An insert has no conditions, so the text "null" is stored in their place.
			args.put(AppLogs.COL_CONDITIONS, "null");
			notifyObservers(args);
		}
		return returnVal;
	}

	@Override
	public long insertSilent(ContentValues data) throws SQLException {
		SQLiteDatabase database = getWritableDatabase();
		return database.insertOrThrow(TABLE_NAME, null, data);
	}

	@Override
	public int update(ContentValues data, String whereClause,
			String[] whereValue) throws SQLException {
		String nwHelper = "";
		String crHelper = "";
		// Example: with h_email "a" and nw_email "b", the row is written with h_email "b" and the
		// nw_email key is removed.
		if (data.containsKey(EXTRA_COL_NEWHELPEREMAIL))
		{
			nwHelper = data.getAsString(EXTRA_COL_NEWHELPEREMAIL);
			crHelper = data.getAsString(COL_HELPEREMAIL);
			data.put(COL_HELPEREMAIL, nwHelper);
			data.remove(EXTRA_COL_NEWHELPEREMAIL);
		}
		// data is changed in place. If no row is updated, the caller's ContentValues is left with
		// h_email set to the new address and no nw_email key.
		int returnVal = updateSilent(data, whereClause, whereValue);
		Log.d(TAG, "rows effected " + returnVal);
		if (returnVal > 0) {
			// set proforma log values to be logged
			setChanged();
			// restore the  EXTRA_COL_NEWHELPEREMAIL
			if (!nwHelper.isEmpty()){
				data.put(EXTRA_COL_NEWHELPEREMAIL, nwHelper);
				data.put(COL_HELPEREMAIL, crHelper);
			}
			ContentValues args = new ContentValues();
			args.put(AppLogs.COL_ACTION, AppLogs.DATA_ACTION_UPDATE);
			args.put(AppLogs.COL_TBL_NAME, TABLE_NAME);
			args.put(AppLogs.COL_VALUES, AppLogHandler.encode(
					convertToTableLog(new Help.LogValues(),
					data)));
			// The conditions are built from the same ContentValues as the values, not from
			// whereClause and whereValue.
			args.put(AppLogs.COL_CONDITIONS,  AppLogHandler.encode(
					convertToTableLog(new Help.LogConditions(),
					data)));
			notifyObservers(args);
		}
		return returnVal;
	}

	@Override
	public int updateSilent(ContentValues data, String whereClause,
			String[] whereValue) throws SQLException {
		SQLiteDatabase database = getWritableDatabase();
		return database.update(TABLE_NAME, data, whereClause, whereValue);
	}

	@Override
	public int delete(ContentValues data, String whereClause,
			String[] whereValue) throws SQLException {
		// Nothing is logged when no row is removed. The logged values and conditions come from
		// data, which the delete itself ignores.
		int returnVal = deleteSilent(whereClause, whereValue);
		if (returnVal > 0) {
			// set proforma log values to be loged
			setChanged();
			ContentValues args = new ContentValues();
			args.put(AppLogs.COL_ACTION, AppLogs.DATA_ACTION_UPDATE);
			args.put(AppLogs.COL_TBL_NAME, TABLE_NAME);
			args.put(AppLogs.COL_VALUES, AppLogHandler.encode(
					convertToTableLog(new Help.LogValues(),
					data)));
			args.put(AppLogs.COL_CONDITIONS,  AppLogHandler.encode(
					convertToTableLog(new Help.LogConditions(),
					data)));
			notifyObservers(args);
		}
		return returnVal;
	}

	@Override
	public int deleteSilent(String where, String[] whereArgs)
			throws SQLException {
		SQLiteDatabase database = getWritableDatabase();
		return database.delete(TABLE_NAME, where, whereArgs);
	}

	@Override
	public Cursor fetchRow(long rowId) throws SQLException {
		try {
			SQLiteDatabase database = getReadableDatabase();
			// When the query succeeds, the cursor is returned on its first row.
			mCursor = database.query(true, TABLE_NAME, new String[] {}, COL_ID
					+ "=" + rowId, null, null, null, null, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	@Override
	public Cursor fetchAll() throws SQLException {
		try {
			SQLiteDatabase database = getReadableDatabase();
			// Returned without moveToFirst; an empty projection selects every column.
			mCursor = database.query(TABLE_NAME, new String[] {}, null, null, null,
					null, null);
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
		}
		return mCursor;
	}
	

	public Cursor fetchAllHelpers() throws SQLException {
		try {
			SQLiteDatabase database = getReadableDatabase();
			mCursor = database.query(TABLE_NAME, new String[] {}, 
					COL_TYPE+ " = ?", 
					new String[] {TYPE_HELPER}, 
					null, 
					null, 
					null);
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
		}
		return mCursor;
	}

	public Cursor fetchAllHelpersByStatus(int status) throws SQLException {
		try {
			SQLiteDatabase database = getReadableDatabase();
			// status is turned into a string so it can be bound alongside TYPE_HELPER.
			mCursor = database.query(TABLE_NAME, new String[] {}, 
					COL_TYPE+ " = ? AND "+ COL_STATUS +" = ?", 
					new String[] {TYPE_HELPER, String.valueOf(status)}, 
					null, 
					null, 
					null);
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
		}
		return mCursor;
	}

	public Cursor fetchAllHelpees() throws SQLException {
		try {
			SQLiteDatabase database = getReadableDatabase();
			mCursor = database.query(TABLE_NAME, new String[] {}, 
					COL_TYPE+ " = ?", 
					new String[] {TYPE_HELPEE}, 
					null, 
					null, 
					null);
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
		}
		return mCursor;
	}

	public boolean isHelperExist(String hEmail) {
		try {
			SQLiteDatabase database = getReadableDatabase();
			// Returns true when at least one helper row has this email; helpee rows with the same
			// email do not count.
			mCursor = database.query(TABLE_NAME, new String[] {}, COL_HELPEREMAIL+ " = ? AND "+ COL_TYPE+ " = ?", new String[] {hEmail, TYPE_HELPER}, null, null, null);
		} catch (SQLException e) {
			Log.d(TAG, e.getMessage());
		}

		return (mCursor != null && mCursor.getCount() > 0)?true:false;
	}
	
	public String getThumbPic(String helpeeEmail) {
		try {
			SQLiteDatabase database = getReadableDatabase();
			mCursor = database.query(TABLE_NAME,
					new String[] {}, 
					COL_HELPEEEMAIL+ " = ? AND "+ COL_TYPE+ " = ?", 
					new String[] {helpeeEmail, TYPE_HELPEE},
					null, 
					null,
					null);

			// A picture name is returned only when exactly one helpee row matches. No match,
			// several matches or a query failure all fall through to the empty string.
			if (mCursor != null && mCursor.getCount() == 1) {
				mCursor.moveToFirst();
				return mCursor.getString(mCursor.getColumnIndex(COL_PICNAME));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return "";
	}

	

}
