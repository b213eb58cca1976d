package com.norrarix.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norrarix.R;
import com.norrarix.dialogs.Alert;
import com.norrarix.dialogs.TMPicker;
import com.norrarix.resources.TimeZone;
import com.norrarix.tablegateways.TimeZones;
import com.norrarix.tag.properties.TagTZ;
import com.norrarix.utils.Application;
import com.norrarix.utils.Device;
import com.norrarix.utils.TagManager;

/**
 * Form that adds a new TimeZone for the SafeZone "app_safe_id" of the tag in the arguments. It
 * only inserts; it never edits an existing entry.
 */
public class TagTZForm extends Fragment {

	private static final String TAG = "Fragments.TagTZForm";

	private EditText tzName;
	private EditText tzStartTime;
	private EditText tzEndTime;

	private TimeZones cTimeZones = new TimeZones();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restore the arguments from the saved state if they were lost
		if (savedInstanceState != null && getArguments().isEmpty())
			getArguments().putAll(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putAll(getArguments());
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_timezoneform, container, false);

		// Create reference for tzName
		tzName = (EditText) rootView.findViewById(R.id.tzName);

		// Configure TimeZone start time
		tzStartTime = (EditText) rootView.findViewById(R.id.tzStartTime);
		tzStartTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Instantiate a Time PickerDialog
				TMPicker startTM = new TMPicker();
				// The picker writes the chosen time into the given EditText. Both pickers share
				// one fragment tag.
				startTM.setView(tzStartTime);
				startTM.show(((Activity) Application.getContext()).getFragmentManager(),
						"Fragments.TagTZForm");
			}
		});

		// Configure TimeZone end time
		tzEndTime = (EditText) rootView.findViewById(R.id.tzEndTime);
		tzEndTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Instantiate a Time PickerDialog
				TMPicker endTM = new TMPicker();
				endTM.setView(tzEndTime);
				endTM.show(((Activity) Application.getContext()).getFragmentManager(), "Fragments.TagTZForm");
			}
		});

		// Modify action bar according to its methods
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.title_actionbar_tagSettings);
		actionBar.setSubtitle(R.string.title_actionbar_tagNewSafeZone);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		return rootView;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Hide soft input keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getActivity().getCurrentFocus();
		if (focus != null)
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	/**
	 * Returns false when an alert tells the user to put the form right.
	 */
	private boolean saveClicked() {
		// Only checks that the fields are non-empty. Start and end times are stored as the text
		// the pickers produced.
		if (tzName.getText().toString().isEmpty() || tzStartTime.getText().toString().isEmpty()
				|| tzEndTime.getText().toString().isEmpty()) {
			// Notify the user the form wasn't completed correctly
			Alert.show(R.string.alert_title_error, R.string.alert_timezone_notCompleteForm, "Fragments.TagTZForm");
			return false;
		} else {
			// Fetch the tag we are working with; a tag that TagManager let go (e.g. after Bluetooth
			// went off) reads its time zones from the table when it is loaded again
			String mac = getArguments().getString("mac_address");
			TagTZ tagTZ = TagManager.hasTag(mac) ? TagManager.getTag(mac).getTZ() : new TagTZ();

			// Prepare the data objects for insertion
			String tzId = String.valueOf((Device.Utils.getRandomNumber()));

			// Pre-activation data object
			TimeZone tZone = new TimeZone();
			tZone.setStartTime(tzStartTime.getText().toString());
			tZone.setEndTime(tzEndTime.getText().toString());
			tZone.setTagId(String.valueOf(getArguments().getLong("app_tag_id")));
			// getLong returns 0 when "app_safe_id" is absent, so the zone would then be linked to
			// id "0".
			tZone.setSzId(String.valueOf(getArguments().getLong("app_safe_id")));
			tZone.setId(tzId);

			// Persisted data object
			ContentValues data = new ContentValues();
			data.put("user_mail", Application.getAccountName());
			data.put("time_zone_name", tzName.getText().toString());
			data.put("start_time", tzStartTime.getText().toString());
			data.put("end_time", tzEndTime.getText().toString());
			data.put("created", Device.Utils.getUTCDateTime());
			data.put("app_tag_id", getArguments().getLong("app_tag_id"));
			data.put("app_safe_id", getArguments().getLong("app_safe_id"));
			data.put("app_timezone_id", tzId);

			// Insert into the TimeZones table
			cTimeZones.insert(data);

			// Activate the data
			tagTZ.add(tzId, tZone);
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
		// A saved form falls through to cancel and closes; an incomplete one stays open.
		case R.id.tag_saveTimeZone:
			// Save the current form
			if (!saveClicked()) {
				handled = true;
				break;
			}

			// Continue onto next case as we want to return to previous Fragment view
		case R.id.tag_cancelTimeZone:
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
		inflater.inflate(R.menu.addtimezone, menu);
	}
}
