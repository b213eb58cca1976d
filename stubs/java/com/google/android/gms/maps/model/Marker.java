/*
 * Stand-in for Google Play Services' maps Marker: a marker on a GoogleMap, made by
 * GoogleMap.addMarker. Showing its info window asks the map's InfoWindowAdapter for the view.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on a map and its info window.
 */
public final class Marker {

	private final GoogleMap map;
	private final LatLng position;
	private final String title;
	private boolean infoWindowShown;
	private View infoWindow;

	/**
	 * Made by GoogleMap.addMarker from the options given to it.
	 */
	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.position = options.getPosition();
		this.title = options.getTitle();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Opens the info window. With an InfoWindowAdapter on the map its view is the adapter's
	 * getInfoWindow, or getInfoContents when that gives null; without one the window shows the
	 * title and there is no view.
	 */
	public void showInfoWindow() {
		GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		infoWindow = null;
		if (adapter != null) {
			infoWindow = adapter.getInfoWindow(this);
			if (infoWindow == null)
				infoWindow = adapter.getInfoContents(this);
		}
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	/**
	 * The adapter's view of the open info window, or null.
	 */
	public View getInfoWindow() {
		return infoWindow;
	}
}
