/*
 * Stand-in for Google Play Services' GeofencingApi (LocationServices.GeofencingApi): keeps the
 * geofences the app registers and the PendingIntent each one reports to. Crossing a geofence is a
 * device event: a run sends that PendingIntent with the extras GeofencingEvent reads.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registered geofences, by request id, in the order they were added.
 */
public final class GeofencingApi {

	private final Map<String, Geofence> geofences = new LinkedHashMap<String, Geofence>();
	private final Map<String, PendingIntent> pendingIntents = new LinkedHashMap<String, PendingIntent>();

	GeofencingApi() {
	}

	/**
	 * Registers the geofences to report to the PendingIntent; a request id already registered is
	 * replaced.
	 */
	public void addGeofences(GoogleApiClient client, List<Geofence> geofenceList, PendingIntent pendingIntent) {
		// There is no limit or connection check; Play Services fails past 100 geofences per app
		// and throws when the client is not connected.
		for (Geofence geofence : geofenceList) {
			geofences.put(geofence.getRequestId(), geofence);
			pendingIntents.put(geofence.getRequestId(), pendingIntent);
		}
	}

	/**
	 * Removes every geofence that reports to the PendingIntent.
	 */
	public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
		Iterator<Map.Entry<String, PendingIntent>> entries = pendingIntents.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, PendingIntent> entry = entries.next();
			if (entry.getValue().equals(pendingIntent)) {
				geofences.remove(entry.getKey());
				entries.remove();
			}
		}
	}

	/**
	 * Removes the geofences with these request ids.
	 */
	public void removeGeofences(GoogleApiClient client, List<String> requestIds) {
		for (String requestId : requestIds) {
			geofences.remove(requestId);
			pendingIntents.remove(requestId);
		}
	}

	/**
	 * The geofences registered now.
	 */
	public List<Geofence> getGeofences() {
		return new ArrayList<Geofence>(geofences.values());
	}

	/**
	 * The PendingIntent the geofence with this request id reports to, or null if none is registered.
	 */
	public PendingIntent getPendingIntent(String requestId) {
		return pendingIntents.get(requestId);
	}
}
