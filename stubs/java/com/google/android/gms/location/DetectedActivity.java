/*
 * Stand-in for Google Play Services' DetectedActivity: an activity the user is found doing, with
 * the confidence of that finding.
 */
package com.google.android.gms.location;

/**
 * A detected activity type and its confidence (0 to 100).
 */
public class DetectedActivity {

	public static final int IN_VEHICLE = 0;
	public static final int ON_BICYCLE = 1;
	public static final int ON_FOOT = 2;
	public static final int STILL = 3;
	public static final int UNKNOWN = 4;
	public static final int TILTING = 5;

	private final int type;
	private final int confidence;

	public DetectedActivity(int type, int confidence) {
		this.type = type;
		this.confidence = confidence;
	}

	public int getType() {
		return type;
	}

	public int getConfidence() {
		return confidence;
	}
}
