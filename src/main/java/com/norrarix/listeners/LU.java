/*
 * Gets a single location fix. requestForUpdate takes the caller's Google API client and registers
 * for high-accuracy fused updates about every second. onLocationChanged hands the first fix more
 * accurate than 100 m to the caller's AsyncTask and unregisters. Once the accepted time window has
 * passed, it does the same with whatever fix arrives. requestForUpdate must run before any
 * callback, because it sets the client, task and start time that onLocationChanged reads.
 */
package com.norrarix.listeners;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.norrarix.utils.Device;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LU implements LocationListener{

	protected static final String TAG = "Listeners.LU";

	public static final int MILLISECONDS_PER_SECOND = 1000;
	public static final int UPDATE_INTERVAL_IN_SECONDS = 1;
	private static final long UPDATE_INTERVAL = 
			MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
	private static final long FASTEST_INTERVAL = 
			MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
	/**
	 * Time window after startTime that is compared against the current epoch. After it passes, a
	 * fix is accepted whatever its accuracy.
	 */
	private static final int ACCEPTED_TIMELINE_IN_SECONDS = 10;
	/**
	 * Fixes whose reported accuracy radius is strictly below this many meters are accepted at
	 * once.
	 */
	private static final float ACCEPTED_ACCURACY_IN_METER = 100;

	private LocationRequest cLocationRequest;
	private long startTime;
	private GoogleApiClient cLocationClient;
	private AsyncTask<Object, Void, Void> executiveTask;

	/**
	 * Both interval and fastest interval are 1000 ms, so fixes arrive about once per second until
	 * removed.
	 */
	public LU(){
		cLocationRequest = LocationRequest.create();
		cLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		cLocationRequest.setInterval(UPDATE_INTERVAL);
		cLocationRequest.setFastestInterval(FASTEST_INTERVAL);
	}

	/**
	 * The client is not connected here, so the caller must pass one that is already connected.
	 */
	public void requestForUpdate(GoogleApiClient aclient, AsyncTask<Object, Void, Void> task){
		cLocationClient = aclient;
		startTime= Device.Utils.getLocalEpoch();
		executiveTask = task;
		LocationServices.FusedLocationApi.requestLocationUpdates(
				cLocationClient,
				cLocationRequest,
				this);
		Log.i(TAG,"Start Time:" + startTime);            
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.i(TAG,"LAT:" + location.getLatitude());
		Log.i(TAG,"LNG:" + location.getLongitude());
		// Example: accuracy 35 m passes at once, while 150 m waits for the timeout branch.
		if (location.getAccuracy()<ACCEPTED_ACCURACY_IN_METER){
			Log.i(TAG,"ACCURACY:" + location.getAccuracy());
			// The Location becomes the task's single parameter. Removing updates right after means
			// a single request executes the task only once.
			executiveTask.execute(location);
			LocationServices.FusedLocationApi.removeLocationUpdates(cLocationClient, this);
		}else if (startTime + ACCEPTED_TIMELINE_IN_SECONDS < Device.Utils.getUTCEpoch())
		{
			Log.i(TAG,"Current Time:" + Device.Utils.getLocalEpoch());
			executiveTask.execute(location);
			LocationServices.FusedLocationApi.removeLocationUpdates(cLocationClient, this);
		}
	}
}
