/*
 * Shows a single reported location as a marker on a map. onCreate fills dData with "mac_address",
 * "time", "lat" and "lng". It takes them from the notification given by the "_id" argument, or
 * from the latest found notification when that id is 0 or absent. If no single notification row
 * comes back, it falls back to the tag's stored disconnect location. onCreateView installs a
 * StaticGMap map fragment with this fragment as its callback, and buildGMap then builds the marker
 * from dData. The history menu item opens WebHistoryList with the same arguments on the back
 * stack.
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
import com.norrarix.tablegateways.GcmNotifications;
import com.norrarix.tablegateways.Tags;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.Application;
import com.norrarix.utils.Device;
import com.norrarix.utils.StaticGMap;
import com.norrarix.utils.TagManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

public class WebSearchMeMap extends Fragment implements StaticGMap.OnStaticMapLoad {

    /**
     * Holds string values for the keys "mac_address", "time", "lat" and "lng". The marker and the
     * map position read it after onCreate has filled it.
     */
    HashMap<String, String> dData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);

        int gcmID = getArguments().getInt("_id", 0);

        // Fetch the selected or the last WebSearchMe GCM
        GcmNotifications gcmN = new GcmNotifications();
        Cursor reportedGcm;

        // An id of 0, whether missing or explicit, falls back to the most recent TYPE_FOUND
        // notification.
        if(gcmID == 0){
            reportedGcm = gcmN.fetchTopByType(GcmNotifications.TYPE_FOUND);
        } else {
            reportedGcm = gcmN.fetchRow(gcmID);
        }

        // Uses the notification only when exactly one row comes back; zero or several rows lead to
        // the tag's disconnect data.
        if (reportedGcm != null && reportedGcm.getCount() == 1) {

            dData = AppLogHandler.decode(
                    reportedGcm.getString(
                        reportedGcm.getColumnIndex("data")));
        }
        else {

            // The fallback needs "mac_address" in the arguments and a matching tag row, because
            // the disconnect time and coordinates are read from that row.
            String tagAddr = getArguments().getString("mac_address");

            Tags tags = new Tags();
            Cursor tag = tags.fetchTagByAddress(tagAddr);

            dData = new HashMap<String, String>();
            dData.put("mac_address", tagAddr);
            dData.put("time", tag.getString(
                    tag.getColumnIndex("disconnect_datetime")));
            dData.put("lat", tag.getString(
                    tag.getColumnIndex("disconnect_lat")));
            dData.put("lng", tag.getString(
                    tag.getColumnIndex("disconnect_long")));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gmap, container, false);

        // Instantiate new map fragment
        com.google.android.gms.maps.MapFragment mapFragment = StaticGMap.newInstance(this);

        // Replace map GFragment with new instance
        FragmentManager fragmentManager = ((Activity)Application.getContext()).getFragmentManager();
        // The map fragment is placed into R.id.mapLayout inside this fragment's layout, using the
        // activity's fragment manager.
        fragmentManager .beginTransaction().replace(R.id.mapLayout, mapFragment, null).commit();

        // Set title bars title
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.title_actionbar_tagWebSearchMe);
        actionBar.setSubtitle(R.string.title_actionbar_mapview);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Return view
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue;

        FragmentManager fragmentManager;

        switch (item.getItemId()) {

            case R.id.tag_webSearchMeHistory:

                Fragment fragment = new WebHistoryList();
                // The history list gets the same arguments, including "mac_address", which it
                // needs for its AirPair lookup.
                fragment.setArguments(getArguments());

                fragmentManager = ((Activity)Application.getContext()).getFragmentManager();
                fragmentManager.beginTransaction().replace(
                    R.id.content_frame,
                    fragment, null)
                    .addToBackStack(null)
                    .commit();

                returnValue = true;
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.websearchme, menu);
    }

    /**
     * In the notification path, "mac_address" comes from the decoded data rather than from the
     * arguments, so the decoded data must contain it for the tag name lookup.
     */
    public MarkerOptions getMapMarkerOption() {

        // Both "time" and "mac_address" must be present. The time is parsed as epoch seconds,
        // and a missing or non-numeric value throws.
        String title = String.format(
            Application.getStringResourceById(R.string.text_webSearchMeMapMarker),
            TagManager.getTag(dData.get("mac_address")).getName(),
            Device.Utils.getLocalDateTimeFromTimeInSeconds(Long.valueOf(dData.get("time"))));

        return new MarkerOptions()
                .position(getMapPosition()).title(title);
    }

    /**
     * Parses the stored strings; for example, "1.5" and "2.5" give the point (1.5, 2.5). A missing
     * or non-numeric value throws.
     */
    public LatLng getMapPosition(){

        return new LatLng(
            Double.valueOf(dData.get("lat")),
            Double.valueOf(dData.get("lng")));
    }

    @Override
    public void buildGMap(GoogleMap gMap) {

        // Adds the marker, opens its info window without a tap, and jumps the camera to the point
        // at zoom level 14.
        LatLng posision = getMapPosition();

        // Create marker and add it to the map fragment
        Marker locationMarker = gMap.addMarker(getMapMarkerOption());

        // Show marker detail text
        locationMarker.showInfoWindow();

        // Move camera to the map fragment to marker established position, set zoom level
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(posision, 14));
    }

}
