/*
 * Stand-in for Google Play Services' ActivityRecognitionResult: reads a detected activity from the
 * intent that the PendingIntent registered with ActivityRecognitionApi was sent with. The result
 * is carried in plain extras, named by the EXTRA_ constants below, which the sender fills in.
 */
package com.google.android.gms.location;

import android.content.Intent;

/**
 * One activity detection.
 */
public class ActivityRecognitionResult {

	/** int: a DetectedActivity type. */
	public static final String EXTRA_ACTIVITY_TYPE = "com.google.android.location.intent.extra.activity_type";
	/** int: the confidence in that type, 0 to 100. */
	public static final String EXTRA_CONFIDENCE = "com.google.android.location.intent.extra.activity_confidence";

	private final DetectedActivity mostProbableActivity;

	private ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
		this.mostProbableActivity = mostProbableActivity;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPE);
	}

	/**
	 * The result the intent carries, or null if it carries none.
	 */
	public static ActivityRecognitionResult extractResult(Intent intent) {
		if (!hasResult(intent))
			return null;
		return new ActivityRecognitionResult(new DetectedActivity(
				intent.getIntExtra(EXTRA_ACTIVITY_TYPE, DetectedActivity.UNKNOWN),
				intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
	}

	public DetectedActivity getMostProbableActivity() {
		return mostProbableActivity;
	}
}
