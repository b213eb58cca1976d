/*
 * Keeps a Google Play services location client and shares it with a receiver that handles
 * location-update and geofence add and remove requests. onCreate builds the client and registers
 * the receiver, onStartCommand connects the client, and the connection callback moves the work
 * forward. If the receiver has requests queued, they are processed. Otherwise the receiver is
 * given the client and the current geofences are registered when tags are loaded. onDestroy
 * unregisters the receiver and disconnects the client, and removing the app's task schedules a
 * restart.
 */
package com.norrarix.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;

import com.norrarix.receivers.LocationBroadcast;
import com.norrarix.utils.Application;
import com.norrarix.utils.TagManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class LocationWatch extends Service implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	// Log tag
	protected static final String TAG = "Services.LocationWatch";

	// Location client
	private GoogleApiClient cLocationClient;

	// broadcast receiver for location update requests & geofence injection
	public static final String ACTION_LOCATION_UPDATE = "com.norrarix.services.locationwatch.ACTION_LOCATION_UPDATE";
	public static final String ACTION_GEOFENCE_ADD = "com.norrarix.services.locationwatch.ACTION_GEOFENCE_ADD";
	public static final String ACTION_GEOFENCE_REMOVE = "com.norrarix.services.locationwatch.ACTION_GEOFENCE_REMOVE";

	public static final String EXTRA_UPDATEFOR_SOS = "com.norrarix.services.locationwatch.EXTRA_UPDATEFOR_SOS";
	public static final String EXTRA_GEOFENCE_REQUESTID = "com.norrarix.services.locationwatch.EXTRA_GEOFENCE_REQUESTID";
	public static final String EXTRA_UPDATEFOR_DLETAGS = "com.norrarix.services.locationwatch.EXTRA_UPDATEFOR_DLETAGS";

	/**
	 * Queues location and geofence requests until onConnected runs, then gets the client from
	 * there or processes the queued requests.
	 */
	private LocationBroadcast cLocationDemandReceiver = new LocationBroadcast();

	// broadcast receiver mechanism
	private static IntentFilter locationDemandIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(ACTION_LOCATION_UPDATE);
		intentFilter.addAction(ACTION_GEOFENCE_ADD);
		intentFilter.addAction(ACTION_GEOFENCE_REMOVE);

		return intentFilter;
	}

	@Override
	public void onCreate() {

		final HandlerThread thread = new HandlerThread("LocationAware",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Create a new location client, using the enclosing class to
		// handle callbacks.
		cLocationClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

		// register broadcast receiver
		registerReceiver(cLocationDemandReceiver, locationDemandIntentFilter());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on every start. connect does nothing while the client is already connected or
		// connecting, so repeated starts do not open a second connection.
		cLocationClient.connect();
		return Service.START_STICKY;
	}

	@Override
	@SuppressLint("NewApi")
	public void onTaskRemoved(Intent rootIntent) {
        // Only above API 18. A one-shot alarm on the elapsed-time clock restarts this service one
        // second after the task is removed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
        	Intent restartService = new Intent(getApplicationContext(),
        			this.getClass());
        	restartService.setPackage(getPackageName());
        	PendingIntent restartServicePI = PendingIntent.getService(
        			Application.getContext(), 1, restartService,
        			0);
        	AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmService.set(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 1000,
                    restartServicePI);
        }
      }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver is unregistered before the client disconnects, so no new request reaches a
		// client that is being shut down.
		unregisterReceiver(cLocationDemandReceiver);
		cLocationClient.disconnect();
	}

	/**
	 * With an empty body, a failed connection never reaches onConnected, so the receiver gets no
	 * client from this path.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		// Register as pending intent demander and process request
		if (cLocationDemandReceiver.hasPendingRequest())
			cLocationDemandReceiver.processPendingIntents();
		// we have no pending requests
		else {
			// let broadcast request our serve
			cLocationDemandReceiver.setLocationClient(cLocationClient);

			// register current geofences
			if (TagManager.isLoaded()) {
				// Geofences are registered only once TagManager has loaded the tags. Otherwise the
				// call is skipped on this connection.
				Application.addGeofences(cLocationClient);
			}
		}
	}

	@Override
	public void onConnectionSuspended(int state) {
	}

	/**
	 * Returning null means the service cannot be bound and can only be started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
