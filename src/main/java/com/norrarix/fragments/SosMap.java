/*
 * Shows one alert on a map, using the arguments SosList sets: lat, lng, tname, temail, time,
 * message, recfilename and sender. onCreateView places the MapFragment from
 * StaticGMap.newInstance(this) into mapLayout, and buildGMap, this fragment's OnStaticMapLoad
 * callback, adds a marker, centres the camera on it and opens its info window. The info window
 * shows name, local time, message and the sender's thumbnail read from storage, and a click on it
 * plays the recording if present. The options item opens SosHistoryList for the same sender.
 */
package com.norrarix.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.R;
import com.norrarix.tablegateways.Helps;
import com.norrarix.utils.Application;
import com.norrarix.utils.AudioPlayer;
import com.norrarix.utils.Device;
import com.norrarix.utils.StaticGMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

public class SosMap extends Fragment implements StaticGMap.OnStaticMapLoad {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		final View rootView = inflater.inflate(R.layout.fragment_gmap, container, false);

		// The map fragment is committed through the activity's fragment manager into the mapLayout
		// container inside this fragment's layout.
		MapFragment mapFragment = StaticGMap.newInstance(this);

		FragmentManager fm = ((Activity)Application.getContext()).getFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();

		fragmentTransaction.replace(R.id.mapLayout, mapFragment, null).commit();

		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);

		actionBar.setTitle(R.string.title_actionbar_sosControl);
		actionBar.setSubtitle(R.string.title_actionbar_mapview);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		boolean handled;
		switch (item.getItemId()) {
			case R.id.sos_allSosList:
				Fragment sosHistoryList = new SosHistoryList();
				// Passes the same bundle, which carries the "sender" key SosHistoryList requires
				// in onCreate.
				sosHistoryList.setArguments(getArguments());
				FragmentManager fm = ((Activity) Application.getContext()).getFragmentManager();
				fm.beginTransaction().replace(R.id.content_frame, sosHistoryList, null).addToBackStack(null).commit();

				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.

		//pre-emptive clearing of inherited menu
		menu.clear();

		// After clearing, only the sosmapview items remain.
		inflater.inflate(R.menu.sosmapview, menu);
	}

	public MarkerOptions getMapMarkerOption() {
		final Bundle data = getArguments();
		return new MarkerOptions().position(getMapPosition()).title(data.getString("tname"));
	}

	public com.google.android.gms.maps.model.LatLng getMapPosition() {
		final Bundle data = getArguments();
		// getDouble returns 0.0 for a missing key, which would place the marker at 0,0.
		return new com.google.android.gms.maps.model.LatLng(data.getDouble("lat"), data.getDouble("lng"));
	}

	public GoogleMap.InfoWindowAdapter getMapInfoWindowAdapter() {
		final Bundle data = getArguments();
		return new GoogleMap.InfoWindowAdapter()
		{
			@Override
			public View getInfoContents(Marker marker)
			{
				// These contents are drawn inside the default window frame because getInfoWindow
				// returns null.
				View v = ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.map_info, null);

				TextView nameLabel 		= (TextView) v.findViewById(R.id.senderNameLabel);
				nameLabel.setText(data.getString("tname"));

				TextView timeLabel 		= (TextView) v.findViewById(R.id.senderTimeLabel);
				// The raw time string is set first and then replaced below by the formatted local
				// date and time.
				timeLabel.setText(data.getString("time"));
				// "time" must be epoch seconds. A non-numeric value throws here, which the
				// map call does not catch.
				Long epochTimeInSeconds = Long.valueOf(data.getString("time"));
				timeLabel.setText(Device.Utils.getLocalDateTimeFromTimeInSeconds(epochTimeInSeconds));

				TextView messageLabel = (TextView) v.findViewById(R.id.senderMessageLabel);
				messageLabel.setText(data.getString("message"));

				Helps help = new Helps();
				ImageView thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
				// Helps maps the sender's email to the thumbnail file name, resolved against
				// device storage.
				String photoName = help.getThumbPic(data.getString("temail"));

				FileInputStream fis = null;
				try {
					fis = new FileInputStream(Device.getStorageDir(photoName));
					BufferedInputStream buf = new BufferedInputStream(fis);
					// The buffer is sized by available() and filled by one read before decoding.
					byte[] bitMapA = new byte[buf.available()];
					buf.read(bitMapA);

					Bitmap bitmap = BitmapFactory.decodeByteArray(bitMapA, 0, bitMapA.length);
					thumbnail.setImageBitmap(bitmap);
					// The thumbnail is made visible only after a successful read; on any exception
					// it keeps the layout's visibility.
					thumbnail.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (fis != null) fis.close();
					} catch (Exception e) {
					}
				}

				return v;
			}

			@Override
			public View getInfoWindow(Marker marker)
			{
				// Null keeps the default window frame and asks getInfoContents for the contents.
				return null;
			}
		};
	}

	public GoogleMap.OnInfoWindowClickListener getMapInfoWindowClickListener() {
		final Bundle data = getArguments();
		return new GoogleMap.OnInfoWindowClickListener()
		{
			@Override
			public void onInfoWindowClick(Marker marker)
			{
				try {
					String recfile = data.getString("recfilename");
					// Same rule as the history list: a null or "0" name, or a missing file, plays
					// nothing.
					if(recfile!=null && !recfile.equals("0") && Device.getStorageDir(recfile).exists()){
						new AudioPlayer(new AudioPlayer.Builder().setDataSource(Device.getStorageDir(recfile).getPath())).play();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	public void buildGMap(GoogleMap gMap) {

		com.google.android.gms.maps.model.LatLng posision = getMapPosition();
		//define positioning marker
		Marker pMarker = gMap.addMarker(getMapMarkerOption());

		// Centres on the alert at zoom level 14.
		gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(posision, 14));

		GoogleMap.InfoWindowAdapter infoWAdapter = getMapInfoWindowAdapter();
		// Both getters always build a new object, so these null checks always pass.
		if(	infoWAdapter != null) {
			gMap.setInfoWindowAdapter(infoWAdapter);
		}

		GoogleMap.OnInfoWindowClickListener onInfWLClickListener = getMapInfoWindowClickListener();
		if(onInfWLClickListener != null) {
			gMap.setOnInfoWindowClickListener(onInfWLClickListener );
		}

		// Opens the info window at once, so the details appear without tapping the marker.
		pMarker.showInfoWindow();
	}
}
