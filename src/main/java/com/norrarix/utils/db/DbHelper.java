package com.norrarix.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norrarix.utils.Application;

/**
 * The one open helper of the app database, shared by every table gateway.
 */
public class DbHelper extends DbGateway.DatabaseGen {

	/**
	 * Guarded by the class lock, because getInstance and closeInstance are both static
	 * synchronized.
	 */
	private static DbHelper instance;

	private DbHelper(Context context) {
		super(context);
	}

	/**
	 * Returns the shared helper, made on the application context so no activity is held.
	 */
	public static synchronized DbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DbHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * A helper closed by closeInstance reads through the shared one, so a gateway built before a
	 * sign-out reads the database made after it.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		// Only the current instance opens the file itself. An older one forwards, so it never
		// reopens the database that closeInstance closed.
		DbHelper current = getInstance(Application.getContext());
		return current == this ? super.getWritableDatabase() : current.getWritableDatabase();
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		DbHelper current = getInstance(Application.getContext());
		return current == this ? super.getReadableDatabase() : current.getReadableDatabase();
	}

	/**
	 * Closes the shared helper; the next getInstance makes a new one.
	 */
	public static synchronized void closeInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}
}
