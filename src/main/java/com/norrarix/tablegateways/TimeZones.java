/*
 * Table gateway for the time_zone SQLite table: it holds the schema SQL and column names, and
 * wraps insert, update, delete and queries. Each notifying write calls its silent counterpart
 * first. Only when a row was written or affected does it flag a change and notify observers with a
 * ContentValues record of the action, the table name and the data encoded twice, once shaped as
 * LogValues and once as LogConditions. Queries store their cursor in the shared mCursor field, so
 * each new query on the same instance replaces the previous cursor.
 */
package com.norrarix.tablegateways;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.norrarix.resources.TimeZone;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.db.DbTableGateway;

public class TimeZones extends DbTableGateway
{
	public static String SQL_DROP = "DROP TABLE IF EXISTS " + TimeZones.TABLE_NAME + ";";
	/**
	 * Every column after the integer _id key is TEXT with DEFAULT 0, so IDs stored here come back
	 * from cursors as strings.
	 */
	public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TimeZones.TABLE_NAME
			+ "( "+TimeZones._ID+" INTEGER PRIMARY KEY,"
			+ TimeZones.COL_ID+" TEXT DEFAULT 0,"
			+ TimeZones.COL_NAME+" TEXT DEFAULT 0,"
			+ TimeZones.COL_DATETIME+" TEXT DEFAULT 0,"
			+ TimeZones.COL_START_TIME+" TEXT DEFAULT 0,"
			+ TimeZones.COL_END_TIME+" TEXT DEFAULT 0,"
			+ TimeZones.COL_TAG_ID+" TEXT DEFAULT 0,"
			+ TimeZones.COL_SAFE_ID+" TEXT DEFAULT 0,"
			+ TimeZones.COL_USER+" TEXT DEFAULT 0 "
			+ ");";
	// Table name
	public static final String TABLE_NAME = "time_zone";
	private static final String TAG = "DbTableGateway.Table.TimeZones";
	public static final String _ID = "_id";
	public static final String COL_ID = "app_timezone_id";
	public static final String COL_NAME = "time_zone_name";
	public static final String COL_DATETIME = "created";
	public static final String COL_START_TIME = "start_time";
	public static final String COL_END_TIME = "end_time";
	public static final String COL_TAG_ID = "app_tag_id";
	public static final String COL_SAFE_ID = "app_safe_id";
	public static final String COL_USER = "user_mail";

	@Override
    public long insert(ContentValues data) throws SQLException
    {
		long returnVal = insertSilent(data);
		
    	if (-1 != returnVal) // Insertion has been occurred successfully
    	{
    		// Prepare Observers' notification
    		setChanged();
    		ContentValues params = new ContentValues();
    		
    		params.put("action", "Insert");
    		params.put("table_name", TABLE_NAME);
			params.put("jvalues", AppLogHandler.encode(convertToTableLog(new TimeZone.LogValues(), data)));
			params.put("jconditions", AppLogHandler.encode(convertToTableLog(new TimeZone.LogConditions(), data)));
    		
    		// Notify Observers with updates
    		notifyObservers(params);
    	}
    	
        return returnVal;
    }
	
	@Override
	public long insertSilent(ContentValues data) throws SQLException
    {
		return getWritableDatabase().insertOrThrow(TABLE_NAME, null, data);
    }
	
	@Override
    public int update(ContentValues data, String uniqueKey, String[] values) throws SQLException
    {
		// rowAffected is the count from SQLiteDatabase.update; zero means no row matched uniqueKey
		// with the bound values, and then no notification is sent.
		int rowAffected = updateSilent(data, uniqueKey, values);
		
		if (rowAffected > 0) // Update has been occurred successfully
		{
			// Prepare Observers' notification
    		setChanged();
    		ContentValues params = new ContentValues();
    		
    		params.put("action", "Update");
    		params.put("table_name", TABLE_NAME);
			// The conditions entry is built from data, not from uniqueKey or values, so the
			// selection actually used does not appear in the notification.
			params.put("jvalues", AppLogHandler.encode(convertToTableLog(new TimeZone.LogValues(), data)));
			params.put("jconditions", AppLogHandler.encode(convertToTableLog(new TimeZone.LogConditions(), data)));
    		
    		// Notify Observers with updates
    		notifyObservers(params);
		}
		
        return rowAffected;
    }
	
	@Override
	public int updateSilent(ContentValues data, String uniqueKey, String[] values) throws SQLException
    {
		return getWritableDatabase().update(TABLE_NAME, data, uniqueKey, values);
    }
	
	@Override
	public int delete(ContentValues data, String uniqueKey, String[] values) throws SQLException
    {
		// The data argument takes no part in the deletion itself, only in the log entries; rows
		// are chosen by uniqueKey and values alone.
		int rowAffected = deleteSilent(uniqueKey, values);
		
		if (rowAffected > 0)
		{
			setChanged();
			ContentValues params = new ContentValues();
    		
    		params.put("action", "Delete");
    		params.put("table_name", TABLE_NAME);
			params.put("jvalues", AppLogHandler.encode(convertToTableLog(new TimeZone.LogValues(), data)));
			params.put("jconditions", AppLogHandler.encode(convertToTableLog(new TimeZone.LogConditions(), data)));
    		
    		// Notify Observers with updates
    		notifyObservers(params);
		
		}
		
        return rowAffected;
    }

	@Override
	public int deleteSilent(String uniqueKey, String[] values) throws SQLException
	{
		return getWritableDatabase().delete(TABLE_NAME, uniqueKey, values);
	}

	@Override
    public Cursor fetchAll() throws SQLException
    {
		try
		{
			// An empty column array selects every column. COL_ID is TEXT, so DESC orders by string
			// comparison, and "9" comes before "10".
			mCursor = getReadableDatabase().query(TABLE_NAME, new String[] {}, null,
	                null, null, null, COL_ID+" DESC");
		}
		catch (android.database.SQLException sqle)
		{
			// On a query error no cursor is returned, rather than one from an earlier query.
			Log.d(TAG, sqle.getMessage());
			mCursor = null;
		}
		
		return mCursor;
    }
	
	/**
	 * Fetch time zone/s records by Safe Zone ID
	 * @param szId
	 * @return
	 * @throws SQLException
	 */
	public Cursor fetchTimeZonesBySZId(long szId) throws SQLException
    {
		try
		{
			// Distinct query with the ID bound as a parameter; the long is passed as its decimal
			// string, so 42 matches the stored text "42".
			mCursor = getReadableDatabase().query(true, TABLE_NAME, new String[] {}, COL_SAFE_ID + " = ?",
						new String[]{String.valueOf(szId)},
	                    null, null, null, null);
		}
		catch (android.database.SQLException sqle)
		{
			Log.d(TAG, sqle.getMessage());
		}
		
		// Positions on the first row so callers can read columns at once; with no match the cursor
		// is empty and moveToFirst returns false.
		if (mCursor != null)
		{
            // Note initialize the cursor position.
            mCursor.moveToFirst();
		}

        return mCursor;
    }
	
	public Cursor fetchTimeZonesByTagId(long tagId) throws SQLException
    {
		try
		{
			// Same lookup as fetchTimeZonesBySZId, but on COL_TAG_ID.
			mCursor = getReadableDatabase().query(true, TABLE_NAME, new String[] {}, COL_TAG_ID + " = ?",
						new String[]{String.valueOf(tagId)},
	                    null, null, null, null);
		}
		catch (android.database.SQLException sqle)
		{
			Log.d(TAG, sqle.getMessage());
		}
		
		if (mCursor != null)
		{
            // Note initialize the cursor position.
            mCursor.moveToFirst();
		}
		
		return mCursor;
    }
	
	/**
	 * Dispatches on the column name using a new gateway instance. value must be a Long or the cast
	 * throws ClassCastException, and any other column name yields null; for example
	 * fetchTimeZonesBy(COL_TAG_ID, 7L) runs fetchTimeZonesByTagId(7).
	 */
	public static Cursor fetchTimeZonesBy(String by, Object value) throws SQLException
	{
		final TimeZones gatewayObject = new TimeZones();
		
		if (by.equals(COL_TAG_ID))
		{
			return gatewayObject.fetchTimeZonesByTagId((Long)value);
		}
		else if (by.equals(COL_SAFE_ID))
		{
			return gatewayObject.fetchTimeZonesBySZId((Long)value);
		}
		
		return null;
	}

	@Override
    public Cursor fetchRow(long rowId) throws SQLException
    {
		try
		{
			// Matches on COL_ID, the app-side ID, not the _id key; rowId is a long, so
			// concatenating it into the clause adds only digits and a sign.
			mCursor = getReadableDatabase().query(true, TABLE_NAME, new String[] {}, COL_ID+"=" + rowId,
					null, null, null, null, null);
		}
		catch (android.database.SQLException sqle)
		{
			Log.d(TAG, sqle.getMessage());
		}

        if (mCursor != null)
        {
            // Note initialize the cursor position.
            mCursor.moveToFirst();
        }

        return mCursor;
    }
}
