/*
 * Carries out location requests (geofence add and remove, and one-shot location updates) against a
 * GoogleApiClient handed in from outside. When no client has been set, it starts the LocationWatch
 * service instead. When the client is not connected yet, it queues the intent and starts
 * connecting. processPendingIntents must then be called once the connection is up, and it runs the
 * queue in arrival order.
 */
package com.norrarix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norrarix.listeners.LU;
import com.norrarix.resources.DTag;
import com.norrarix.resources.Help;
import com.norrarix.resources.Tag;
import com.norrarix.services.LocationWatch;
import com.norrarix.utils.Application;
import com.norrarix.utils.Device;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class LocationBroadcast extends BroadcastReceiver
{

	private static final String TAG = LocationBroadcast.class.getSimpleName();
	
	/**
	 * Stays null until setLocationClient is called; every request path except the null branch uses
	 * it.
	 */
	private GoogleApiClient cLocationClient;
	private ArrayList<Intent> pendingRequestIntents = new ArrayList<Intent>();

	public LocationBroadcast() {;}

	/**
	 * @param locationClient
	 *            the cLocationClient to set
	 */
	public void setLocationClient(GoogleApiClient locationClient) {
		cLocationClient = locationClient;
	}

	public boolean hasPendingRequest()
	{
		return !pendingRequestIntents.isEmpty();
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(TAG, "onReceive => " + intent.getAction());

		if (cLocationClient == null)
		{
			// The intent is dropped here, not queued; only the service is started.
			Device.App.forceStartService(LocationWatch.class);
		}
		else if (!cLocationClient.isConnected())
		{
			// Each call made while disconnected adds the intent and calls connect again, so
			// duplicate intents are kept and replayed.
			pendingRequestIntents.add(intent);
			cLocationClient.connect();
		}
		else
		{
			this.processIntent(intent);
		}

	}

	public void processPendingIntents()
	{
		Log.i(TAG,
				"processPendingIntents => " + pendingRequestIntents.size());

		for (Intent intent : pendingRequestIntents)
		{
			this.processIntent(intent);
		}

		// Cleared only after the loop, so a processIntent call that throws leaves the whole queue
		// in place.
		pendingRequestIntents.clear();
	}

	public void processIntent(Intent intent)
	{
		if (intent.getAction().equals("com.norrarix.services.locationwatch.ACTION_GEOFENCE_ADD"))
		{
			Application.addGeofences(cLocationClient);
		}
		else if (intent.getAction().equals("com.norrarix.services.locationwatch.ACTION_GEOFENCE_REMOVE"))
		{
			ArrayList<String> reqId = new ArrayList<String>();
			// Removes the single geofence whose request id is the app_safe_id extra.
			reqId.add(intent.getStringExtra("app_safe_id"));

			LocationServices.GeofencingApi.removeGeofences(cLocationClient, reqId);
		}
		else if (intent.getAction().equals("com.norrarix.services.locationwatch.ACTION_LOCATION_UPDATE"))
		{
			LU luListener = new LU();

			// Extras are checked in this order: device address, captured tag list, SOS. Only the
			// first one present is served, and an update intent with none of them does nothing.
			if (intent.hasExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS"))
			{
				String tagAddr = intent
						.getStringExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS");
				luListener.requestForUpdate(cLocationClient,
						Tag.getOnLocationUpdateTask(tagAddr, cLocationClient));
			}
			else if (intent.hasExtra("com.norrarix.services.locationwatch.EXTRA_UPDATEFOR_DLETAGS"))
			{
				String[] capturedLeTags = intent
						.getStringArrayExtra("com.norrarix.services.locationwatch.EXTRA_UPDATEFOR_DLETAGS");

                Log.i(TAG, "Content3:" + capturedLeTags.length);

                    luListener.requestForUpdate(cLocationClient,
                            DTag.getOnLocationUpdateTask(capturedLeTags, cLocationClient));
			}
			else if (intent.hasExtra("com.norrarix.services.locationwatch.EXTRA_UPDATEFOR_SOS"))
			{

				luListener
						.requestForUpdate(cLocationClient, Help.getOnLocationUpdateTask(cLocationClient));
			}

		}
	}
}
