/*
 * Stand-in for Google Play Services' LocationRequest: the quality and rate of the fixes a
 * FusedLocationApi request asks for.
 */
package com.google.android.gms.location;

/**
 * Priority and intervals of a location request; the setters return this for chaining.
 */
public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	/**
	 * The library's defaults: balanced power accuracy (102), an update each hour, at most one each
	 * ten minutes.
	 */
	private int priority = 102;
	private long interval = 60 * 60 * 1000;
	private long fastestInterval = 10 * 60 * 1000;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	/**
	 * Takes any value; Play Services throws IllegalArgumentException for a negative interval.
	 */
	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		this.fastestInterval = millis;
		return this;
	}

	public int getPriority() {
		return priority;
	}

	public long getInterval() {
		return interval;
	}

	/**
	 * The shortest time between two fixes; FusedLocationApi hands it to LocationManager as minTime.
	 */
	public long getFastestInterval() {
		return fastestInterval;
	}
}
