/*
 * Shows on a Google map where a tag was last disconnected. onCreate reads the tag's address from
 * the arguments and loads that tag's record as a Cursor. onCreateView embeds a map fragment from
 * StaticGMap, which calls buildGMap back with the map. buildGMap then reads the disconnect
 * latitude, longitude, name and time from the cursor to place a titled marker and center the
 * camera there. The options menu swaps this view for the radar view of the same tag.
 */
package com.norrarix.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.norrarix.R;
import com.norrarix.tablegateways.Tags;
import com.norrarix.utils.Application;
import com.norrarix.utils.Device;
import com.norrarix.utils.StaticGMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class TagFindMeMap extends Fragment implements StaticGMap.OnStaticMapLoad {

	private String cTagLeAddress;
	/**
	 * Cursor over the tag's record, loaded once in onCreate and read by getMapPosition and
	 * getMapMarkerOption each time the map is built.
	 */
	private Cursor tag;

	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        // The fragment must be created with a "mac_address" argument; the same Bundle is handed on
        // unchanged when switching to the radar view.
        this.cTagLeAddress = this.getArguments().getString("mac_address");
    	
        Tags tags = new Tags();
    	this.tag = tags.fetchTagByAddress(this.cTagLeAddress);
    }

    @Override
    public View onCreateView(
        final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_gmap, container, false);
        
        // This fragment is passed as the OnStaticMapLoad listener, which is how buildGMap gets
        // called with the loaded map.
        MapFragment mapFragment = StaticGMap.newInstance(this);
        
        // The map goes into the mapLayout container through the fragment manager of
        // Application.getContext(), so that context must be an Activity for the cast to succeed.
        FragmentManager fm = ((Activity) Application.getContext()).getFragmentManager();
        fm.beginTransaction().replace(R.id.mapLayout,mapFragment,null).commit();
        
	    ActionBar actionBar = getActivity().getActionBar();
	    actionBar.setDisplayShowTitleEnabled(true);
	    actionBar.setTitle(R.string.title_actionbar_tagFindMe);
	    actionBar.setSubtitle(R.string.title_actionbar_mapview);
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setHomeButtonEnabled(true);
        
        return v;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	boolean output = false;
    	
	    	switch(item.getItemId())
	    	{
	    		case R.id.tag_findMeRadar:
	    			Fragment tagFindMe = new TagFindMeRadar();
	    			tagFindMe.setArguments(this.getArguments());
	    			FragmentManager fm = ((Activity) Application.getContext()).getFragmentManager();
	    			// One back stack entry is popped before the radar is added with a new entry,
	    			// so switching views does not grow the back stack by one entry per switch.
	    			fm.popBackStack();
	    	        fm.beginTransaction().replace(R.id.content_frame, tagFindMe,null).addToBackStack(null).commit();
	    	        
	    	        output = true;
	    		break;
	    		
	    		default:
	    			output = super.onOptionsItemSelected(item);
	    		break;
	    	}
	    	
	    	return output;
    }
    
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    	// Clearing first leaves only the tagmapview items, dropping any items already added to
    	// this menu.
    	menu.clear();
    	inflater.inflate(R.menu.tagmapview,menu);
    }

	/**
	 * Builds the marker at the disconnect position, titled by filling the text_findMeMapMarker
	 * format with the tag name and the local date-time of the disconnect.
	 */
	public MarkerOptions getMapMarkerOption() {
		// The disconnect time is stored as a string of epoch seconds and parsed here. A
		// non-numeric value throws NumberFormatException.
		String title = String.format(Application.getStringResourceById(R.string.text_findMeMapMarker),
				this.tag.getString(this.tag.getColumnIndex("tag_name")),
				Device.Utils.getLocalDateTimeFromTimeInSeconds(Long.valueOf(this.tag.getString(this.tag.getColumnIndex("disconnect_datetime"))).longValue()));
		
		return new MarkerOptions()
					.position(this.getMapPosition())
					.title(title);
	}

	/**
	 * Latitude and longitude are stored as text and parsed with Double.valueOf, so a non-numeric
	 * value throws NumberFormatException.
	 */
	public LatLng getMapPosition() {
		return new LatLng(
				Double.valueOf(this.tag.getString(this.tag.getColumnIndex("disconnect_lat"))),
				Double.valueOf(this.tag.getString(this.tag.getColumnIndex("disconnect_long"))));
	}

	@Override
	public void buildGMap(GoogleMap gMap) {
		LatLng posision = this.getMapPosition();
		Marker locationMarker = gMap.addMarker(this.getMapMarkerOption());
		// Opens the marker's title window right away instead of waiting for a tap.
		locationMarker.showInfoWindow();

		// The camera jumps without animation to the same disconnect position at zoom level 14.
		gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(posision, 14));
		
	}
}
