/*
 * Stand-in for Google Play Services' location LocationListener: receives the fixes asked for
 * through LocationServices.FusedLocationApi.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Called with each location fix of a location request.
 */
public interface LocationListener {

	void onLocationChanged(Location location);
}
