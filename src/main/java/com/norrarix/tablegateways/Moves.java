/*
 * Stores and reads rows of the move_history table, each holding history text, a date and a tag id.
 * Inserts, updates and deletes go straight to the writable database with no observer notification,
 * and the plain forms simply call their Silent twins. Each fetch stores its cursor in the
 * inherited mCursor field, rewinds it to the first row and returns it, so one instance holds only
 * its latest result.
 */
package com.norrarix.tablegateways;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.norrarix.utils.db.DbTableGateway;

public class Moves extends DbTableGateway {

    private static final String TAG = "DbTableGateway.Table.TimeZones";

    public static final String TABLE_NAME = "move_history";
    public static final String COL_ID = "_id";
    public static final String COL_HISTORY = "history";
    public static final String COL_DATETIME = "date";
    public static final String COL_TAG_ID = "tag_id";

    /**
     * Every column except the integer primary key is TEXT with a default of 0, so a row inserted
     * without a tag id stores 0 there.
     */
    public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "( " +
            COL_ID + " INTEGER PRIMARY KEY," +
            COL_HISTORY + " TEXT DEFAULT 0," +
            COL_DATETIME + " TEXT DEFAULT 0," +
            COL_TAG_ID + " TEXT DEFAULT 0" +
            " );";

    public static String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    @Override
    public long insert(ContentValues data) throws SQLException {

        return insertSilent(data);
    }

    @Override
    public long insertSilent(ContentValues data) throws SQLException {

        // insertOrThrow raises SQLException on a failed insert; with a null second argument, an
        // empty ContentValues cannot be inserted as an all-default row.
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

        // The data argument is ignored; only the where clause and its arguments decide which rows
        // are removed.
        return deleteSilent(whereClause, whereArgs);
    }

    @Override
    public int deleteSilent(String whereClause, String[] whereArgs) throws SQLException {
        return getWritableDatabase().delete(TABLE_NAME, whereClause, whereArgs);
    }

    @Override
    public Cursor fetchAll() throws SQLException {
        try {
            // An empty column array selects every column, and rows come back highest _id first.
            mCursor = getReadableDatabase().query(TABLE_NAME,
                    new String[] { },
                    null,
                    null,
                    null,
                    null,
                    "_id DESC");
        } catch (SQLException e) {
            // If the query throws, mCursor keeps whatever cursor it held from an earlier call, and
            // that cursor is what gets rewound and returned.
            Log.d(TAG, e.getMessage());
        }

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }


    @Override
    public Cursor fetchRow(long rowId) throws SQLException {

        try {

            // The row id is joined into the selection as a number, so rowId 42 becomes _id=42; the
            // leading true asks for distinct rows.
            mCursor = getReadableDatabase().query(true,
                    TABLE_NAME,
                    new String[] { },
                    COL_ID + "=" + rowId,
                    null,
                    null,
                    null,
                    null,
                    null);

        } catch (SQLException e) {
            Log.d(TAG, e.getMessage());
        }

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }


    public Cursor fetchByTagId(Long tagId) throws SQLException {

        try {

            // tag_id is matched through a bound argument, so tagId 7 is compared as the string "7"
            // and a null tagId as the string "null"; rows are ordered by the date text,
            // descending.
            mCursor = getReadableDatabase().query(TABLE_NAME,
                    new String[] { },
                    COL_TAG_ID + " = ?",
                    new String[] { String.valueOf(tagId) },
                    null,
                    null,
                    COL_DATETIME + " DESC");

            if (mCursor != null)
                mCursor.moveToFirst();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return mCursor;
    }
}
