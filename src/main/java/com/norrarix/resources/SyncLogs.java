/*
 * Uploads locally recorded change logs to the server and replays change logs downloaded from the
 * server into local tables, reporting each outcome through the SyncResult statistics and a
 * broadcast with the action com.norrarix.utils.ACTION_SYNCER. Upload posts the batch this resource
 * holds, marks those rows sent on success, and keeps Syncer's uploading flag set while the request
 * runs. Download fetches a fresh SyncLogs, inserts each log whose table it knows after dropping
 * unknown columns, then starts the Bluetooth LE service and records a completed download in shared
 * preferences. Download failures all go through syncFailAction.
 */
package com.norrarix.resources;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.util.Log;

import com.norrarix.asynctasks.GetTask;
import com.norrarix.asynctasks.PostTask;
import com.norrarix.services.BluetoothLe;
import com.norrarix.tablegateways.AppLogs;
import com.norrarix.tablegateways.Helps;
import com.norrarix.tablegateways.SafeZones;
import com.norrarix.tablegateways.Tags;
import com.norrarix.tablegateways.TimeZones;
import com.norrarix.tablegateways.Users;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.Application;
import com.norrarix.utils.AsyncTask;
import com.norrarix.utils.Device;
import com.norrarix.utils.Resource;
import com.norrarix.utils.Syncer;
import com.norrarix.utils.db.DbGateway;
import com.norrarix.utils.db.DbTableGateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SyncLogs extends Resource {

	@SuppressWarnings("unused")
	private static final String TAG = "Resource.SyncLogs";

	public static final String PREF_KEY_SYNC_DL = "sync_downloaded";

	/**
	 * The batch this resource carries: Upload sends this list, and Download reads the instance it
	 * passed as the response resource.
	 */
	private ArrayList<SyncLog> applogs = new ArrayList<SyncLog>();

	/**
	 * One logged change: target table, user, action, date, and two JSON strings for the row's
	 * conditions and column values.
	 */
	public static class SyncLog {

		private String table_name;
		private String user_mail;
		private String action;
		private String date;
		private String jconditions;
		/**
		 * JSON object of column values; Download decodes it with AppLogHandler.decode into a
		 * column-to-value map.
		 */
		private String jvalues;
		/**
		 * The local applogs row this log was read from; transient, so it is not sent.
		 */
		private transient long id;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public String getJconditions() {
			return jconditions;
		}

		public void setJconditions(String jconditions) {
			this.jconditions = jconditions;
		}

		public String getTablename() {
			return table_name;
		}

		public void setTablename(String table_name) {
			this.table_name = table_name;
		}

		public String getJvalues() {
			return jvalues;
		}

		public void setJvalues(String jvalues) {
			this.jvalues = jvalues;
		}

		public String getUserEmail() {
			return user_mail;
		}

		public void setUserEmail(String user_mail) {
			this.user_mail = user_mail;
		}

	}

	/**
	 * Returns the live list rather than a copy, so Upload's success handler walks the same entries
	 * that were sent.
	 */
	public List<SyncLog> getLogs() {
		return this.applogs;
	}

	public boolean hasLog() {
		return !this.applogs.isEmpty();
	}

	/* static functions */

	public static void Upload(final SyncLogs syncLogs, final SyncResult syncResult) {

		// One intent is shared by every outcome; each path adds its own status extra before
		// broadcasting it.
		final Intent intent = new Intent();
		intent.setAction("com.norrarix.utils.ACTION_SYNCER");

		// With a null or empty batch no request is made and isUploading is never set, but
		// listeners still get SYNC_COMPLETED.
		if (syncLogs != null && syncLogs.getLogs() != null && !syncLogs.getLogs().isEmpty()) {
			// Set before the request and cleared in each of the three callbacks, so it spans the
			// whole round trip.
			Syncer.setIsUploading(true);

			// The batch goes out under the "applogs" parameter; the Empty response resource means
			// only success or failure matters.
			final PostTask syncLogsTask = new PostTask(new AsyncTask.AsyncBuilder().addHttpHeader("Authorization", "Bearer " + Application.getAccessToken()).setRequestResource(new Params().addParam("applogs", syncLogs.getLogs())).setResponseResource(new Empty()).setCompleteListener(new AsyncTask.CompleteListener() {
				@Override
				public void onTaskSuccessful(Resource result) {
					intent.putExtra("SYNC_COMPLETED", true);
					Application.getContext().sendBroadcast(intent);
					ContentValues data = new ContentValues();
					data.put("status", AppLogs.DATA_STATUS_SENT);
					AppLogs applogs = new AppLogs();
					// Marks only the rows of this batch as sent, so rows written while the request
					// was in flight stay unsent for the next sync.
					for (SyncLog log : syncLogs.getLogs()) {
						applogs.update(data, AppLogs._ID + " = ?", new String[] { String.valueOf(log.getId()) });
					}

					// Counts the sent batch, e.g. a batch of 5 logs sets numInserts to 5.
					syncResult.stats.numInserts = syncLogs.getLogs().size();
					Syncer.setIsUploading(false);
				}

				@Override
				public void onTaskError(Error resourceErr) {
					intent.putExtra("SYNC_FAILED", true);
					Application.getContext().sendBroadcast(intent);

					// A 404 error code triggers a token refresh; any other error code is only
					// counted.
					if (resourceErr.getPortions().getCode() == Error.ERROR_CODE_404) {
						User.doRefreshToken();
					}

					syncResult.stats.numParseExceptions++;
					Syncer.setIsUploading(false);
				}
			}).setFailListener(new AsyncTask.FailListener() {
				@Override
				public void onTaskFail(Resource result) {
					intent.putExtra("SYNC_FAILED", true);
					Application.getContext().sendBroadcast(intent);

					syncResult.stats.numIoExceptions++;
					Syncer.setIsUploading(false);
				}
			}));

			// The upload URL template is filled with the account name.
			syncLogsTask.execute(String.format(Url.SyncDataUpload.toString(), Application.getAccountName()));
		} else {
			intent.putExtra("SYNC_COMPLETED", true);
			Application.getContext().sendBroadcast(intent);
		}
	}

	public static void Download(final SyncResult syncResult) {
		final Intent intent = new Intent();
		intent.setAction("com.norrarix.utils.ACTION_SYNCER");

		// The response is parsed into a new SyncLogs, whose list the success handler replays.
		final GetTask syncLogsTask = new GetTask(new AsyncTask.AsyncBuilder().addHttpHeader("Authorization", "Bearer " + Application.getAccessToken()).setRequestResource(new Params()).setResponseResource(new SyncLogs()).setCompleteListener(new AsyncTask.CompleteListener() {
			@SuppressWarnings("serial")
			@Override
			public void onTaskSuccessful(Resource result) {
				final List<SyncLog> logs = ((SyncLogs) result).getLogs();

				// Sets up the database gateway before any table gateway is used; syncFailAction
				// destroys it again.
				DbGateway.construct();

				// Maps server table names to local gateways; logs naming any other table are
				// skipped.
				final HashMap<String, DbTableGateway> tables = new HashMap<String, DbTableGateway>() {{
					put("api_user", new Users());
					put("helper", new Helps());
					put("tags", new Tags());
					put("safe_zone", new SafeZones());
					put("time_zone", new TimeZones());
				}};

				try {
					String jsonColValues;
					HashMap<String, String> mapColValues;
					ContentValues values;
					List<String> tableCol;
					for (SyncLog log : logs) {
						if (tables.containsKey(log.getTablename())) {
							jsonColValues = log.getJvalues();
							mapColValues = AppLogHandler.decode(jsonColValues);
							values = new ContentValues();

							// Column names are looked up per log, from the class of the gateway
							// for that log's table.
							tableCol = DbTableGateway.getTableColValues(tables.get(log.getTablename()).getClass());

							// Keeps only decoded keys that are real columns, e.g. {tag_name,
							// extra} for a table without an extra column yields just tag_name.
							for (String key : mapColValues.keySet()) {
								if (tableCol.contains(key)) {
									values.put(key, mapColValues.get(key));
								}
							}

							// A log left with no known columns causes no insert.
							if (values.size() > 0) {
								Log.i("Resource.SyncLogs", "Table name: " + log.getTablename());
								long insert = tables.get(log.getTablename()).insertSilent(values);
								Log.i("Resource.SyncLogs", "insertSilent: " + insert);
							}
						}
					}

					Device.App.forceStartService(BluetoothLe.class);

					Application.getDefaultSharedPrefEditor().putBoolean(PREF_KEY_SYNC_DL, true).commit();

					intent.putExtra("SYNC_DLCOMPLETED", true);
					Application.getContext().sendBroadcast(intent);

					if (Device.hasPlayServices()) {
						User.getRegisterId();
					}

					// Counts every received log, including ones skipped for an unknown table or no
					// columns.
					syncResult.stats.numInserts = logs.size();

				} catch (Exception e) {
					e.printStackTrace();

					// Any exception thrown while replaying, starting the service or saving the
					// flag lands here and takes the failure path.
					intent.putExtra("com.norrarix.utils.Syncer.EXTRA_DOWNLOAD_EXCEPTION", true);
					syncFailAction(syncResult, intent);
				}
			}

			@Override
			public void onTaskError(Error resourceErr) {
				intent.putExtra("com.norrarix.utils.Syncer.EXTRA_DOWNLOAD_ERROR", true);
				syncFailAction(syncResult, intent);
			}
		})
		.setFailListener(new AsyncTask.FailListener() {
			@Override
			public void onTaskFail(Resource result) {
				intent.putExtra("com.norrarix.utils.Syncer.EXTRA_DOWNLOAD_FAILED", true);
				syncFailAction(syncResult, intent);
			}
		}));

		syncLogsTask.execute(String.format(Url.SyncDataDownload.toString(), Application.getAccountName()));
	}

	/**
	 * Invalidates the cached access token in the account manager, so a later request must obtain a
	 * new one, tears down the database gateway, broadcasts the caller's intent and counts an I/O
	 * exception.
	 */
	public static void syncFailAction(SyncResult syncResult, Intent intent) {
		Application.getAccountManager().invalidateAuthToken("com.norrarix", Application.getAccessToken());
		DbGateway.destroy();
		Application.getContext().sendBroadcast(intent);

		syncResult.stats.numIoExceptions++;
	}

}
