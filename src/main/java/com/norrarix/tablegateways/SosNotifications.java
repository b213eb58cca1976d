/*
 * Gateway for the sos table. ContentValues inserts, updates and deletes go straight to the
 * database without notification, while insert(TableLog) skips the database and only logs the entry
 * and sends an Insert event to observers. The fetch methods run no query and hand back the
 * inherited mCursor as it stands.
 */
package com.norrarix.tablegateways;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.norrarix.resources.SosNotification;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.db.DbTableGateway;

public class SosNotifications extends DbTableGateway {

    protected static final String TAG = "DbTableGateway.Table.sos";

    public static final String TABLE_NAME = "sos";

    @Override
    public long insert(ContentValues data) throws SQLException {

        return insertSilent(data);
    }

    /**
     * data must be a SosNotification.LogValues, or the cast in the log line throws
     * ClassCastException before any event is sent. jconditions is the literal text "null", not a
     * null value.
     */
    public void insert(TableLog data) throws SQLException {

        Log.i(TAG, AppLogHandler.encode((SosNotification.LogValues) data));

        setChanged();
        ContentValues args = new ContentValues();
        args.put("action", "Insert");
        args.put("table_name", TABLE_NAME);
        args.put("jvalues", AppLogHandler.encode(data));
        args.put("jconditions", "null");

        notifyObservers(args);
    }


    @Override
    public long insertSilent(ContentValues data) throws SQLException {

        return getWritableDatabase().insertOrThrow(TABLE_NAME, null, data);

    }

    @Override
    public int update(ContentValues data, String whereClause, String[] whereArgs) throws SQLException {

        return updateSilent(data, whereClause, whereArgs);
    }

    @Override
    public int updateSilent(ContentValues data, String whereClause, String[] whereArgs) throws SQLException {

        return getWritableDatabase().update(TABLE_NAME, data, whereClause, whereArgs);
    }

    @Override
    public int delete(ContentValues data, String whereClause, String[] whereArgs) throws SQLException {

        return deleteSilent(whereClause, whereArgs);
    }

    @Override
    public int deleteSilent(String whereClause, String[] whereArgs) throws SQLException {
        return getWritableDatabase().delete(TABLE_NAME, whereClause, whereArgs);
    }

    @Override
    public Cursor fetchAll() throws SQLException {
        // No query runs here; the result is whatever mCursor already holds.
        return mCursor;
    }

    @Override
    public Cursor fetchRow(long rowId) throws SQLException {
        return mCursor;
    }

}
