/*
 * Gateway for the gcm_notifications table, which holds received push notifications. Each row has a
 * sender, a type code, a time, a visibility status and an encoded data payload. Unlike the DTags
 * and Helps gateways, insert and update delegate straight to their silent variants, so writes here
 * never notify observers. Notifications are stored either from raw ContentValues or from a
 * GcmNotification.LogValues mapped to columns. Each fetch replaces the shared mCursor field, and
 * every fetch except fetchAll returns the cursor on its first row.
 */
package com.norrarix.tablegateways;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norrarix.resources.GcmNotification;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.db.DbTableGateway;

public class GcmNotifications extends DbTableGateway {

    protected static final String TAG = "DbTableGateway.Table.gcm_notifications";

    public static final String TABLE_NAME = "gcm_notifications";
    public static final String COL_ID = "_id";
    public static final String COL_SENDER = "sender";
    public static final String COL_DATA = "data";
    public static final String COL_TYPE = "type";
    public static final String COL_TIME = "time";
    public static final String COL_STATUS = "status";
    /**
     * These are keys for fields inside the notification payload, not table columns. DATA_TIME and
     * DATA_STATUS share their spelling with COL_TIME and COL_STATUS.
     */
    public static final String DATA_AIRPAIR = "airpair";
    public static final String DATA_MESSAGE = "message";
    public static final String DATA_ACTION = "action";
    public static final String DATA_NAME = "tname";
    public static final String DATA_EMAIL = "temail";
    public static final String DATA_MADADDR = "mac_address";
    public static final String DATA_TIME = "time";
    public static final String DATA_RECFILE = "recfilename";
    public static final String DATA_STATUS = "status";
    public static final String DATA_LAT = "lat";
    public static final String DATA_LNG = "lng";
    public static final String DATA_ACCURACY = "accuracy";

    /**
     * Text forms of the status column values, ready to bind as selection arguments.
     */
    public static final String STATUS_VISIBLE = "1";
    public static final String STATUS_INVISIBLE = "0";

    /**
     * Codes stored in the type column; fetchTopByType filters on them.
     */
    public static final int TYPE_REQUEST = 1;
    public static final int TYPE_RESPONSE = 2;
    public static final int TYPE_SOS = 3;
    public static final int TYPE_LOST = 4;
    public static final int TYPE_FOUND = 5;

    public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + "("
            // fields prim key
            + " " + COL_ID + " INTEGER PRIMARY KEY"
            + "," + COL_SENDER + " INTEGER DEFAULT 0"
            + "," + COL_DATA + " TEXT DEFAULT 0"
            + "," + COL_TYPE + " INTEGER DEFAULT 0"
            + "," + COL_TIME + " TEXT DEFAULT 0"
            + "," + COL_STATUS + " INTEGER DEFAULT 1"
            + " );";

    public static String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    public GcmNotifications() {
        super();
    }

    @Override
    public long insert(ContentValues data) throws SQLException {
        // No log record is built here, unlike the DTags and Helps inserts.
        return insertSilent(data);
    }

    @Override
    public long insertSilent(ContentValues data) throws SQLException {
        SQLiteDatabase database = getWritableDatabase();
        // insertOrThrow raises SQLException instead of returning -1 when the insert fails.
        return database.insertOrThrow(TABLE_NAME, null, data);
    }

    /**
     * data must be a GcmNotification.LogValues. Its NData payload is encoded into the data column,
     * and status is left at its default.
     */
    public long insertSilent(TableLog data) throws SQLException {
        ContentValues args = new ContentValues();
        args.put(COL_TYPE, ((GcmNotification.LogValues) data).getType());
        args.put(COL_TIME, ((GcmNotification.LogValues) data).getTime());
        args.put(COL_SENDER, ((GcmNotification.LogValues) data).getSenderId());
        args.put(COL_DATA, AppLogHandler.encode(((GcmNotification.LogValues) data).getNData()));
        return insertSilent(args);
    }

    @Override
    public int update(ContentValues data, String whereClause,
                      String[] whereValue) throws SQLException {
        // This behaves the same as updateSilent, and no observers are notified.
        return updateSilent(data, whereClause, whereValue);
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
        // The ContentValues argument is ignored.
        return deleteSilent(whereClause, whereValue);
    }

    @Override
    public int deleteSilent(String where, String[] whereArgs)
            throws SQLException {
        SQLiteDatabase database = getWritableDatabase();
        return database.delete(TABLE_NAME, where, whereArgs);
    }

    @Override
    public Cursor fetchAll() throws SQLException {

        try {
            SQLiteDatabase database = getReadableDatabase();
            // Rows come newest first by _id. Unlike the other fetches, the cursor is returned
            // without moveToFirst, so callers start before the first row.
            mCursor = database.query(TABLE_NAME,
                    new String[]{},
                    null, null, null, null,
                    COL_ID + " DESC");

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return mCursor;
    }

    @Override
    public Cursor fetchRow(long rowId) throws SQLException {

        try {
            SQLiteDatabase database = getReadableDatabase();
            // rowId is a long, so joining it needs no quoting; distinct has no effect because _id
            // is unique.
            mCursor = database.query(true, TABLE_NAME,
                    new String[]{},
                    COL_ID + "=" + rowId,
                    null, null, null, null, null);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    public Cursor fetch(String query, String[] selectionArgs)
            throws SQLException {

        try {
            SQLiteDatabase database = getReadableDatabase();
            // query and selectionArgs are passed through as the selection. Ordering on the TEXT
            // time column compares strings, so the order is chronological only if the stored
            // format sorts that way.
            mCursor = database.query(true, TABLE_NAME,
                    new String[]{},
                    query,
                    selectionArgs,
                    null, null, COL_TIME + " DESC", null);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    public Cursor fetchGroupBy(String groupBy, String query,
                               String[] selectionArgs) throws SQLException {

        try {
            SQLiteDatabase database = getReadableDatabase();
            // Returns one row per distinct value of groupBy among the rows matching query, ordered
            // by time descending.
            mCursor = database.query(TABLE_NAME,
                    new String[]{},
                    query, selectionArgs, groupBy, null,
                    COL_TIME + " DESC");

        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    public Cursor fetchTopByType(int type) throws SQLException {

        try {
            SQLiteDatabase database = getReadableDatabase();
            // With _id descending and a limit of "1", this yields the most recently inserted row
            // of the given type, or an empty cursor if there is none.
            mCursor = database.query(true, TABLE_NAME,
                    new String[]{},
                    COL_TYPE + "=" + type,
                    null, null, null, COL_ID + " DESC", "1");

        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }



}
