/*
 * Moves files between device storage and the server for the current account. Upload queues an
 * authenticated UploadTask that names the file in its request parameters and expects an empty
 * response. Download checks the name and streams the server copy into a .enc file in the storage
 * directory. It then decrypts that file with SimpleCipher and reports to the listener held on the
 * FileProperties.
 */
package com.norrarix.resources;

import android.util.Log;

import com.norrarix.asynctasks.UploadTask;
import com.norrarix.utils.Application;
import com.norrarix.utils.AsyncTask;
import com.norrarix.utils.Device;
import com.norrarix.utils.QueueDownloader;
import com.norrarix.utils.Resource;
import com.norrarix.utils.SimpleCipher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class SyncFiles extends Resource
{
	private static final String TAG = "Resource.SyncLogs";
	
	public static final String DIR_PROFILE = "profile";
	public static final String DIR_TAG = "tags";
	public static final String DIR_AUDIO = "audio";
	public static final String FILE = "file_name";
	
	/**
	 * The listeners are passed straight to the task, so the caller decides what happens on
	 * completion; the URL is built from the account name only.
	 */
	public static void Upload(String filename, AsyncTask.CompleteListener cListener, AsyncTask.FailListener flistener)
	{
		UploadTask fileTask = new UploadTask(
				new AsyncTask.AsyncBuilder().addHttpHeader("Authorization", "Bearer " + Application.getAccessToken())
				.setRequestResource(new Params().addParam(FILE, filename))
				.setResponseResource(new Empty())
				.setCompleteListener(cListener)
				.setFailListener(flistener)
				);
		
		fileTask.execute(String.format(Url.SyncFileUpload.toString(), Application.getAccountName()));
	}	
	
	
	public static void Download(final QueueDownloader.FileProperties fileToDownload)
	{
		try
		{
			// A name containing a .. segment is rejected before any network or file work, and the
			// catch below routes it to onFail.
			if (!isWithinStorageDir(fileToDownload.filename)) {
				throw new IllegalArgumentException("Invalid file name: " + fileToDownload.filename);
			}

			URL url = new URL(String.format(Url.SyncFileDownload.toString(), Application.getAccountName(), fileToDownload.filename));
			URLConnection urlConn = url.openConnection();
			urlConn.addRequestProperty("Authorization", "Bearer " + Application.getAccessToken());

			Log.i(TAG, url.getQuery());

			File file = Device.getStorageDir(fileToDownload.filename + ".enc");
			
            // Copies the response 1024 bytes at a time; a read can return fewer bytes, so only
            // count bytes are written each time.
            InputStream input = new BufferedInputStream(urlConn.getInputStream());
            OutputStream output = new FileOutputStream(file);

            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            
			// Decryption runs after the output is flushed and closed, so it sees the whole
			// download; onDownload is called only if decryption does not throw.
			SimpleCipher.decrypt(file);
			fileToDownload.listener.onDownload();
			
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a rejected name, ends in onFail.
			fileToDownload.listener.onFail();
		}
	}
	
	/**
	 * Splits on forward and back slashes and rejects null, empty, or any part equal to ..; for
	 * example, "a/../b" is rejected while "a..b" passes.
	 */
	private static boolean isWithinStorageDir(String filename)
	{
		if (filename == null || filename.isEmpty()) {
			return false;
		}
		for (String part : filename.split("[/\\\\]")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}
	
}
