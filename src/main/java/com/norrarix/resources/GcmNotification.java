/*
 * Fetches notification records from the server for the current account, starting at a given id,
 * and stores each one locally through the GcmNotifications gateway before handing the list to a
 * listener. A GcmNotification instance is the response resource that the GetTask fills, and
 * getLogs exposes that list. LogValues and its inner NData hold the fields of one record, and both
 * are Serializable.
 */
package com.norrarix.resources;

import android.util.Log;

import com.norrarix.asynctasks.GetTask;
import com.norrarix.tablegateways.GcmNotifications;
import com.norrarix.utils.Application;
import com.norrarix.utils.AsyncTask;
import com.norrarix.utils.Resource;
import com.norrarix.utils.db.DbTableGateway;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GcmNotification extends Resource
{
	public static final String ACTION_NOTIFICATION_RECEIVED = "com.norrarix.resources.ACTION_NOTIFICATION_RECEIVED";
	public static final String EXTRA_NOTIFICATION_LIST = "com.norrarix.resources.EXTRA_NOTIFICATION_LIST";
	public static final String EXTRA_NOTIFICATION_TYPE = "com.norrarix.resources.EXTRA_NOTIFICATION_TYPE";
	private static final String TAG = "Resource.GcmNotification";

	/**
	 * Filled by the GetTask when this object is the response resource; getLogs returns this same
	 * list, not a copy.
	 */
	private ArrayList<LogValues> cloudNotifications = new ArrayList<LogValues> (); 
	
	public List<LogValues> getLogs() {
		return cloudNotifications;
	}

	public static class LogValues implements DbTableGateway.TableLog, Serializable
	{
		private long sender_id;
		private int type;
		private long time;
		private NData data;
		
		public long getTime() {
			return time;
		}
		
		public int getType() {
			return type;
		}
		
		public NData getNData() {
			return this.data;
		}
		
		public long getSenderId() {
			return sender_id;
		}
		
		public void setSenderId(long id) {
			this.sender_id = id;
		}
		
		/**
		 * This is a non-static inner class, so each NData instance belongs to an enclosing
		 * LogValues.
		 */
		public class NData implements DbTableGateway.TableLog, Serializable
		{
			public int action;
			public int status;
			public String mac_address;
			public String hemail;
			public String hname;
			public String temail;
			public String tname;
			public String time;
			public String recfilename;
			public String accuracy;
			public String lat;
			public String lng;
			public String airpair;
			public String message;
		}
	}
	
	
	/**
	 * startId is formatted into the CloudNotifications URL after the account name, so the server
	 * decides which records come after it. On success every received record is inserted before the
	 * listener is told. An empty list inserts nothing and calls no listener method at all. Task
	 * errors go to onFetchError and task failures go to onFetchFail.
	 */
	public static void getLatest(int startId, final OnFetchNotification updateListener) {
		
		 GetTask cloudListTask = new GetTask(new AsyncTask.AsyncBuilder().addHttpHeader("Authorization", "Bearer " + Application.getAccessToken())
	    		.setRequestResource(new Params())
	    		.setResponseResource(new GcmNotification())
	    		.setCompleteListener(new AsyncTask.CompleteListener() 
	    		{
					public void onTaskSuccessful(Resource result) 
					{
						// The cast holds because setResponseResource above passes a
						// GcmNotification.
						ArrayList<LogValues> cloudNotifications = (ArrayList<LogValues>) ((GcmNotification) result).getLogs();
						GcmNotifications gcmNotifications = new GcmNotifications();
						
						if (!cloudNotifications.isEmpty()) 
						{
					    	for(LogValues cloudNotification : cloudNotifications) 
					    	{
					    		gcmNotifications.insertSilent(cloudNotification);
			    			}
					    	
					    	updateListener.onFetchSuccess(cloudNotifications);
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
		 		cloudListTask.execute(String.format(Url.CloudNotifications.toString(), Application.getAccountName(), startId));
	}
	
	/**
	 * Only the onFetchSuccess that takes a list must be overridden; the error, fail and
	 * no-argument success callbacks do nothing by default.
	 */
	public static abstract class OnFetchNotification implements OnFetch
	{
		public abstract void onFetchSuccess(ArrayList<LogValues> result);
		public void onFetchError() { }
		public void onFetchFail() { }
		public void onFetchSuccess() { }
	}
}
