/*
 * Gateway for the tags table, which describes each paired tag: its identifiers, battery,
 * disconnect position, function, ring and vibration settings and owning user. Besides the schema,
 * it defines the integer and string codes stored in those columns and maps some of them to labels
 * and badge drawables. Writes go through the Silent methods to the database and, when rows change,
 * send an observer event with encoded values and conditions. Every read funnels into fetch, which
 * stores a distinct all-column cursor in the inherited mCursor field; the static fetchTagBy and
 * fetchTagByNot pick a finder by column name on a fresh Tags instance.
 */
package com.norrarix.tablegateways;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.norrarix.R;
import com.norrarix.resources.Tag;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.db.DbTableGateway;

import java.util.HashMap;

public class Tags extends DbTableGateway {

	protected static final String TAG = "DbTableGateway.Table.Tags";

	public static final String TABLE_NAME = "tags";
	public static final String _ID = "_id";

	public static final String FOBO_BEACON = "001588011B0142CC9A1325009BEDC65E";
	/**
	 * app_tag_id is separate from the _id primary key; fetchRow and the COL_ID branch of
	 * fetchTagBy search this column.
	 */
	public static final String COL_ID = "app_tag_id";
    public static final String COL_DATETIME = "created";
    public static final String COL_AIRPAIR = "airpair";
    public static final String COL_BTR_LEVEL = "batterylvl";
    public static final String COL_BTR_READDATE = "batteryreaddate";
    public static final String COL_MACADDR = "mac_address";
    public static final String COL_MODEL = "tag_model";
	public static final String COL_MODE = "tag_mode";
    public static final String COL_PIC_STATUS = "ispic";
    public static final String COL_DISCONNECT_LAT = "disconnect_lat";
    public static final String COL_DISCONNECT_LNG = "disconnect_long";
    public static final String COL_DISCONNECT_TIME = "disconnect_datetime";
	public static final String COL_STATUS = "is_active";
    public static final String COL_NAME = "tag_name";
    public static final String COL_TYPE = "tag_type";
	public static final String COL_FW_VERSION = "fw_version";
    public static final String COL_FUNCTION = "tag_function";
    public static final String COL_RING_TONE = "ringtone";
    public static final String COL_RING_DURATION = "ringduration";
    public static final String COL_VIBRATION = "vibrate";
    public static final String COL_RANGE_SET = "belonging_range_set";
    public static final String COL_USER = "user_mail";

    /**
     * Not a table column: a key that fetchTagBy accepts to request a suffix match on airpair.
     */
    public static final String EXTRA_COL_PARTIAL_AIRPAIR = "partial_airpair";


    public static final int PROFILE_BADGE_BELONGING = R.drawable.profile_belonging;
    public static final int PROFILE_BADGE_LOVEDONE = R.drawable.profile_lovedone;
    public static final int PROFILE_BADGE_VEHICLE = R.drawable.profile_vehicle;

	public static final int MODE_DEFAULT = 0;
	public static final int MODE_SILENT = 1;

	public static final int STATUS_PENDING = 0;
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_LOST = 2;

	public static final int FUNCTION_AIRPAIR = 0;
	public static final int FUNCTION_NONE = 1;
	public static final int FUNCTION_PROMPTME = 2;
	public static final int FUNCTION_FINDME = 3;
	public static final int FUNCTION_DONTMOVEME = 4;
	public static final int FUNCTION_SOSME = 5;
	public static final int FUNCTION_WEBSEARCHME = 6;
    /**
     * Indexed by the FUNCTION_ codes, so FUNCTION_FINDME (3) gives "FindME", while
     * FUNCTION_AIRPAIR and FUNCTION_NONE map to empty labels.
     */
    public static final String[] FUNCTION_LABELS = {"", "", "PromptME", "FindME", "Don'tMoveME", "SOSME", "WebSearchME"};

    public static final int DISTANCE_NEAR = 0;
	public static final int DISTANCE_FAR = 1;

	public static final int MODEL_PRIMARY = 0;
	public static final int MODEL_MAX = 1;

    public static final String TYPE_BELONGING = "Belonging";
    public static final String TYPE_LOVEDONE = "Lovedone";
    public static final String TYPE_VEHICLE = "Vehicle";
    /**
     * Keys are the same strings as the TYPE_ constants, so PROFILE_BADGE.get(TYPE_VEHICLE) gives
     * the vehicle badge drawable and an unknown type gives null. The anonymous subclass fills the
     * map in its instance initializer, hence the serialVersionUID.
     */
    public static final HashMap<String, Integer> PROFILE_BADGE = new HashMap<String, Integer>() {
        private static final long serialVersionUID = -4046813121061815176L;
        {
            put("Belonging", PROFILE_BADGE_BELONGING);
            put("Lovedone", PROFILE_BADGE_LOVEDONE);
            put("Vehicle", PROFILE_BADGE_VEHICLE);
        }
    };


    /**
     * Every column defaults to 0 except belonging_range_set, which defaults to 1; tag_function is
     * stored as TEXT even though the FUNCTION_ codes are ints.
     */
    public static String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
        _ID + " INTEGER PRIMARY KEY ," +
        COL_ID + " TEXT DEFAULT 0 ," +
		COL_AIRPAIR + " TEXT DEFAULT 0," +
		COL_MACADDR + " TEXT DEFAULT 0," +
        COL_STATUS + " INTEGER DEFAULT 0," +
		COL_NAME + " TEXT DEFAULT 0," +
		COL_TYPE + " TEXT DEFAULT 0," +
		COL_FW_VERSION + " TEXT DEFAULT 0," +
		COL_MODE + " INTEGER DEFAULT 0," +
        COL_MODEL + " INTEGER DEFAULT 0," +
		COL_FUNCTION + " TEXT DEFAULT 0," +
		COL_BTR_LEVEL + " TEXT DEFAULT 0," +
        COL_BTR_READDATE + " TEXT DEFAULT 0," +
        COL_DISCONNECT_LAT + " TEXT DEFAULT 0," +
        COL_DISCONNECT_LNG + " TEXT DEFAULT 0," +
        COL_DISCONNECT_TIME + " TEXT DEFAULT 0," +
        COL_RANGE_SET + " INTEGER DEFAULT 1," +
        COL_RING_TONE + " TEXT DEFAULT 0," +
        COL_RING_DURATION + " TEXT DEFAULT 0," +
        COL_VIBRATION + " TEXT DEFAULT 0," +
        COL_PIC_STATUS + " TEXT DEFAULT 0," +
        COL_DATETIME + " TEXT DEFAULT 0," +
		COL_USER + " TEXT DEFAULT 0" +
		" );";

	public static String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

	@Override
	public long insertSilent(ContentValues data) throws SQLException {

		return getWritableDatabase().insertOrThrow(TABLE_NAME, null, data);
	}

	@Override
	public long insert(ContentValues data) throws SQLException {

		long returnVal = insertSilent(data);

		// A -1 id means nothing was inserted, so no event follows.
		if (-1 != returnVal) {

			setChanged();
			ContentValues args = new ContentValues();
			args.put("action", "Insert");
			args.put("table_name", Tags.TABLE_NAME);
			// Values and conditions both come from data, filtered through Tag.LogValues and
			// Tag.LogConditions.
			args.put("jvalues", AppLogHandler.encode(convertToTableLog(new Tag.LogValues(), data)));
			args.put("jconditions", AppLogHandler.encode(convertToTableLog(new Tag.LogConditions(), data)));

			notifyObservers(args);
		}

		return returnVal;
	}

	@Override
	public int updateSilent(ContentValues data, String whereClause,
			String[] whereArgs) throws SQLException {

		return getWritableDatabase().update(TABLE_NAME, data, whereClause, whereArgs);
	}

	@Override
	public int update(ContentValues data, String whereClause,
                      String[] whereArgs) throws SQLException {

        int returnVal = updateSilent(data, whereClause, whereArgs);

        // An update that matches no rows returns 0 and notifies no one; the event carries data but
        // not the where clause.
        if (returnVal > 0) {

            setChanged();
            ContentValues args = new ContentValues();
            args.put("action", "Update");
            args.put("table_name", Tags.TABLE_NAME);
            args.put("jvalues", AppLogHandler.encode(convertToTableLog(new Tag.LogValues(), data)));
            args.put("jconditions", AppLogHandler.encode(convertToTableLog(new Tag.LogConditions(), data)));

            notifyObservers(args);
        }

        return returnVal;
	}

    @Override
    public Cursor fetchAll() {

        return fetch(null, null);
    }

    @Override
    public Cursor fetchRow(long rowId) throws SQLException {

        // Looks up app_tag_id, not _id, so rowId 5 is bound as "5".
        return fetch(COL_ID + " = ?", new String[]{String.valueOf(rowId)});
    }

    public Cursor fetch(String whereClause, String[] whereArgs) throws SQLException {

        try {
            // Returns distinct rows with all columns (the empty array) in no stated order; a null
            // where clause returns the whole table.
            mCursor = getReadableDatabase().query(true,
                    TABLE_NAME,
                    new String[] { },
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    null,
                    null);

            if (mCursor != null)
                mCursor.moveToFirst();

        } catch (Exception e) {
            // Any exception is printed and swallowed, so the method returns the cursor mCursor
            // held before rather than null.
            e.printStackTrace();
        }

        return mCursor;
    }

	public Cursor fetchByStatus (int status) throws SQLException {

		return fetch(COL_STATUS + " = ?", new String[]{String.valueOf(status)});
	}

	public Cursor fetchByNotStatus (int status) throws SQLException {

		// != keeps every other status: with STATUS_ACTIVE (1) it returns pending and lost tags.
		return fetch(COL_STATUS + " != ?", new String[]{String.valueOf(status)});
	}

	public Cursor fetchTagByAirPairID (String apId) throws SQLException {

        return fetch(COL_AIRPAIR + " = ?", new String[]{apId});
	}

    public Cursor fetchTagByPartialAirPairID (String apId) throws SQLException {

        // Suffix match: apId "AB12" becomes the pattern "%AB12", matching any airpair ending in
        // AB12; a % or _ inside apId also acts as a wildcard.
        return fetch(COL_AIRPAIR + " LIKE ?", new String[]{ "%" + apId});
    }

	public Cursor fetchTagByAddress (String tagAddress) throws SQLException {

        return fetch(COL_MACADDR + " = ?", new String[]{tagAddress});
	}

	/**
	 * Dispatches on the column name to one finder of a new Tags instance. search must box the type
	 * its branch casts to (Long for COL_ID, Integer for COL_STATUS, String otherwise), or a
	 * ClassCastException is thrown. Unknown columns return null.
	 */
	public static Cursor fetchTagBy(String col, Object search) throws SQLException {

        Tags tags = new Tags();

        if (col.equals(COL_ID))
            return tags.fetchRow((long) search);

        else if (col.equals(COL_MACADDR))
            return tags.fetchTagByAddress((String) search);

        else if (col.equals(COL_AIRPAIR))
            return tags.fetchTagByAirPairID((String) search);

		else if (col.equals(COL_STATUS))
			return tags.fetchByStatus((int) search);

        else if (col.equals(EXTRA_COL_PARTIAL_AIRPAIR))
            return tags.fetchTagByPartialAirPairID((String) search);

        return null;
    }

	/**
	 * Only COL_STATUS is handled; any other column returns null.
	 */
	public static Cursor fetchTagByNot(String col, Object search) throws SQLException {

		Tags tags = new Tags();

		if (col.equals(COL_STATUS))
			return tags.fetchByNotStatus((int) search);

		return null;
	}

    /**
     * Returns true only when the lookup yields exactly one row, so two matching tags count as not
     * existing. Because search is a String, only the mac address, airpair and partial airpair keys
     * avoid a cast failure in fetchTagBy.
     */
    public boolean isExist(String col, String search) {

        mCursor = fetchTagBy(col, search);

        return (null != mCursor && 1 == mCursor.getCount());
    }

    /**
     * Returns true when exactly one stored airpair ends with partialAirPair; the query applies no
     * status filter.
     */
    public static boolean isMyLostTag(String partialAirPair) {

        Tags tags = new Tags();

        return tags.isExist(EXTRA_COL_PARTIAL_AIRPAIR, partialAirPair);
    }

	/**
	 * Reads colName from the first matching row. No match, an unknown column (getColumnIndex gives
	 * -1) or a failed query ends in a caught exception or a null cursor, and the method returns
	 * the empty string.
	 */
	public String fetchCol(String whereClause, String[] whereArgs, String colName) throws SQLException {

		try {
			mCursor = fetch(whereClause, whereArgs);

			if (mCursor != null)
				return mCursor.getString(mCursor.getColumnIndex(colName));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	@Override
	public int hashCode() {
		// Every Tags instance reports the same hash, so all instances land in one bucket of
		// hash-based collections.
		return 0;
	}

	@Override
	public int delete(ContentValues args, String whereClause, String[] whereArgs) throws SQLException {

        // args only feeds the Delete event payload; rows are chosen by whereClause and whereArgs
        // alone.
        int result = deleteSilent(whereClause, whereArgs);

        if (0 < result) {

            setChanged();
            ContentValues obsArgs = new ContentValues();
            obsArgs.put("action", "Delete");
            obsArgs.put("table_name", Tags.TABLE_NAME);
            obsArgs.put("jvalues", AppLogHandler.encode(convertToTableLog(new Tag.LogValues(), args)));
            obsArgs.put("jconditions", AppLogHandler.encode(convertToTableLog(new Tag.LogConditions(), args)));

            notifyObservers(obsArgs);
        }

        return result;
	}

	@Override
	public int deleteSilent(String whereClause, String[] whereArgs) throws SQLException {

		return getWritableDatabase().delete(TABLE_NAME, whereClause, whereArgs);
	}
}
