/*
 * Stand-in for Google Play Services' Api: names one service (location, activity recognition) that a
 * GoogleApiClient is built with. O is the type of the options the service takes.
 */
package com.google.android.gms.common.api;

/**
 * One Play Services API a client can be built with.
 */
public final class Api<O> {

	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
