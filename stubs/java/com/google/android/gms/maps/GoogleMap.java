/*
 * Stand-in for Google Play Services' GoogleMap: the map of a MapFragment. It keeps what the app
 * hands it (markers, circles, camera, map type, my-location flag, UI settings, info window
 * adapter and click listener), so a run can read back what the map would show.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The contents and settings of one map.
 */
public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<CircleOptions> circles = new ArrayList<CircleOptions>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraUpdate camera;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;

	GoogleMap() {
	}

	/**
	 * Gives the view of a marker's info window: getInfoWindow for the whole window, or null to
	 * have getInfoContents give its contents.
	 */
	public interface InfoWindowAdapter {

		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	/**
	 * Told when the info window of a marker is tapped.
	 */
	public interface OnInfoWindowClickListener {

		void onInfoWindowClick(Marker marker);
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * Removes all markers and circles.
	 */
	public void clear() {
		markers.clear();
		circles.clear();
	}

	/**
	 * Returns nothing, where Play Services returns the Circle it draws.
	 */
	public void addCircle(CircleOptions options) {
		circles.add(options);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<CircleOptions> getCircles() {
		return circles;
	}

	/**
	 * Location permission is never checked here; Play Services throws a SecurityException without
	 * it.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	/**
	 * Nothing is drawn, so an animated move ends where moveCamera would.
	 */
	public void animateCamera(CameraUpdate update) {
		camera = update;
	}

	/**
	 * The last camera move, or null before the first.
	 */
	public CameraUpdate getCamera() {
		return camera;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return onInfoWindowClickListener;
	}
}
