/*
 * Fetches new SOS notifications from the server and creates local SOS records from a device
 * location. getLatestSos reads the response as a GcmNotification and stores each record through
 * the same GcmNotifications gateway that GcmNotification.getLatest uses. addSos builds a LogValues
 * with a nested NotificationData from a Location and inserts it with SosNotifications.
 */
package com.norrarix.resources;

import android.location.Location;
import android.util.Log;

import com.norrarix.asynctasks.GetTask;
import com.norrarix.tablegateways.GcmNotifications;
import com.norrarix.tablegateways.SosNotifications;
import com.norrarix.utils.Application;
import com.norrarix.utils.AsyncTask;
import com.norrarix.utils.Device;
import com.norrarix.utils.Resource;
import com.norrarix.utils.db.DbTableGateway;

import java.util.ArrayList;
import java.util.List;

public class SosNotification extends Resource
{
	public static final String ACTION_NOTIFICATION_RECEIVED = "com.norrarix.resources.ACTION_NOTIFICATION_RECEIVED";
	public static final String EXTRA_NOTIFICATION_TYPE = "com.norrarix.resources.EXTRA_NOTIFICATION_TYPE";
	private static final String TAG = "Resource.CloudNotification";

	private ArrayList<LogValues> cloudNotifications = new ArrayList<LogValues> (); 
	
	public List<LogValues> getLogs() {
		return cloudNotifications;
	}

	public static class LogValues implements DbTableGateway.TableLog
	{
		public String email;
		public NotificationData data;
		
		/**
		 * This is a non-static inner class, so it must be created through an outer instance, as
		 * addSos does with logVals.new.
		 */
		public class NotificationData
		{
			public String lat;
			public String lng;
			public String accuracy;
			public String recfilename;
			public long time;
		}
	}
	
	
	/**
	 * An empty response stores nothing and calls no listener; task errors and task failures both
	 * report onFetchFail.
	 */
	public static void getLatestSos(final OnFetch updateListener) 
	{		 
		GetTask sosListTask = new GetTask(new AsyncTask.AsyncBuilder().addHttpHeader("Authorization", "Bearer " + Application.getAccessToken())
	    		.setRequestResource(new Params())
	    		.setResponseResource(new GcmNotification())
	    		.setCompleteListener(new AsyncTask.CompleteListener() 
	    		{
					public void onTaskSuccessful(Resource result) 
					{
						// The cast matches the GcmNotification set as the response resource above,
						// not this class.
						ArrayList<GcmNotification.LogValues> sosNotifications = (ArrayList<GcmNotification.LogValues>) ((GcmNotification) result).getLogs();
						GcmNotifications gcmNotifications = new GcmNotifications();
						
						if (!sosNotifications.isEmpty()) 
						{
					    	for(GcmNotification.LogValues sosNotification : sosNotifications) 
					    	{
					    		gcmNotifications.insertSilent(sosNotification);
			    			}
					    	
					    	updateListener.onFetchSuccess();
					    }
					}

					public void onTaskError(Error resourceErr) {
						Log.d(TAG, "onTaskError");
						updateListener.onFetchFail();
					}
					
				}).setFailListener(new AsyncTask.FailListener() {
					
					public void onTaskFail(Resource result) {
						Log.d(TAG, "onTaskFail");
						updateListener.onFetchFail();
					}
				}));
		 		sosListTask.execute(String.format(Url.SosNewNotification.toString(), Application.getAccountName()));
	}
	
	
	/**
	 * location must be non-null, since its accuracy, latitude and longitude are read directly.
	 * filename is stored as given, including "0" when no recording was made.
	 */
	public static void addSos(Location location, String filename)
	{
		SosNotification.LogValues logVals = new SosNotification.LogValues();
		logVals.email = Application.getAccountName();
		
		SosNotification.LogValues.NotificationData data = logVals.new NotificationData();
		// Accuracy and coordinates are stored as decimal strings, so a latitude of 51.5 becomes
		// "51.5".
		data.accuracy = String.valueOf(location.getAccuracy());
		data.lat = String.valueOf(location.getLatitude());
		data.lng = String.valueOf(location.getLongitude());
		data.recfilename = filename;
		// time is the UTC epoch when addSos runs, not the time of the location fix.
		data.time = Device.Utils.getUTCEpoch();
		
		logVals.data = data;
		
		SosNotifications sosNotif = new SosNotifications();
		sosNotif.insert(logVals);
	}
}
