package com.norrarix.utils;

import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.norrarix.providers.AppLog;
import com.norrarix.utils.db.DbTableGateway;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class AppLogHandler {

	private static final String TAG = "LogsHandler.Logs";

	public static String encode(DbTableGateway.TableLog data) {
		Gson jGson = new Gson();
		String jValues = jGson.toJson(data);
		// Every double quote becomes a pipe; a pipe of a value is first written as its JSON unicode
		// escape, so decode, which turns every pipe back into a quote, reads it as a pipe again.
		return jValues.replace("|", "\\u007c").replace("\"", "|");
	}

	public static HashMap<String, String> decode(String data) {
		// Reverses encode by turning every pipe back into a double quote before parsing.
		String jValues = data.replace("|", "\"");
		Gson jGson = new Gson();
		// Gson fills a raw HashMap, so nested objects and numbers come back as Gson's default
		// types, not only as strings.
		return jGson.fromJson(jValues, HashMap.class);
	}

	@SuppressLint("NewApi")
	public static class AppLogProviderObserver extends ContentObserver {

		public AppLogProviderObserver(Handler handler) {
			super(handler);
		}

		/**
		 * Requests a sync only when the account is syncable and auto-sync is on; otherwise it
		 * broadcasts SYNC_DISABLED so a receiver can show an error.
		 */
		@Override
		public void onChange(boolean selfChange) {
			Log.i(TAG, "AppLogProviderObserver was called");
			// if sync is enabled
			if (ContentResolver.getIsSyncable(Application.getAccount(),
					"com.norrarix.provider") > 0
					&& ContentResolver.getSyncAutomatically(
							Application.getAccount(), "com.norrarix.provider")) {
				ContentResolver.requestSync(Application.getAccount(),
						"com.norrarix.provider", new Bundle());
			} else {
				// show sync error message
				Intent intent = new Intent();
				intent.setAction("com.norrarix.utils.ACTION_SYNCER");
				intent.putExtra("SYNC_DISABLED", true);
				Application.getContext().sendBroadcast(intent);
			}
		}
	}

	public static class AppLogObserver implements Observer {

		private static final String TAG = "LogsHandler.Observer.Logs";
		
        /*
         * Seting up the observer to handle incoming requests
         */
        @Override
		public void update(Observable observable, Object logItems) {
			// Any failure, including a missing provider client, is logged and swallowed so the
			// Observable's notify loop keeps going.
			try {
				// We insert much the same way as into our Sqlite db but here we
				// pass in Uri and ContentValues
				ContentProviderClient cp = Application.getContentProviderClient(AppLog.Contract.CONTENT_URI);
				// The notified argument must be ContentValues; any other type throws
				// ClassCastException, which the catch below logs.
				try {
					cp.insert(AppLog.Contract.CONTENT_URI, (ContentValues) logItems);
				} finally {
					cp.release();
				}
                Log.i(TAG, "AppLogObserver was called");
			} catch (Exception ex) {
	            Log.e(TAG, ex.getMessage());
	            ex.printStackTrace();
            }
		}
	}
}
