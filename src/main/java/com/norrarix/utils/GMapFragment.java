/*
 * Abstract map fragment that keeps a center point and a radius and draws one translucent circle on
 * the map. Subclasses supply location tracking through getLocation and disconnectLocationClient.
 */
package com.norrarix.utils;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public abstract class GMapFragment extends MapFragment {

	protected LatLng cLatLng;
	protected double cLastRadius;
	protected Location cLocation;

	public abstract Location getLocation();

	public abstract void disconnectLocationClient();

	protected void initMap() {
		/*
		 * GoogleMap
		 */
		getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
		getMap().getUiSettings().setAllGesturesEnabled(true);
		getMap().getUiSettings().setMyLocationButtonEnabled(false);
		getMap().getUiSettings().setZoomControlsEnabled(false);
	}

	public void addCircle(double radius) {
		// The radius is stored even when no center is known yet, so the circle can be redrawn once
		// setLatLng or a location update supplies one.
		cLastRadius = radius;

		// clear() removes every marker and shape, so markers added earlier are lost each time the
		// circle is drawn. The radius is in meters.
		if (cLatLng != null) {
			/*
			 * Clear map
			 */
			getMap().clear();
			/*
			 * Add circle
			 */
			CircleOptions circleOptions = new CircleOptions().center(cLatLng)
					.strokeWidth(1).strokeColor(0xFF65AEE9)
					.fillColor(0x70ADDBFF).radius(cLastRadius);
			getMap().addCircle(circleOptions);
		}
	}

	public void addMarker(MarkerOptions options) {
		getMap().addMarker(options);
	}

	public void setLatLng(LatLng latLng) {
		cLatLng = latLng;
	}
}
