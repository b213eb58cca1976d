/*
 * Gateway for the discovered_tags table. After each successful insert or update, it builds an
 * applogs-shaped record (action, table name, encoded values and, for raw updates, conditions) and
 * hands it to its observers. The silent variants only write to SQLite, and the logging variants
 * call them first. Writes arrive either as raw ContentValues, which are converted to DTag log
 * types for the record, or as DTag.LogValues objects mapped to columns here. Deletes and fetches
 * never produce a record.
 */
package com.norrarix.tablegateways;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.norrarix.resources.DTag;
import com.norrarix.resources.GcmNotification;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.db.DbTableGateway;

public class DTags extends DbTableGateway {

	protected static final String TAG = "DbTableGateway.Table.DTags";
	
	public static final String _ID = "_id";
	public static final String TABLE_NAME = "discovered_tags";
	public static final String COL_AIRPAIR   = "dt_airpair";
	public static final String COL_USER 	= "dt_username";
	public static final String COL_MACADDR 	= "dt_address";
	public static final String COL_TIME 		= "dt_timestamp";
	public static final String COL_DATA 		= "dt_data";
	public static final String COL_STATUS 	= "dt_status";

	public static final int STATUS_SILENT 	= 0;
	public static final int STATUS_ACTIVE 	= 1;
	
	public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME 
			+ "("
			// fields prim key
			+ " "+ _ID +" INTEGER PRIMARY KEY"
			+ ","+ COL_MACADDR +" TEXT" +" DEFAULT"+ " 0"
			+ ","+ COL_AIRPAIR +" TEXT" +" DEFAULT"+ " 0"
			+ ","+ COL_DATA +" INTEGER" +" DEFAULT"+ " 0"
			+ ","+ COL_TIME +" TEXT" +" DEFAULT"+ " 0"
			+ ","+ COL_USER +" TEXT" +" DEFAULT"+ " 0"
			+ ","+ COL_STATUS +" INTEGER" +" DEFAULT"+ " 0" 
			+" );";

	public static String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

	public DTags() {
		super();
	}
	
	@Override
	public long insert(ContentValues data) throws SQLException {
		// insertOrThrow raises SQLException on failure, so the observers are reached only after a
		// row was written.
		long returnVal = insertSilent(data);
		if (-1 != returnVal) {
			// set proforma log values to be loged
			setChanged();
			ContentValues args = new ContentValues();
			args.put(AppLogs.COL_ACTION, AppLogs.DATA_ACTION_INSERT);
			args.put(AppLogs.COL_TBL_NAME, TABLE_NAME);
			// The logged values are the caller's ContentValues converted into a DTag.LogValues and
			// encoded, not the row as stored.
			args.put(AppLogs.COL_VALUES, AppLogHandler.encode(
					convertToTableLog(new DTag.LogValues(),
					data)));
			notifyObservers(args);
		}
		return returnVal;
	}

	/**
	 * data must be a DTag.LogValues; any other TableLog fails the casts with ClassCastException.
	 * The status column is not set, so the new row takes its default 0, STATUS_SILENT.
	 */
	public long insert(TableLog data) throws SQLException {
		ContentValues args = new ContentValues();
		args.put(COL_AIRPAIR, ((DTag.LogValues) data).getDAirpair());
		args.put(COL_USER, ((DTag.LogValues) data).getDUsername());
		args.put(COL_MACADDR, ((DTag.LogValues) data).getDMacaddress());
		args.put(COL_TIME, ((DTag.LogValues) data).getDTimestamp());
		// The tag data is stored in its encoded form.
		args.put(COL_DATA, AppLogHandler.encode(((DTag.LogValues) data).getDData()));

		long returnVal = insertSilent(args);
		if (-1 != returnVal) {
			// set proforma log values to be loged
			setChanged();
			ContentValues logArgs = new ContentValues();
			logArgs.put(AppLogs.COL_ACTION, AppLogs.DATA_ACTION_INSERT);
			logArgs.put(AppLogs.COL_TBL_NAME, TABLE_NAME);
			// Here the whole TableLog is encoded for the log, rather than a conversion of the
			// column values.
			logArgs.put(AppLogs.COL_VALUES,  AppLogHandler.encode(data));
			notifyObservers(logArgs);
		}
		return returnVal;
	}

	@Override
	public long insertSilent(ContentValues data) throws SQLException {
		return getWritableDatabase().insertOrThrow(TABLE_NAME, null, data);
	}
	
	@Override
	public int update(ContentValues data, String whereClause,
			String[] whereValue) throws SQLException {
		int returnVal = updateSilent(data, whereClause, whereValue);
		if (returnVal > 0) {
			// set proforma log values to be loged
			setChanged();
			ContentValues args = new ContentValues();
			args.put(AppLogs.COL_ACTION, AppLogs.DATA_ACTION_UPDATE);
			args.put(AppLogs.COL_TBL_NAME, TABLE_NAME);
			args.put(AppLogs.COL_VALUES, AppLogHandler.encode(
					convertToTableLog(new DTag.LogValues(),
					data)));
			// The conditions are the where clause's "column = ?" terms with their arguments, so the
			// log names the rows that were updated.
			ContentValues conditions = new ContentValues();
			// Worked example: "dt_airpair= ? AND dt_user = ?" splits into "dt_airpair" and
			// "dt_user ". Each is trimmed and paired with the argument at the same index. Pairing
			// stops at the shorter array, and a null clause gives no conditions.
			String[] whereCols = whereClause == null ? new String[0] : whereClause.split("=\\s*\\?(?i:\\s+AND\\s+)?");
			for (int i = 0; i < whereCols.length && whereValue != null && i < whereValue.length; i++)
				conditions.put(whereCols[i].trim(), whereValue[i]);
			args.put(AppLogs.COL_CONDITIONS, AppLogHandler.encode(
					convertToTableLog(new DTag.LogConditions(),
					conditions)));
			notifyObservers(args);
		}
		return returnVal;
	}

	public int update(TableLog data) throws SQLException {
		ContentValues args = new ContentValues();
		// Only the timestamp and data columns are rewritten, and rows are matched by airpair.
		args.put(COL_TIME, ((DTag.LogValues) data).getDTimestamp());
		args.put(COL_DATA, AppLogHandler.encode(((DTag.LogValues) data).getDData()));
		
		int returnVal = updateSilent(args, COL_AIRPAIR + "= ?", new String[] { ((DTag.LogValues) data).getDAirpair() });
		if (-1 != returnVal) {
			// set proforma log values to be loged
			setChanged();
			ContentValues logArgs = new ContentValues();
			logArgs.put(AppLogs.COL_ACTION, AppLogs.DATA_ACTION_UPDATE);
			logArgs.put(AppLogs.COL_TBL_NAME, TABLE_NAME);
			logArgs.put(AppLogs.COL_VALUES,  AppLogHandler.encode(data));
			notifyObservers(logArgs);
		}
		return returnVal;
	}
	

	@Override
	public int updateSilent(ContentValues data, String whereClause,
			String[] whereValue) throws SQLException {
		return getWritableDatabase().update(TABLE_NAME, data, whereClause, whereValue);
	}
	

	/**
	 * data must be a GcmNotification.LogValues.NData, and only its status is written. The first 12
	 * characters of its airpair are dropped before matching, so an airpair shorter than 12
	 * characters throws StringIndexOutOfBoundsException. No log record is built.
	 */
	public int updateSilent(TableLog data) throws SQLException {
		ContentValues args = new ContentValues();
		args.put(COL_STATUS, (((GcmNotification.LogValues.NData) data).status));
		return updateSilent(args, COL_AIRPAIR + "= ?",  new String[] { 
				((GcmNotification.LogValues.NData) data).airpair.substring(12)}); 
	}
	

	@Override
	public int delete(ContentValues data, String whereClause,
			String[] whereValue) throws SQLException {
		// The ContentValues argument is ignored, and no log record is built.
		return deleteSilent(whereClause, whereValue);
	}
	
	@Override
	public int deleteSilent(String where, String[] whereArgs)
			throws SQLException {
		return getWritableDatabase().delete(TABLE_NAME, where, whereArgs);
	}
	
	
	@Override
	public Cursor fetchAll() throws SQLException {
		try {
			// This is a distinct query over every column; since _id is unique, each row appears
			// once. Exceptions are printed rather than thrown.
			mCursor = getReadableDatabase().query(true, TABLE_NAME,
					new String[] { },
					null, null, null, null, null, null);

			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mCursor;
	}

	@Override
	public Cursor fetchRow(long rowId) throws SQLException {
		// Always returns null, so callers cannot use it to read a row.
		return null;
	}
}
