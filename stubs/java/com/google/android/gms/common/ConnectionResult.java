/*
 * Stand-in for Google Play Services' ConnectionResult: the outcome of a Play Services check or of
 * a GoogleApiClient connection. The app only compares against SUCCESS.
 */
package com.google.android.gms.common;

/**
 * Result code of a Play Services connection; SUCCESS means the services can be used.
 */
public class ConnectionResult {

	public static final int SUCCESS = 0;
}
