/*
 * Stand-in for Google Play Services' LocationServices: the location API a GoogleApiClient is built
 * with, and its fused location and geofencing entry points.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Entry points of the location services.
 */
public class LocationServices {

	public static final Api<Void> API = new Api<Void>("LocationServices.API");

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
