/*
 * Map fragment that follows the device's position. onCreate builds a location client and a
 * high-accuracy request, onStart connects the client, onConnected subscribes to fused location
 * updates, and onStop unsubscribes and disconnects. Each update stores the location, centers the
 * camera on it at zoom 14 and redraws the circle with the last radius. Markers are ignored, so
 * only the circle and the my-location layer appear.
 */
package com.norrarix.utils;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class InteractiveGMap extends GMapFragment implements
		LocationListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private final static String TAG = "Fragments.InteractiveGMap";

	/**
	 * Hides the parent's cLocation. getLocation returns this field, which stays null until the
	 * first update.
	 */
	private Location cLocation;
	private GoogleApiClient cLocationClient;
	private LocationRequest cLocationRequest;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/*
		 * View
		 */
		View v = super.onCreateView(inflater, container, savedInstanceState);
		/*
		 * Init map
		 */
		initMap();

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cLocationRequest = LocationRequest.create();
		cLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		cLocationClient = new GoogleApiClient.Builder(getActivity())
		.addApi(LocationServices.API)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.build();
	}

	@Override
	public void onStart() {
		super.onStart();
		/*
		 * LocationClient
		 */
		cLocationClient.connect();

	}

	@Override
	public void onStop() {
		super.onStop();
		disconnectLocationClient();
	}

	@Override
	public void disconnectLocationClient() {
		// Removing updates needs a connected client. The guard makes repeated calls, from onStop
		// or from other callers, do nothing.
		if (cLocationClient.isConnected()) {
			/*
			 * LocationClient
			 */
			LocationServices.FusedLocationApi.removeLocationUpdates(cLocationClient,
					this);
			cLocationClient.disconnect();
		}
		Log.d(TAG, "disconnectLocationClient:" + cLocationClient.isConnected());
	}

	@Override
	protected void initMap() {
		super.initMap();

		getMap().setMyLocationEnabled(true);
	}

	@Override
	public void addMarker(MarkerOptions options) {
		/*
		 * Not used
		 */
		return;
	}

	@Override
	public Location getLocation() {
		/*
		 * Last received location
		 */
		return cLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		/*
		 * Set last location
		 */
		cLocation = location;
		/*
		 * Set last latLng
		 */
		cLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		/*
		 * Update camera
		 */
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(cLatLng,
				14f);
		// If addCircle was never called, cLastRadius is 0.0 and the redrawn circle has no visible
		// area. addCircle also clears the map on every update.
		getMap().animateCamera(cameraUpdate);
		/*
		 * Show circle
		 */
		addCircle(cLastRadius);
	}

	/**
	 * Connection failures are not handled, so no updates arrive and getLocation keeps returning
	 * null.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	/**
	 * Updates are requested only here, after connect succeeds, because requestLocationUpdates
	 * needs a connected client.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		/*
		 * LocationClient
		 */
		LocationServices.FusedLocationApi.requestLocationUpdates(cLocationClient, cLocationRequest, this);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		/*
		 * LocationClient: kept, as it connects again by itself and onStop/onStart still use it
		 */
	}
}
