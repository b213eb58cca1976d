package com.norrarix.utils;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.norrarix.providers.AppLog;
import com.norrarix.resources.SyncLogs;

/**
 * Sync adapter: the first sync of an account downloads its data, every later one uploads the
 * unsent change logs.
 */
public class Syncer extends AbstractThreadedSyncAdapter {

	private static final String TAG = "Syncer";
	private static final String ACTION_SYNCER = "com.norrarix.utils.ACTION_SYNCER";
	private static final long UPLOAD_POLL_INTERVAL = 200;

	/**
	 * Set by SyncLogs.Upload while its request runs, cleared in every outcome.
	 */
	private static volatile boolean isUploading = false;

	public Syncer(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
	}

	public static void setIsUploading(boolean uploading) {
		isUploading = uploading;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		Intent intent = new Intent(ACTION_SYNCER);
		// Announced before any work, so receivers learn of the sync even when it fails.
		intent.putExtra("SYNC_STARTED", true);
		Application.getContext().sendBroadcast(intent);

		// Only the presence of the key counts; its value is not read here.
		if (!Application.getDefaultSharedPref().contains(SyncLogs.PREF_KEY_SYNC_DL)) {
			Log.i(TAG, "Download");
			SyncLogs.Download(syncResult);
		} else {
			Log.i(TAG, "Upload");
			// getLocalContentProvider gives the provider object only when it runs in this process,
			// and the cast needs it to be AppLog.
			SyncLogs.Upload(((AppLog) provider.getLocalContentProvider()).queryUnsents(AppLog.Contract.CONTENT_URI), syncResult);

			// The sync lasts until the upload's outcome is in syncResult.
			while (isUploading) {
				try {
					Thread.sleep(UPLOAD_POLL_INTERVAL);
				} catch (InterruptedException e) {
					// a cancelled sync interrupts this thread
					Thread.currentThread().interrupt();
					// The interrupt is restored so the framework still sees the cancellation.
					break;
				}
			}
		}
	}
}
