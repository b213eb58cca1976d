/*
 * Keeps safe zones in the safe_zone table: a named radius around a latitude and longitude, tied to
 * a tag and a user. insert, update and delete write through their Silent twins and, when the write
 * took effect, notify the gateway's observers with a ContentValues event naming the action, the
 * table and AppLogHandler encodings of the written data. The Silent forms only touch the database.
 * Reads store their cursor in the inherited mCursor field and return it, and the static
 * fetchSafeZonesBy builds its own gateway to run a column-keyed lookup.
 */
package com.norrarix.tablegateways;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.norrarix.resources.SafeZone;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.db.DbTableGateway;

public class SafeZones extends DbTableGateway {

    private static final String TAG = "DbTableGateway.Table.SafeZones";

    public static final String TABLE_NAME = "safe_zone";
    public static final String _ID = "_id";
    /**
     * app_safe_id is a TEXT column separate from the _id primary key; fetchAll sorts on it and
     * fetchRow matches against it.
     */
    public static final String COL_ID = "app_safe_id";
    public static final String COL_DATETIME = "created";
    public static final String COL_TAG_ID = "tag_id";
    public static final String COL_NAME = "zone_name";
    public static final String COL_RADIUS = "radius";
    public static final String COL_LAT = "latitude";
    public static final String COL_LNG = "longitude";
    public static final String COL_USER = "user_mail";

    public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "( " +
            _ID + " INTEGER PRIMARY KEY," +
            COL_ID + " TEXT DEFAULT 0," +
            COL_NAME + " TEXT DEFAULT 0," +
            COL_RADIUS + " INTEGER DEFAULT 0," +
            COL_DATETIME + " TEXT DEFAULT 0," +
            COL_LAT + " TEXT DEFAULT 0," +
            COL_LNG + " TEXT DEFAULT 0," +
            COL_TAG_ID + " TEXT DEFAULT 0," +
            COL_USER + " TEXT DEFAULT 0" +
            " );";

    public static String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    @Override
    public long insert(ContentValues data) throws SQLException {

        long returnVal = insertSilent(data);

        // A -1 id means no row was written, so observers hear nothing.
        if (-1 != returnVal) {

            // setChanged comes first so that the following notifyObservers call delivers args
            // instead of being skipped.
            setChanged();
            ContentValues args = new ContentValues();
            args.put("action", "Insert");
            args.put("table_name", SafeZones.TABLE_NAME);
            // Both payload fields are built from the same data values, filtered through
            // SafeZone.LogValues and SafeZone.LogConditions.
            args.put("jvalues", AppLogHandler.encode(convertToTableLog(new SafeZone.LogValues(), data)));
            args.put("jconditions", AppLogHandler.encode(convertToTableLog(new SafeZone.LogConditions(), data)));

            notifyObservers(args);
        }

        return returnVal;
    }

    @Override
    public long insertSilent(ContentValues data) throws SQLException {

        return getWritableDatabase().insertOrThrow(TABLE_NAME, null, data);

    }

    @Override
    public int update(ContentValues data, String whereClause, String[] whereArgs) throws SQLException {

        int returnVal = updateSilent(data, whereClause, whereArgs);

        // When no rows were affected, for example because the where clause matched nothing, no
        // event is sent.
        if (0 < returnVal) {

            setChanged();
            ContentValues args = new ContentValues();
            args.put("action", "Update");
            args.put("table_name", SafeZones.TABLE_NAME);
            args.put("jvalues", AppLogHandler.encode(convertToTableLog(new SafeZone.LogValues(), data)));
            // The conditions payload comes from data, not from whereClause or whereArgs, so the
            // event does not carry the filter used for the update.
            args.put("jconditions", AppLogHandler.encode(convertToTableLog(new SafeZone.LogConditions(), data)));

            notifyObservers(args);
        }

        return returnVal;
    }

    @Override
    public int updateSilent(ContentValues data, String whereClause, String[] whereArgs) throws SQLException {

        return getWritableDatabase().update(TABLE_NAME, data, whereClause, whereArgs);
    }

    @Override
    public int delete(ContentValues data, String whereClause, String[] whereArgs) throws SQLException {

        // The data argument does not pick the rows to delete; it only feeds the logged values and
        // conditions of the Delete event.
        int returnVal = deleteSilent(whereClause, whereArgs);

        if (0 < returnVal) {

            setChanged();
            ContentValues args = new ContentValues();
            args.put("action", "Delete");
            args.put("table_name", SafeZones.TABLE_NAME);
            args.put("jvalues", AppLogHandler.encode(convertToTableLog(new SafeZone.LogValues(), data)));
            args.put("jconditions", AppLogHandler.encode(convertToTableLog(new SafeZone.LogConditions(), data)));

            notifyObservers(args);
        }

        return returnVal;
    }

    @Override
    public int deleteSilent(String whereClause, String[] whereArgs) throws SQLException {
        return getWritableDatabase().delete(TABLE_NAME, whereClause, whereArgs);
    }

    @Override
    public Cursor fetchAll() throws SQLException {
        try {
            // Sorting on the TEXT column app_safe_id orders by text, so "9" comes before "10" when
            // descending. Unlike the other reads, this cursor is not moved to its first row before
            // it is returned.
            mCursor = getReadableDatabase().query(TABLE_NAME,
                    new String[] { },
                    null,
                    null,
                    null,
                    null,
                    COL_ID + " DESC");
        } catch (SQLException e) {
            Log.d(TAG, e.getMessage());
        }

        return mCursor;
    }

    public Cursor fetchSafeZonesByTagId(Long tagId) throws SQLException {

        try {

            // Returns distinct rows whose tag_id equals the bound string form of tagId, with no
            // ordering; a null tagId is bound as "null".
            mCursor = getReadableDatabase().query(true,
                    TABLE_NAME,
                    new String[] { },
                    COL_TAG_ID + " = ?",
                    new String[] { String.valueOf(tagId) },
                    null,
                    null,
                    null,
                    null);

            if (mCursor != null)
                mCursor.moveToFirst();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return mCursor;
    }

    /**
     * Only COL_TAG_ID is handled, and search must then be a Long or null, or the cast throws
     * ClassCastException; any other column returns null. Each call creates a fresh SafeZones
     * gateway.
     */
    public static Cursor fetchSafeZonesBy(String col, Object search) throws SQLException {

        SafeZones sz = new SafeZones();

        if (col.equals(COL_TAG_ID))
            return sz.fetchSafeZonesByTagId((Long) search);

        return null;
    }

    @Override
    public Cursor fetchRow(long rowId) throws SQLException {

        try {

            // Matches rowId against app_safe_id rather than _id, with the number joined into the
            // text, for example app_safe_id=12.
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

}
