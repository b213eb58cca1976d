/*
 * Stand-in for Google Play Services' maps MapFragment: a fragment holding a map. Nothing draws map
 * tiles here, so its view is a plain empty frame; its GoogleMap keeps all the app puts on the map.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Fragment showing a map; getMap() gives its GoogleMap at any time.
 */
public class MapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/**
	 * The map of this fragment, made on first use.
	 */
	public GoogleMap getMap() {
		// Never null here; Play Services gives null until the view exists.
		if (map == null)
			map = new GoogleMap();
		return map;
	}
}
