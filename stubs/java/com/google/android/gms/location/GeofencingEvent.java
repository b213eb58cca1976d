/*
 * Stand-in for Google Play Services' GeofencingEvent: reads a geofence transition from the intent
 * that the PendingIntent registered with GeofencingApi was sent with. The event is carried in plain
 * extras, named by the EXTRA_ constants below, which the sender of the event fills in.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A geofence transition, or the error that came instead of one.
 */
public class GeofencingEvent {

	/** int: GEOFENCE_TRANSITION_ENTER or GEOFENCE_TRANSITION_EXIT. */
	public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	/** ArrayList of String: request ids of the geofences that were crossed. */
	public static final String EXTRA_TRIGGERING_IDS = "com.google.android.location.intent.extra.geofence_list";
	/** int: error code; absent or -1 when there is no error. */
	public static final String EXTRA_ERROR_CODE = "com.google.android.location.intent.extra.error_code";

	private final int errorCode;
	private final int transition;
	private final List<String> triggeringIds;

	private GeofencingEvent(int errorCode, int transition, List<String> triggeringIds) {
		this.errorCode = errorCode;
		this.transition = transition;
		this.triggeringIds = triggeringIds;
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_TRIGGERING_IDS);
		return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
				intent.getIntExtra(EXTRA_TRANSITION, -1),
				ids != null ? ids : new ArrayList<String>());
	}

	public boolean hasError() {
		return errorCode != -1;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * The transition type, or -1 if the intent carried none.
	 */
	public int getGeofenceTransition() {
		return transition;
	}

	/**
	 * The crossed geofences, rebuilt from their request ids.
	 */
	public List<Geofence> getTriggeringGeofences() {
		List<Geofence> geofences = new ArrayList<Geofence>();
		for (String requestId : triggeringIds) {
			geofences.add(new Geofence.Builder().setRequestId(requestId).setTransitionTypes(transition).build());
		}
		return geofences;
	}
}
