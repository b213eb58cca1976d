/*
 * Stand-in for Google Play Services' Geofence: a circular region whose enter and exit transitions
 * are reported to the PendingIntent given to LocationServices.GeofencingApi.
 */
package com.google.android.gms.location;

/**
 * A geofence, known to the app by its request id.
 */
public interface Geofence {

	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;
	long NEVER_EXPIRE = -1;

	String getRequestId();

	/**
	 * Collects the id, transitions, region and expiration of a new geofence.
	 */
	final class Builder {

		private String requestId;
		private int transitionTypes;
		private double latitude;
		private double longitude;
		private float radius;
		private long expirationDuration = NEVER_EXPIRE;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			this.expirationDuration = durationMillis;
			return this;
		}

		public Geofence build() {
			// This builds even with nothing set; Play Services throws IllegalArgumentException
			// when the request id, transitions, region or expiration is unset.
			return new Circle(requestId, transitionTypes, latitude, longitude, radius, expirationDuration);
		}

		/**
		 * The geofence build() makes; toString shows all it was given.
		 */
		private static final class Circle implements Geofence {

			private final String requestId;
			private final int transitionTypes;
			private final double latitude;
			private final double longitude;
			private final float radius;
			private final long expirationDuration;

			Circle(String requestId, int transitionTypes, double latitude, double longitude, float radius,
					long expirationDuration) {
				this.requestId = requestId;
				this.transitionTypes = transitionTypes;
				this.latitude = latitude;
				this.longitude = longitude;
				this.radius = radius;
				this.expirationDuration = expirationDuration;
			}

			@Override
			public String getRequestId() {
				return requestId;
			}

			@Override
			public String toString() {
				return "Geofence[" + requestId + " transitions=" + transitionTypes + " " + latitude + ","
						+ longitude + " r=" + radius + "m expires=" + expirationDuration + "]";
			}
		}
	}
}
