package com.norrarix.utils.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * This class controls reads and writes to the database using an Observer pattern
 * With subsequent log entries being handled by an AppLogObserver.
 */
public abstract class DbTableGateway extends Observable{
		
	/**
	 * Shared constants
	 */
	public static final String COL_DEFAULT_VALUE = "0";
	public static final String PREFIX_COL = "COL";
	public static final String EMPTY_STRING = "";
	public static final String NULL_STRING = "null";
	public static final long ERROR_VALUE = -1;
	public static final int DONE_VALUE = 0;

	/**
	 * Interface which must be implemented for logging capability
	 */
	public interface TableLog{ };
	
	/**
	 * This one cursor can be reused
	 */
	protected static Cursor mCursor;

	protected DbHelper dbHelper;

	public DbTableGateway() {
		dbHelper = DbHelper.getInstance(Application.getContext());
		addObserver(new AppLogHandler.AppLogObserver());
	}

	/**
	 * Checks database status using getWritableDatabase before returning value
	 * 
	 * @return null if unable to read database
	 */
	protected SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = this.dbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			// On a failed open the shared cursor and the helper singleton are both released, so
			// the next call builds a fresh helper instead of reusing a broken one.
			closeDbTableGate();
			DbHelper.closeInstance();
		}
		// Callers must check for null, because a failed open is reported only through the log and
		// a null return.
		return db;
	}

	/**
	 * Checks database status using getReadableDatabase before returning value.
	 * 
	 * @return null if cant read database
	 */
	protected SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = this.dbHelper.getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			closeDbTableGate();
			DbHelper.closeInstance();
		}
		return db;
	}

	/**
	 * Closes the shared cursor if one is set
	 */
	public static void closeDbTableGate() {
		if (mCursor != null) {
			mCursor.close();
		}		
	}

	/**
	 * Collects the values of the static fields whose names start with the
	 * column prefix
	 * 
	 * @param clazz
	 * @return list of column names
	 */
	@SuppressWarnings("rawtypes")
	public static List<String> getTableColValues(Class clazz) {
		Field[] declaredFields = clazz.getDeclaredFields();
		List<String> fieldList = new ArrayList<String>();
		for (Field field : declaredFields) {
			if (Modifier.isStatic(field.getModifiers())) {
				// Only names beginning with "COL" count, so a constant such as COL_NAME = "name"
				// adds "name" to the list and other constants are left out.
				if (field.getName().indexOf(PREFIX_COL) == 0) {
					try {
						// The field is static, so the argument to get is ignored; each matching
						// field must hold a String or the cast fails and the field is skipped.
						fieldList.add((String) field.get(clazz));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return fieldList;
	}
	
	/**
	 * Converts contentValues object in to Log entry object using the column
	 * names in the TableLog fields
	 * 
	 * @param table
	 * @param cv
	 * @return log entry object
	 */
	public static TableLog convertToTableLog(TableLog table, ContentValues cv) {
		Field[] declaredFields = table.getClass().getDeclaredFields();
		for (Field field : declaredFields) {
			// Fields are matched by their exact Java name against the ContentValues keys, so a log
			// class must name its fields after the columns.
			if (cv.containsKey(field.getName()))
			try {
				// Every matched field receives a String; a field of another type throws, is
				// logged, and keeps its old value.
				field.set(table,cv.getAsString(field.getName()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return table;
	}
	
	/**
	 * Converts Log entry object in to ContentValues object using the column
	 * names in the TableLog fields
	 * 
	 * @param table
	 * @return ContentValues object
	 */
	public static ContentValues convertFromTableLog(TableLog table) {
		ContentValues cv = new ContentValues();
		Field[] declaredFields = table.getClass().getDeclaredFields();
		String fieldValue;
		for (Field field : declaredFields) {
			try {
				// A field that is not a String makes the cast throw, so only String fields reach
				// the ContentValues, and null ones are left out.
				fieldValue = (String) field.get(table);
				if (fieldValue != null) {
					cv.put(field.getName(), fieldValue);
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cv;
	}
	
	/**
	 * Loops through bundle setting any values set to default value (0) or null to
	 * empty string
	 * 
	 * @param aBundle
	 * @return the same bundle
	 */
	public Bundle sanitiseDefaultValues(Bundle aBundle) {
		for  (String key : aBundle.keySet()) { 
			// getString returns null for a missing or non-String value too, so such entries are
			// replaced with an empty string as well.
			if( aBundle.getString(key) == null || aBundle.getString(key).equals(COL_DEFAULT_VALUE) ) { 
				aBundle.putString(key, EMPTY_STRING);
			}
		} 
		return aBundle;
	}

	public abstract int deleteSilent(String aWhere, String[] aWhereArgs) throws SQLException;
	
	public abstract int delete(ContentValues aDeleteLogEntry, String aWhere, String[] aWhereArgs) throws SQLException;

	public abstract long insert(ContentValues aInitialValues) throws SQLException;

	public abstract long insertSilent(ContentValues aInitialValues) throws SQLException;

	public abstract Cursor fetchAll() throws SQLException;

	public abstract Cursor fetchRow(long aRowIndex) throws SQLException;

	public abstract int update(ContentValues aUpdateLogEntry, String aWhere, String[] aWhereArgs) throws SQLException;
	
	public abstract int updateSilent(ContentValues aUpdateCV, String aWhere, String[] aWhereArgs) throws SQLException;
	
}
