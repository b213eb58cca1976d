package com.norrarix.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norrarix.resources.SyncLogs;
import com.norrarix.tablegateways.AppLogs;
import com.norrarix.utils.Application;

public class AppLog extends ContentProvider {
	
	private static final String TAG = "Providers.AppLog";
	
	public static final class Contract{
		public static final String AUTHORITY = "com.norrarix.provider";  
		public static final String CONTENT_PATH = "logs"; 
		public static final Uri CONTENT_URI = 
				Uri.parse("content://" + AUTHORITY + "/" + CONTENT_PATH);  
		public static final String CONTENT_TYPE_DIR = 
				"vnd.android.cursor.dir/vnd." + AUTHORITY;
		public static final String CONTENT_TYPE_ITEM = 
				"vnd.android.cursor.item/vnd." + AUTHORITY;
		public static final int PATH_TOKEN_LIST = 1;
		public static final int PATH_TOKEN_ID = 2;

		/**
		 * "#" matches only a numeric segment. For example, .../logs matches PATH_TOKEN_LIST,
		 * .../logs/42 matches PATH_TOKEN_ID, and .../logs/abc matches nothing.
		 */
		public static final UriMatcher URI_MATCHER; 
		static {
		    URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		    URI_MATCHER.addURI(AUTHORITY, CONTENT_PATH, 
		                        PATH_TOKEN_LIST); 
		    URI_MATCHER.addURI(AUTHORITY, CONTENT_PATH + "/#", 
		                        PATH_TOKEN_ID);
		}
	}
	
	private AppLogs appLogs;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int delCount;
		
		switch(Contract.URI_MATCHER.match(uri)) {
		
		case Contract.PATH_TOKEN_LIST:
			delCount = getAppLogs().delete(selection, selectionArgs);
			break;
			
		// The row id from the URI is combined with any caller selection. For example, .../logs/7
		// with "action = ?" becomes "_id = 7 AND action = ?", and the selection args still bind in
		// order.
		case Contract.PATH_TOKEN_ID:			
			String rowId = uri.getLastPathSegment();
			String whereClause = "_id = " + rowId;
			if (!TextUtils.isEmpty(selection)) {
				whereClause += " AND " + selection;
			}
			delCount = getAppLogs().delete(whereClause, selectionArgs);
			break;
			
		default:
			throw new UnsupportedOperationException("Unsupported URI: " + uri);
		}
		
		// Notify observers
		if (delCount > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		
		// Return the number of deleted items
		return delCount;
	}

	@Override
	public String getType(Uri uri) {
		String contentType;
		
		switch(Contract.URI_MATCHER.match(uri)) {
		case Contract.PATH_TOKEN_LIST:
			contentType = Contract.CONTENT_TYPE_DIR;
			break;
		case Contract.PATH_TOKEN_ID:
			contentType = Contract.CONTENT_TYPE_ITEM;
			break;
		default:
			throw new UnsupportedOperationException("Unsupported URI: " + uri);
		}
		
		return contentType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (Contract.URI_MATCHER.match(uri) != Contract.PATH_TOKEN_LIST) {
			throw new UnsupportedOperationException("Unsupported URI: " + uri);
		}

		long id = getAppLogs().insert(values);
		// Zero or less from the gateway is treated as a failed insert and raised as SQLException
		// rather than returned as a URI.
		if (id <= 0) {
			throw new SQLException("Problem while inserting into applogs, uri: " + uri);
		}

		// Create the URI of the new log entry
		Uri insertUri = ContentUris.withAppendedId(uri, id);
		
		// Notify observers
		getContext().getContentResolver().notifyChange(insertUri, null);
		
		return insertUri;
	}

	@Override
	public boolean onCreate() {
		Log.i(TAG,"Provider is created");
		return true;
	}
	
	/**
	 * Creates the gateway on first use and reuses it afterwards. If construction throws, the error
	 * is logged, null is returned, and the next call tries again.
	 */
	private AppLogs getAppLogs(){
		
		if (this.appLogs==null){
			try{
				this.appLogs=new AppLogs();
			}catch(Exception e){
				Log.e(TAG,e.getMessage());
				return null;
			}
		}
		
		return this.appLogs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		
		switch(Contract.URI_MATCHER.match(uri)) {
		case Contract.PATH_TOKEN_LIST:
			// For the list URI, the projection, selection, selectionArgs and sortOrder are all
			// ignored, and only unsent rows are returned.
			cursor = getAppLogs().fetchAllUnsent();
			break;
			
		case Contract.PATH_TOKEN_ID:
			// The last segment is numeric whenever PATH_TOKEN_ID matched, so Long.valueOf parses
			// it.
			cursor = getAppLogs().fetch(Long.valueOf(uri.getLastPathSegment()));
			break;
		default:
			throw new UnsupportedOperationException("Unsupported URI: " + uri);
		
		}
		
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int updateCount;
		String whereClause;
		
		switch(Contract.URI_MATCHER.match(uri)) {
		case Contract.PATH_TOKEN_LIST:		
			updateCount = getAppLogs().update(values, selection, selectionArgs);
			break;
			
		// Scopes the update to the URI's row id in the same way as delete, appending any caller
		// selection with AND.
		case Contract.PATH_TOKEN_ID:
			String rowId = uri.getLastPathSegment();
			whereClause = "_id = " + rowId;
			if (!TextUtils.isEmpty(selection)) {
				whereClause += " AND " + selection;
			}
			updateCount = getAppLogs().update(values, whereClause, selectionArgs);
			break;
		
		default:
			throw new UnsupportedOperationException("Unsupported URI: " + uri);
		}
		
		// Notify observers
		if (updateCount > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		
		// Return the number of updated items
		return updateCount;
	}

	/**
	 * Reads through this provider's own query, so only the list URI yields unsent logs, and a row
	 * URI yields just that row. Each row's columns are copied into a SyncLog, with the current
	 * account name added. An empty or null cursor gives an empty SyncLogs.
	 */
	public SyncLogs queryUnsents(Uri uri) {
		
		SyncLogs logs = new SyncLogs();
		
		Cursor rowset = this.query(uri, null, null, null, null); 
		if (rowset != null && rowset.getCount()>0) {
			// Iteration starts from the cursor's current position and advances until it passes the
			// last row.
			while(!rowset.isAfterLast()) {
				SyncLogs.SyncLog log =new SyncLogs.SyncLog();
				log.setId(rowset.getLong(rowset.getColumnIndex("_id")));
				log.setAction(rowset.getString(rowset.getColumnIndex("action")));
				log.setDate(rowset.getString(rowset.getColumnIndex("date")));
				log.setJconditions(rowset.getString(rowset.getColumnIndex("jconditions")));
				log.setJvalues(rowset.getString(rowset.getColumnIndex("jvalues")));
				log.setTablename(rowset.getString(rowset.getColumnIndex("table_name")));
				log.setUserEmail(Application.getAccountName());
				logs.getLogs().add(log);
				rowset.moveToNext();
			}	
		}
		
		return logs;
	}
}
