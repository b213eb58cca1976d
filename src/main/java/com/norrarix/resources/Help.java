/*
 * Keeps the local helper table in step with the server's helper and helpee lists, and starts an
 * SOS audio capture from a location. Both fetch methods send a GET with a bearer token, built from
 * the account name. Each receives a Help resource whose getLogs list holds the server rows, writes
 * to the Helps gateway, then calls the listener. Helper rows are updated in place by matching
 * h_email, while helpee rows are replaced as a whole. The location task records ten seconds of
 * microphone audio, uploads it with SyncFiles, and on success stores an SOS through
 * SosNotification.
 */
package com.norrarix.resources;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaRecorder;
import android.util.Log;

import com.norrarix.asynctasks.GetTask;
import com.norrarix.tablegateways.Helps;
import com.norrarix.utils.Application;
import com.norrarix.utils.AsyncTask;
import com.norrarix.utils.Device;
import com.norrarix.utils.Resource;
import com.norrarix.utils.db.DbTableGateway;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class Help extends Resource
{
	private static final String TAG = "Resource.Help";
	/**
	 * Populated by the GetTask when a Help is used as the response resource.
	 */
	private ArrayList<LogValues> helps = new ArrayList <LogValues> (); 
	
	public List<LogValues> getLogs() {
		return helps;
	}
	
	public static class LogValues implements DbTableGateway.TableLog
	{
		public String t_email;
		public String h_email;
		public String mobile_number;
		public String firstname;
		public String nw_email;
		public String nickname;
		public String picname;
		public String action;
		public String status;
		public String type;
	}
	
	/**
	 * Holds the pair of emails that identifies a helper link.
	 */
	public static class LogConditions implements DbTableGateway.TableLog
	{
		public String t_email;
		public String h_email;
	}
	
	/**
	 * True when the local Helps table has at least one row with STATUS_ACCEPTED; it reads local
	 * data only and makes no server call.
	 */
	public static boolean hasAcceptedHelper() {
		Helps helpers = new Helps();
		return helpers.fetchAllHelpersByStatus(Helps.STATUS_ACCEPTED).getCount() > 0;
	}
	
	/**
	 * Only rows already stored locally are touched. A server helper with no local row of the same
	 * h_email is ignored, and a local row with no server match keeps its values. onFetchSuccess is
	 * called even when the server list is empty, while both the error path and the fail path
	 * report onFetchFail.
	 */
	public static void getLatestHelpersStatus(final OnFetch updateListener)
	{
		GetTask helperListTask = new GetTask(new AsyncTask.AsyncBuilder().addHttpHeader("Authorization", "Bearer " + Application.getAccessToken())
	    		.setRequestResource(new Params())
	    		.setResponseResource(new Help())
	    		.setCompleteListener(new AsyncTask.CompleteListener() 
	    		{
					public void onTaskSuccessful(Resource result) 
					{
						ArrayList<LogValues> cloudHelpers = (ArrayList<LogValues>) ((Help) result).getLogs();
						Helps helps = new Helps();
 
						if (!cloudHelpers.isEmpty()) 
						{
					    	Cursor localHelpers = helps.fetchAllHelpers();
					    	localHelpers.moveToFirst();
					    	
					    	// Each local row is compared with every server row, so L local and C
					    	// server rows take L×C comparisons. If two server rows share an
					    	// h_email, the later one's values are written last and win.
					    	while (!localHelpers.isAfterLast()) 
					    	{
					    		for(LogValues cloudHelper : cloudHelpers) 
						    	{
					    			if (localHelpers.getString(localHelpers.getColumnIndex("h_email")).equals(cloudHelper.h_email)) {
					    				
					    				ContentValues data = new ContentValues();
					    				data.put("status", cloudHelper.status);
					    				data.put("picname", cloudHelper.picname);
					    				// Only status and picname change, and the row is picked by
					    				// its local _id.
					    				helps.updateSilent(data, "_id = ?", 
								    			new String[] {localHelpers.getString(localHelpers.getColumnIndex("_id"))});
					    			}
								}
								
								localHelpers.moveToNext();
							}
							// The cursor is opened only inside this branch, so it is closed here.
							localHelpers.close();
			    	    }
						
						updateListener.onFetchSuccess();
					}

					public void onTaskError(Error resourceErr) {
						Log.d(TAG, "getLatestHelpersStatus.onTaskError");
						updateListener.onFetchFail();
					}
					
				}).setFailListener(new AsyncTask.FailListener() {
					
					public void onTaskFail(Resource result) {
						Log.d(TAG, "getLatestHelpersStatus.onTaskFail");
						updateListener.onFetchFail();
					}
				}));
				
				helperListTask.execute(String.format(Url.UserHelperlist.toString(), Application.getAccountName())); 
	}
			
	/**
	 * Unlike getLatestHelpersStatus, an empty server list leaves the local helpee rows untouched
	 * and calls no listener. Errors go to onFetchError and failures go to onFetchFail.
	 */
	public static void getLatestHelpees(final OnFetch updateListener)
	{
		GetTask helpeeListTask = new GetTask(new AsyncTask.AsyncBuilder().addHttpHeader("Authorization", "Bearer " + Application.getAccessToken())
	    		.setRequestResource(new Params())
	    		.setResponseResource(new Help())
	    		.setCompleteListener(new AsyncTask.CompleteListener() 
	    		{
					public void onTaskSuccessful(Resource result) {
												
						ArrayList<LogValues> cloudHelpees = (ArrayList<LogValues>) ((Help) result).getLogs();
						Helps helps = new Helps();
 
						if (!cloudHelpees.isEmpty()) 						
					    {
							// Every local helpee row is deleted first, so the table ends up
							// matching the server list minus canceled entries; the type condition
							// leaves helper rows alone.
							helps.deleteSilent("type = ?", new String[] {Helps.TYPE_HELPEE});
														
							for(LogValues cloudHelpee : cloudHelpees) 
					    	{
								// status arrives as a String and is parsed here, so a non-numeric
								// value throws NumberFormatException.
								if (Integer.valueOf(cloudHelpee.status) != Helps.STATUS_CANCELED) {
									helps.insertSilent(DbTableGateway.convertFromTableLog(cloudHelpee));
								}
							}
							
							updateListener.onFetchSuccess();
			    	    }
					}

					public void onTaskError(Error resourceErr) {
						Log.d(TAG, "onTaskError");
						updateListener.onFetchError();
					}
					
				}).setFailListener(new AsyncTask.FailListener() {
					
					public void onTaskFail(Resource result) {
						Log.d(TAG, "onTaskFail");
						updateListener.onFetchFail();
						
					}
				}));
				
				helpeeListTask.execute(String.format(Url.UserHelpeelist.toString(), Application.getAccountName())); 
	}
	

	/**
	 * params[0] must be a Location; it is captured for the SOS record made after the upload, or
	 * at once when no recording can be made.
	 */
	public static android.os.AsyncTask<Object, Void, Void> getOnLocationUpdateTask(GoogleApiClient locClient)
	{
		return new android.os.AsyncTask<Object, Void, Void> ()
		{
			public MediaRecorder mRecorder;
			public String filename;
			
			@Override
			protected Void doInBackground(Object... params) {
				try
				{
					final Location location = (Location) params[0];
					// The name joins the account name and the current UTC epoch, so account x at
					// epoch 1234 gives x1234. The same name is used for the recording file, the
					// upload and the SOS record.
					filename = Application.getAccountName() + Device.Utils.getUTCEpoch();
					
					mRecorder = new MediaRecorder();
					mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					mRecorder.setOutputFile(Device.getStorageDir(filename).getAbsolutePath());
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					// 10 * 1 * 1000 ms is ten seconds, and reaching that limit triggers the info
					// listener above.
					mRecorder.setMaxDuration(10 * 1 * 1000);
					
					// once the maximum duration is reached, upload the recording and record the SOS
					mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
						@Override
						public void onInfo(MediaRecorder mr, int what, int extra) {
							if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) 
							{
								// The recorder is stopped before the upload so that the file is
								// complete on disk.
								mRecorder.stop();
								
								try {
									SyncFiles.Upload(
											filename,
											new AsyncTask.CompleteListener()
									{
										public void onTaskSuccessful(Resource result) {
											Log.i(TAG, "onTaskSuccessful");
											// The SOS is stored only after a successful upload, so
											// its recfilename names an uploaded file; the error
											// and fail callbacks only log.
											SosNotification.addSos(location, filename);
										}
										
										public void onTaskError(Error resourceErr) {
											Log.i(TAG, "onTaskError");
										}
									},
									new AsyncTask.FailListener()
									{
										public void onTaskFail(Resource result) {
											Log.i(TAG, "onTaskFail");
										}
									});
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
					
					// MediaRecorder requires prepare after all the setters above and before start.
					mRecorder.prepare();
					mRecorder.start();
			    }
				catch (Exception e)
				{
					e.printStackTrace();
					// Without a recording the SOS still goes out, with "0" as its recfilename
					if (mRecorder != null)
						mRecorder.release();
					SosNotification.addSos((Location) params[0], "0");
				}
			    
				return null;
			}
		};
	}
}
