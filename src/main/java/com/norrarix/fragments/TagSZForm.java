package com.norrarix.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norrarix.R;
import com.norrarix.dialogs.Alert;
import com.norrarix.resources.SafeZone;
import com.norrarix.tablegateways.SafeZones;
import com.norrarix.tag.properties.TagSZ;
import com.norrarix.utils.Application;
import com.norrarix.utils.Device;
import com.norrarix.utils.GMapFragment;
import com.norrarix.utils.InteractiveGMap;
import com.norrarix.utils.StaticGMap;
import com.norrarix.utils.TagManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Form for creating or editing one SafeZone of a tag. An "app_safe_id" of "0" in cSZData marks a
 * new zone that gets an interactive map; any other id loads the stored zone and shows a static map
 * that calls back into buildGMap.
 */
public class TagSZForm extends Fragment implements StaticGMap.OnStaticMapLoad {

	/**
	 * Fixes with a reported accuracy worse than 50 metres are rejected on save. A fix without any
	 * accuracy value is accepted.
	 */
	private static final float ACCEPTED_ACCURACY_IN_METER = 50.0f;
	private static final String TAG = "Fragments.TagSZForm";

	/**
	 * Radius choices in metres. Each entry must match a layout radio id named "radius" plus the
	 * value, for example "radius300".
	 */
	public static final int[] SAFEZONE_RADIUS = { 100, 300, 1000 };

	private EditText szName;

	private Bundle cSZData;
	/**
	 * Must hold one of the SAFEZONE_RADIUS values, or the radio lookup in onCreateView finds no
	 * view. A stored radius of 500 would look up "radius500".
	 */
	private float checkedRadius = SAFEZONE_RADIUS[0];

	private SafeZones cSafeZones = new SafeZones();

	private GMapFragment mapFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restoring before loadSafeZone matters because that method reads "app_safe_id" from the
		// arguments.
		super.onCreate(savedInstanceState);

		// Restore the arguments from the saved state if they were lost
		if (savedInstanceState != null && getArguments().isEmpty())
			getArguments().putAll(savedInstanceState);

		setHasOptionsMenu(true);

		// Load SafeZone data set depending on passed arguments
		loadSafeZone();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Arguments are copied into the saved state so onCreate can put them back if they come
		// back empty.
		outState.putAll(getArguments());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Disconnect the location client
		mapFragment.disconnectLocationClient();

		// Hide soft input keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getActivity().getCurrentFocus();
		if (focus != null)
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// cSZData is set in onCreate, so it is never null here. The map type is chosen from it.
		View rootView = inflater.inflate(R.layout.fragment_safezoneform, container, false);

		// Initialise our Google Maps equivalent based on if the saved checkpoint will be static
		if (cSZData.getString("app_safe_id").equals("0"))
			mapFragment = new InteractiveGMap();
		else
			mapFragment = StaticGMap.newInstance(this);

		// The map is placed through the activity's fragment manager taken from the application
		// context. That context must be an Activity, or this cast fails.
		FragmentManager fm = ((Activity) Application.getContext()).getFragmentManager();
		fm.beginTransaction().replace(R.id.mapLayout, mapFragment, null).commit();

		// Select and check the right radius radio
		((RadioButton) rootView.findViewById(Application.getResourceIdentifierByName("radius"
				+ Math.round(checkedRadius), "id"))).setChecked(true);

		// Establish checked item listener
		RadioGroup radiusGroup = (RadioGroup) rootView.findViewById(R.id.radiusGroup);
		// Every radius change redraws the circle and marker. For a new zone, getMapMarkerOption
		// returns null, so the marker passed is null.
		radiusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radius100:
					checkedRadius = SAFEZONE_RADIUS[0];
					break;
				case R.id.radius300:
					checkedRadius = SAFEZONE_RADIUS[1];
					break;
				case R.id.radius1000:
					checkedRadius = SAFEZONE_RADIUS[2];
					break;
				default:
					break;
				}

				// Add the circle of the newly chosen radius
				mapFragment.addCircle(checkedRadius);

				// Add the display marker for this SafeZone
				mapFragment.addMarker(getMapMarkerOption());
			}
		});

		// Render the name into the EditText if we have one
		szName = (EditText) rootView.findViewById(R.id.szName);
		szName.setText(cSZData.getString("zone_name"));

		// Modify action bar according to its methods
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.title_actionbar_tagSettings);
		actionBar.setSubtitle(R.string.title_actionbar_tagNewSafeZone);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		return rootView;
	}

	/**
	 * Fills cSZData from the stored row only when exactly one row matches "app_safe_id". No
	 * arguments, no id, a null cursor, or zero or several rows all fall back to a blank new-zone
	 * set with id "0".
	 */
	private void loadSafeZone() {
		/**
		 * Check if the bundle has the safe id and return the row from the SafeZones table if
		 * the id exists
		 */
		if (getArguments() != null && getArguments().containsKey("app_safe_id")) {
			Cursor szRow = cSafeZones.fetchRow(getArguments().getLong("app_safe_id"));

			/**
			 * If query result is !=NULL and there is only one row then store the data into a
			 * bundle.
			 */
			if (szRow != null && szRow.getCount() == 1) {
				// Use the stored radius of this SafeZone
				checkedRadius = szRow.getInt(szRow.getColumnIndex("radius"));

				// Allocate an new instance of the bundle store the cursor values
				cSZData = new Bundle();
				// Values are stored as strings. getMapPosition parses latitude and longitude back
				// with Double.valueOf, so these columns must hold numeric text.
				cSZData.putString("app_safe_id", szRow.getString(szRow.getColumnIndex("app_safe_id")));
				cSZData.putString("zone_name", szRow.getString(szRow.getColumnIndex("zone_name")));
				cSZData.putString("latitude", szRow.getString(szRow.getColumnIndex("latitude")));
				cSZData.putString("longitude", szRow.getString(szRow.getColumnIndex("longitude")));

				// Sanitise the default values of the data set
				cSafeZones.sanitiseDefaultValues(cSZData);
				szRow.close();

				// Exit the function and do not attempt to assign blank form data
				return;
			}
			if (szRow != null)
				szRow.close();
		}

		/**
		 * Assign the blank indexes used to identify the data set
		 */
		cSZData = new Bundle();
		// The blank set has no latitude or longitude. getMapPosition must not run for a new zone;
		// only the static map path calls it through buildGMap.
		cSZData.putString("app_safe_id", "0");
		cSZData.putString("zone_name", "");
	}

	/**
	 * Validates the name and location fix, then inserts or updates the row and the in-memory tag
	 * zones, and broadcasts a geofence refresh. The radius is stored as a float. Returns false
	 * when an alert tells the user to put the form right.
	 */
	private boolean saveClicked() {
		if (szName.getText().toString().isEmpty()) {
			// Notify the user the form wasn't completed correctly
			Alert.show(R.string.alert_title_error, R.string.alert_safezone_notCompleteForm,
					"Fragments.TagSZForm");
			return false;
		} else if (mapFragment.getLocation() == null
				|| (mapFragment.getLocation().hasAccuracy() && mapFragment.getLocation().getAccuracy() > ACCEPTED_ACCURACY_IN_METER)) {
			// Notify the user the location is not accurate enough to continue
			Alert.show(R.string.alert_title_error, R.string.alert_safezone_notAccuratePosition,
					"Fragments.TagSZForm");
			return false;
		} else {
			// Pre-activation values
			ContentValues data = new ContentValues();
			// The same location is read several times, so mapFragment must keep returning one fix
			// throughout this method.
			data.put("zone_name", szName.getText().toString());
			data.put("latitude", mapFragment.getLocation().getLatitude());
			data.put("longitude", mapFragment.getLocation().getLongitude());
			data.put("radius", checkedRadius);

			// Setup the safezone object for activation
			SafeZone sZone = new SafeZone();
			sZone.setLatitude(mapFragment.getLocation().getLatitude());
			sZone.setLongitude(mapFragment.getLocation().getLongitude());
			sZone.setRadius(checkedRadius);

			// Fetch the tag we are working with; a tag that TagManager let go (e.g. after Bluetooth
			// went off) reads its zones from the table when it is loaded again
			String mac = getArguments().getString("mac_address");
			TagSZ tagSZ = TagManager.hasTag(mac) ? TagManager.getTag(mac).getSZ() : new TagSZ();

			// Check if we are working with a new SafeZone entry or existing
			if (cSZData.getString("app_safe_id").equals("0")) {
				// Prepare the data objects for insertion
				long szId = Device.Utils.getRandomNumber();

				// A new zone gets a random id. It is stored numeric in the row and as a string in
				// the tag, and the same value is used for both.
				data.put("user_mail", Application.getAccountName());
				data.put("tag_id", getArguments().getLong("app_tag_id"));
				data.put("created", Device.Utils.getUTCDateTime());
				data.put("app_safe_id", szId);

				// Insert into the SafeZones table
				cSafeZones.insert(data);

				// Activate the data
				sZone.setId(String.valueOf(szId));
				tagSZ.add(data.getAsString("app_safe_id"), sZone);
			} else {
				// Prepare the data object for altering
				data.put("app_safe_id", cSZData.getString("app_safe_id"));

				// Alter object in datastore
				cSafeZones.update(data, "app_safe_id = ?", new String[] { cSZData.getString("app_safe_id") });

				// Activate the data
				sZone.setId(cSZData.getString("app_safe_id"));
				// Updates are keyed on the string id loaded from the row, which must match the
				// existing entry in tagSZ.
				tagSZ.update(cSZData.getString("app_safe_id"), sZone);
			}

			// Refresh the Geofences
			Intent intent = new Intent("com.norrarix.services.locationwatch.ACTION_GEOFENCE_ADD");
			// Sent for both insert and update, with no extras.
			Application.getContext().sendBroadcast(intent);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		/**
		 * A switch case statement does the action that correlates to the button clicked
		 */
		switch (item.getItemId()) {
		// A saved form falls through to cancel and is left; a form that fails validation stays
		// open behind its alert.
		case R.id.tag_saveSafeZone:
			// Save the current form
			if (!saveClicked()) {
				handled = true;
				break;
			}

			// Continue onto next case as we want to return to previous Fragment view
		case R.id.tag_cancelSafeZone:
			getActivity().onBackPressed();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clear all previous menu items
		menu.clear();

		/**
		 * Inflate the menu; this adds items to the action bar if it is present
		 */
		inflater.inflate(R.menu.addsafezone, menu);
	}

	/**
	 * Throws if latitude or longitude is missing or not numeric, as with the blank new-zone data.
	 */
	public LatLng getMapPosition() {
		return new LatLng(Double.valueOf(cSZData.getString("latitude")), Double.valueOf(cSZData
				.getString("longitude")));
	}

	/**
	 * Callback from StaticGMap, used only for a saved zone. The camera zoom is 14.
	 */
	@Override
	public void buildGMap(GoogleMap gMap) {
		// Fetch the SafeZone position
		LatLng position = getMapPosition();

		// Move the camera instantly to the SafeZone with a zoom of 14
		gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14));

		// Tell the map fragment where the map is located
		mapFragment.setLatLng(position);

		// Add a circle to the map for the current chosen radius (Default: 100m)
		mapFragment.addCircle(checkedRadius);

		// Add a marker indicator at the center of the Circle
		mapFragment.addMarker(getMapMarkerOption());
	}

	/**
	 * Returns null for a new zone, because it has no stored position to mark.
	 */
	public MarkerOptions getMapMarkerOption() {
		return cSZData.getString("app_safe_id").equals("0") ? null : new MarkerOptions().position(
				getMapPosition()).title(cSZData.getString("zone_name"));
	}
}
