/*
 * Table gateway for the api_user table, with its schema SQL, its column names and extra key names
 * that have no column in that schema. Inserts and updates go through silent variants and then
 * notify observers with an action record. Lookups by email go through fetchRowByUsername, which
 * fetchColByUsername and isUserExist build on. Queries share the mCursor field, so a new query on
 * the same instance replaces the last cursor.
 */
package com.norrarix.tablegateways;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.norrarix.resources.User;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.db.DbTableGateway;

public class Users extends DbTableGateway
{
	public static String SQL_DROP = "DROP TABLE IF EXISTS " + Users.TABLE_NAME + ";";
	public static String SQL_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ Users.TABLE_NAME
			+ " ("+Users._ID+" INTEGER PRIMARY KEY ,"
			+ Users.COL_ID+" TEXT DEFAULT 0 ,"
			+ Users.COL_FNAME+" TEXT DEFAULT 0,"
			+ Users.COL_SECRETKEY+" TEXT DEFAULT 0,"
			+ Users.COL_USERNAME+" TEXT DEFAULT 0,"
			+ Users.COL_PASSWORD+" TEXT DEFAULT 0,"
			+ Users.COL_PICNAME+" TEXT DEFAULT 0,"
			+ Users.COL_SOS_MESSAGE+" TEXT DEFAULT 0 "
			+ ");";
	/**
	 * These keys have no column in SQL_CREATE, so passing them in data to insert or update would
	 * fail at the database.
	 */
	public static final String EXTRA_COL_PASSWORD_VERIFICATION = "vpassword";
	public static final String EXTRA_COL_APP_VER = "app_version";
	public static final String EXTRA_COL_DEVICE_ID = "device_id";
	public static final String EXTRA_COL_DEVICE_ENV = "device_env";
	public static final String EXTRA_COL_MACADDR = "mac_address";
	public static final String EXTRA_COL_LANGUAGE = "language";
	public static final String EXTRA_COL_DEVICE_MODEL = "device_model";
	public static final String EXTRA_COL_OS_VER = "os_version";
	public static final String EXTRA_COL_OS_TYPE = "os_type";
	public static final String EXTRA_COL_MOBILE_NUM = "mobile_number";
	public static final String EXTRA_COL_PASSWORD_SALT = "password_salt";

	public static final String TABLE_NAME = "api_user";
	private static final String TAG = "DbTableGateway.Table.Users";
	public static final String _ID =  "_id";
	public static final String COL_ID =  "user_id";
	public static final String COL_FNAME = "firstname";
	public static final String COL_SECRETKEY = "lastname";
	public static final String COL_USERNAME = "email";
	public static final String COL_PASSWORD = "password_hashed";
	public static final String COL_PICNAME = "picname";
	public static final String COL_SOS_MESSAGE = "sos_message";

	@Override
    public long insertSilent(ContentValues data) throws SQLException
    {
		return getWritableDatabase().insertOrThrow(TABLE_NAME, null, data);
    }

	@Override
    public long insert(ContentValues data) throws SQLException
    {
		long returnVal = insertSilent(data);

		if (ERROR_VALUE != returnVal) // Insertion has been occurred successfully
		{
			// Prepare Observers' notification
			setChanged();
			ContentValues params = new ContentValues();

			params.put("action", "Insert");
			params.put("table_name", TABLE_NAME);
			params.put("jvalues", AppLogHandler.encode(convertToTableLog(new User.LogValues(), data)));
			// An insert has no conditions, so jconditions is stored as an explicit null rather
			// than left out.
			params.putNull("jconditions");

			// Notify Observers with updates
			notifyObservers(params);
		}

        return returnVal;
    }

	@Override
    public int updateSilent(ContentValues data, String uniqueKey, String[] values) throws SQLException
    {
		return getWritableDatabase().update(TABLE_NAME, data, uniqueKey, values);
    }

	@Override
    public int update(ContentValues data, String uniqueKey, String[] values) throws SQLException
    {
		int rowAffected = updateSilent(data, uniqueKey, values);
		Log.d(TAG, "rows effected "+rowAffected);

		if (rowAffected > 0) // Update has been occurred successfully
		{
			// Prepare Observers' notification
			setChanged();
			ContentValues params = new ContentValues();

			params.put("action", "Update");
			params.put("table_name", TABLE_NAME);
			params.put("jvalues", AppLogHandler.encode(convertToTableLog(new User.LogValues(), data)));
			params.put("jconditions", AppLogHandler.encode(convertToTableLog(new User.LogConditions(), data)));

			// Notify Observers with updates
			notifyObservers(params);
		}

        return rowAffected;
    }

	@Override
    public Cursor fetchAll()
    {
		try
		{
			// No ordering is given, so rows come back in whatever order SQLite returns them.
			mCursor = getReadableDatabase().query(TABLE_NAME, new String[] {}, null,
	                null, null, null, null);
		}
		catch (android.database.SQLException sqle)
		{
			Log.d(TAG, sqle.getMessage());
		}

		return mCursor;
    }

	@Override
    public Cursor fetchRow(long rowId) throws SQLException
    {
		try {
			// Matches on COL_ID with the long rowId concatenated into the clause; the cursor is
			// positioned on the first row when one matches.
			mCursor = getReadableDatabase().query(true, TABLE_NAME, new String[]{}, COL_ID + "=" + rowId,
					null, null, null, null, null);

			if (mCursor != null) {
				// Note initialize the cursor position.
				mCursor.moveToFirst();
			}
		}
		catch (android.database.SQLException sqle)
		{
			Log.d(TAG, sqle.getMessage());
		}
        return mCursor;
    }
	public Cursor fetchRowByUsername(String username) throws SQLException
    {
		try
		{
			// The email is bound as a parameter, so quotes in it need no escaping; the query is
			// distinct over all columns.
			mCursor = getReadableDatabase().query(true, TABLE_NAME, new String[] {}, COL_USERNAME+"=?",
					new String[]{String.valueOf(username)}, null, null, null, null);

			if (mCursor != null)
			{
				// Note initialize the cursor position.
				mCursor.moveToFirst();
			}
		}
		catch(Exception e)
		{
			// Any failure is swallowed and null is returned, not the cursor of an earlier query.
			e.printStackTrace();
			return null;
		}
		
        return mCursor;
    }
	/**
	 * Returns the named column of the first matching row, or an empty string when nothing is
	 * found. An unknown column makes getColumnIndex return -1, and an empty cursor has no current
	 * row; either way getString throws, the catch absorbs it and "" is returned.
	 */
	public String fetchColByUsername(String username, String col) throws SQLException
    {
		Cursor userRow;
		try
		{
			userRow = fetchRowByUsername(username);
			
			if(userRow != null)
			{
				return userRow.getString(userRow.getColumnIndex(col));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

        return "";
    }

	/**
	 * True only for exactly one matching row; zero matches, two rows with the same email, or a
	 * null cursor all give false.
	 */
	public static boolean isUserExist(String username)
	{
		Users dbTable = new Users();
		Cursor user = dbTable.fetchRowByUsername(username);

		if (user != null && user.getCount() == 1)
		{
			return true;
		}

		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Every instance hashes to 0.
		return 0;
	}

	/**
	 * Deletion runs no query here and always reports zero rows affected, and no observer is
	 * notified.
	 */
	@Override
	public int delete(ContentValues data, String uniqueKey, String[] values) throws SQLException
	{
		return 0;
	}

	@Override
	public int deleteSilent(String uniqueKey, String[] values) throws SQLException
	{
		return 0;
	}
}
