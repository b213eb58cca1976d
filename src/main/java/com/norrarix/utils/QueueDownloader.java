package com.norrarix.utils;

import android.util.Log;

import com.norrarix.resources.SyncFiles;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Downloads synced files one after another on a background thread; the listener of each file is
 * called on that thread.
 */
public class QueueDownloader {

	private static final String TAG = "QueueDownloader";

	/**
	 * One worker shared by every downloader, so downloads run one at a time in the order asked.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, TAG);
			// A daemon thread, so pending downloads never keep the VM from exiting.
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Names queued by this downloader and not yet done: adapters ask again on every bind.
	 */
	private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());

	public QueueDownloader() {
	}

	/**
	 * Queues the file, unless this downloader already has it queued.
	 */
	public void downloadFile(final FileProperties fileProperties) {
		// add is false when the name is already held; the check is per downloader, so two
		// downloaders can still queue the same name.
		if (!queued.add(fileProperties.filename)) {
			Log.i(TAG, "Already queued: " + fileProperties.filename);
			return;
		}

		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					SyncFiles.Download(fileProperties);
				} finally {
					// Removed in finally, so a download that throws can be queued again.
					queued.remove(fileProperties.filename);
				}
			}
		});
	}

	public static class FileProperties {
		public String filename;
		public OnFileDownload listener;

		public FileProperties(String filename, OnFileDownload listener) {
			this.filename = filename;
			this.listener = listener;
		}

		public interface OnFileDownload {
			void onDownload();

			void onFail();
		}
	}
}
