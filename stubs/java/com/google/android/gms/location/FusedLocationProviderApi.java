/*
 * Stand-in for Google Play Services' FusedLocationProviderApi (LocationServices.FusedLocationApi):
 * hands each request on to the Android LocationManager's GPS provider, so a location set on the
 * LocationManager (a device, or Robolectric's shadow) reaches the app's listener.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Location updates through the GPS provider, delivered on the main looper.
 */
public final class FusedLocationProviderApi {

	/**
	 * The Android listener registered with LocationManager for each of the app's listeners.
	 */
	private final Map<LocationListener, android.location.LocationListener> forwarders =
			new HashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi() {
	}

	/**
	 * Registers the listener for GPS fixes no closer together than the request's fastest
	 * interval. A listener already registered is registered anew with this request.
	 */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
			final LocationListener listener) {
		LocationManager locationManager = getLocationManager(client);
		android.location.LocationListener previous = forwarders.remove(listener);
		if (previous != null)
			locationManager.removeUpdates(previous);

		android.location.LocationListener forwarder = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		forwarders.put(listener, forwarder);
		// Only the fastest interval is passed on, and always to GPS; the fused provider also
		// weighs interval and priority.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				request.getFastestInterval(), 0f, forwarder, Looper.getMainLooper());
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener forwarder = forwarders.remove(listener);
		if (forwarder != null)
			getLocationManager(client).removeUpdates(forwarder);
	}

	private static LocationManager getLocationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
