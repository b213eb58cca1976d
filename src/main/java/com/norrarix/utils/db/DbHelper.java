package com.norrarix.utils.db;

import android.content.Context;

/**
 * The one open helper of the app database, shared by every table gateway.
 */
public class DbHelper extends DbGateway.DatabaseGen {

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
	 * Closes the shared helper; the next getInstance makes a new one.
	 */
	public static synchronized void closeInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}
}
