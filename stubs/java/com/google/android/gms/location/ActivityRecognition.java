/*
 * Stand-in for Google Play Services' ActivityRecognition: the activity recognition API a
 * GoogleApiClient is built with, and its entry point.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Entry points of activity recognition.
 */
public class ActivityRecognition {

	public static final Api<Void> API = new Api<Void>("ActivityRecognition.API");

	public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();
}
