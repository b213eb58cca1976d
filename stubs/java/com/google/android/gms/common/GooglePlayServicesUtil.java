/*
 * Stand-in for Google Play Services' GooglePlayServicesUtil: tells whether Play Services are usable
 * on the device. The stand-ins in this tree are the services, so they are always there.
 */
package com.google.android.gms.common;

import android.content.Context;

/**
 * Play Services availability check.
 */
public class GooglePlayServicesUtil {

	/**
	 * The stand-in services ship with the app, so they are available to every context.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
