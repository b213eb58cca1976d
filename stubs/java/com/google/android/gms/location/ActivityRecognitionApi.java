/*
 * Stand-in for Google Play Services' ActivityRecognitionApi (ActivityRecognition.ActivityRecognitionApi):
 * keeps the PendingIntent the app wants detected activities sent to. A detection is a device
 * event: a run sends that PendingIntent with the extras ActivityRecognitionResult reads.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The registered activity updates: one PendingIntent and the interval asked for.
 */
public final class ActivityRecognitionApi {

	private PendingIntent pendingIntent;
	private long detectionIntervalMillis;

	ActivityRecognitionApi() {
	}

	public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
		// The client is ignored; Play Services throws when it is not connected.
		this.pendingIntent = callbackIntent;
		this.detectionIntervalMillis = detectionIntervalMillis;
	}

	/**
	 * Stops the updates if they go to this PendingIntent.
	 */
	public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
		if (callbackIntent.equals(pendingIntent))
			pendingIntent = null;
	}

	/**
	 * The PendingIntent detections go to, or null when no updates are requested.
	 */
	public PendingIntent getPendingIntent() {
		return pendingIntent;
	}

	public long getDetectionIntervalMillis() {
		return detectionIntervalMillis;
	}
}
