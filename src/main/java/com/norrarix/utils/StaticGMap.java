package com.norrarix.utils;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;

/**
 * Map fragment for a fixed position: it follows no location source, and once its view exists it
 * hands the map to the host, which places the camera, markers and circles itself.
 */
public class StaticGMap extends GMapFragment {

	private final static String TAG = "Fragments.StaticGMap";

	/**
	 * Implemented by the host that fills the map.
	 */
	public interface OnStaticMapLoad {
		public void buildGMap(GoogleMap gMap);
	}

	private OnStaticMapLoad cListener;

	public static StaticGMap newInstance(OnStaticMapLoad listener) {
		StaticGMap staticGMap = new StaticGMap();
		// Must be created through newInstance: onCreateView calls the listener without a null
		// check.
		staticGMap.cListener = listener;

		return staticGMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/*
		 * View
		 */
		View v = super.onCreateView(inflater, container, savedInstanceState);
		/*
		 * Init map, then let the host build on it
		 */
		initMap();
		// Runs on every onCreateView, so the host builds its camera, markers and circles again
		// each time the view is recreated.
		cListener.buildGMap(getMap());

		return v;
	}

	@Override
	public Location getLocation() {
		/*
		 * The position the host set through setLatLng; it carries no accuracy, as it is not a fix
		 */
		if (cLatLng == null) {
			// Null until the host has set a position.
			return null;
		}
		// TAG only names the provider; no time or accuracy is set.
		Location location = new Location(TAG);
		location.setLatitude(cLatLng.latitude);
		location.setLongitude(cLatLng.longitude);

		return location;
	}

	@Override
	public void disconnectLocationClient() {
		/*
		 * No location client to disconnect
		 */
		return;
	}
}
