package com.norrarix.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.norrarix.tablegateways.Helps;
import com.norrarix.utils.Application;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Form for adding a new helper or editing an existing one. Handles the save
 * and cancel <b>action items </b>.
 * 
 */
public class HelperForm extends Fragment {
	/**
	 * Used in Logs to identify which Fragment Messages are coming from
	 */
	private static final String TAG = "Fragment.AddHelper";
	/**
	 * String value used to store ContactID value and load the desired values in
	 * this {@link com.norrarix.fragments.HelperForm} Fragment
	 */
	public static final String HELPER_ID = "id";

	/**
	 * Table gateway for helper rows. It supplies fetchRow, isHelperExist, insert and update for
	 * this form.
	 */
	private Helps helpers = new Helps();
	private EditText helperName;
	private EditText helperEmail;
	private EditText helperPhone;

	private Menu cMenu;
	/**
	 * Holds the values the form was opened with, keyed by column name. The watcher and the save
	 * handler compare against it, so it must be filled before any view is set up.
	 */
	private Bundle cHelperData;

	public static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern
			.compile(
					"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
					Pattern.CASE_INSENSITIVE);
	/**
	 * Matches any run of at least seven digits. Because it is used with find(), "tel 1234567x"
	 * also passes.
	 */
	public static final Pattern VALID_PHONENUMBER_REGEX = Pattern.compile(
			"\\d{7,}", Pattern.CASE_INSENSITIVE);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Handling Menu Option Callback events
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Fills cHelperData here in onCreate. This ensures it is ready before onCreateView calls
		// initialFragment, which reads it.
		loadHelper(getArguments());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/*
		 * Inflate the layout, set up the Action bar and initialise the form
		 * fields
		 */
		View rootView = inflater.inflate(R.layout.fragment_helperform,
				container, false);
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.title_actionbar_soslist);
		actionBar.setSubtitle(R.string.title_actionbar_addHelper);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// Must run after loadHelper so that setText has values to read. Setting the text also
		// fires the watchers, which touch cMenu.
		initialFragment(rootView);
		return rootView;
	}

	@Override
	public void onStop() {
		super.onStop();
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getActivity().getCurrentFocus();
		if (focus != null)
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	/**
	 * Initialise form field view objects to be used throughout the Form
	 * <p>
	 * Attachs data and {@link TextWatcher} listener to Views
	 * 
	 * @param view
	 *            Top-level Layout Root View
	 */
	private void initialFragment(View view) {

		helperName = (EditText) view.findViewById(R.id.helperName);
		// Setting the saved values here makes the watcher's comparison start out equal. The Save
		// item is then enabled only after a change.
		helperName.setText(cHelperData.getString("nickname"));
		helperName.addTextChangedListener(new AddHelperTextWatcher());

		helperEmail = (EditText) view.findViewById(R.id.helperEmail);
		helperEmail.setText(cHelperData.getString("h_email"));
		helperEmail.addTextChangedListener(new AddHelperTextWatcher());

		helperPhone = (EditText) view.findViewById(R.id.helperPhoneNumber);
		helperPhone.setText(cHelperData.getString("mobile_number"));
		helperPhone.addTextChangedListener(new AddHelperTextWatcher());

	}

	/**
	 * Function used to validate phone number
	 * 
	 * @param phoneStr
	 * @return boolean true if pattern match is successful false otherwise
	 */
	private boolean isValidPhoneNum(String phoneStr) {
		Matcher matcher = VALID_PHONENUMBER_REGEX.matcher(phoneStr);
		// find() looks for the pattern anywhere in the string rather than requiring a full match.
		// With this pattern, "1234567" and "ab1234567cd" both pass.
		return matcher.find();
	}

	/**
	 * Function used to validate Email Address
	 * 
	 * @param emailStr
	 * @return boolean true if pattern match is successful false otherwise
	 */
	private boolean validate(final String emailStr) {
		Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
		// The pattern is anchored with ^ and $, so find() here behaves like a full match.
		return matcher.find();
	}

	/**
	 * Loads the helper whose ID is passed in the arguments, or creates a Bundle
	 * containing Default Key/Value fields when there is none
	 * 
	 * @param args
	 *            Bundle passed through the Fragment instantiation or Null
	 */
	private void loadHelper(Bundle args) {
		// An id is used only when the key is present. A bundle without HELPER_ID falls through to
		// an empty new-helper record.
		if (args != null && args.containsKey(HELPER_ID)) {
			int helperID = args.getInt(HELPER_ID);
			// If no row is found (null cursor), control falls through to the defaults below. The
			// form then acts as an add rather than an edit.
			Cursor helperCursor = helpers.fetchRow(helperID);
			if (helperCursor != null) {
				cHelperData = new Bundle();
				cHelperData.putString("_id",
						helperCursor.getString(helperCursor.getColumnIndex("_id")));
				cHelperData
						.putString(
								"nickname",
								helperCursor.getString(helperCursor
										.getColumnIndex("nickname")));
				cHelperData.putString("h_email",
						helperCursor.getString(helperCursor.getColumnIndex("h_email")));
				cHelperData.putString(
						"mobile_number",
						helperCursor.getString(helperCursor
								.getColumnIndex("mobile_number")));
				// Passes the filled bundle to the gateway, which adjusts values read from the row
				// before they are shown or compared.
				helpers.sanitiseDefaultValues(cHelperData);
				helperCursor.close();
				return;
			}
		}
		/*
		 * Initialising bundle with empty fields is required to handle default
		 * cases inside TextWatcher listener
		 */
		cHelperData = new Bundle();
		// "_id" set to "0" is the marker the save handler checks to choose insert over update.
		cHelperData.putString("_id", "0");
		cHelperData.putString("nickname", "");
		cHelperData.putString("h_email", "");
		cHelperData.putString("mobile_number", "");

	}

	/**
	 * Save Button Click handling
	 * <p>
	 * Check that required fields are populated
	 * <p>
	 * Put Layout field values into Contentvalues container
	 * <p>
	 * Set the Action type to add or update
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.sos_saveHelper:
			// The name must be non-empty, and the phone and email must pass the watcher's format
			// checks, which an empty field fails.
			if (!helperName.getText().toString().isEmpty()
					&& isValidPhoneNum(helperPhone.getText().toString())
					&& validate(helperEmail.getText().toString())) {
				// Initialise ContentValues and pack form fields values to
				// container
				ContentValues data = new ContentValues();
				data.put("firstname", helperName.getText().toString());
				// The name field is written to both firstname and nickname.
				data.put("nickname", helperName.getText().toString());
				data.put("mobile_number", helperPhone.getText().toString());
				data.put("h_email", helperEmail.getText().toString());
				// Ties the helper to the signed-in account through t_email.
				data.put("t_email", Application.getAccountName());
				data.put("type", Helps.TYPE_HELPER);

				// A "0" id means this is a new helper (see loadHelper), so the row is inserted.
				// Any other id means an existing row is updated.
				if (cHelperData.getString("_id").equals("0")) {
					// Check if Helper with the same Email Address exist before
					// adding as Helper
					if (helpers.isHelperExist(helperEmail.getText().toString())) {
						// Returning true keeps the form open, so the user can correct the
						// duplicate email.
						Alert.show(R.string.alert_title_error,
								R.string.alert_addHelper_helperExist, TAG);
						return true;
					}
					// "action" tells the sync side what to do with the row: 1 is an insert and 2
					// is an update.
					data.put("action", Helps.ACTION_INSERT);
					helpers.insert(data);
				} else { // User Edits Contact
					/*
					 * When editing a contact Action relates to an update
					 * operation
					 */
					data.put("action", Helps.ACTION_UPDATE);
					// Check of Email is updated
					if (!data.getAsString("h_email").equals(
							cHelperData.getString("h_email"))) {
						/*
						 * If Email is updated keep the old address in h_email
						 * and pass the new one as nw_email
						 */
						data.put("h_email", cHelperData.getString("h_email"));
						// The row keeps its stored h_email so the update can still find the old
						// address. The new address travels in nw_email, and status goes back to 0.
						data.put("nw_email", helperEmail.getText().toString());
						/*
						 * Reset status to 0
						 */
						data.put("status", Helps.STATUS_PENDING);
					}
					helpers.update(data, "_id = ?",
							new String[] { cHelperData.getString("_id") });
				}
			} else {
				Alert.show(R.string.alert_title_error,
						R.string.alert_addHelper_notCompleteForm, TAG);
				// On incomplete input this returns early, so the form stays open. A successful
				// save has no break and falls through to the cancel case, which closes the form.
				return true;
			}
		case R.id.sos_cancelHelper:
			getActivity().onBackPressed();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);

		}
		return handled;
	}

	/*
	 * Clears the menu and inflates the add helper menu items
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		// Keeps the menu so the text watcher can enable or disable Save as fields change.
		cMenu = menu;
		inflater.inflate(R.menu.addhelper, menu);
	}

	/**
	 * Toggles the Save item while the user edits. One instance is attached to each of the three
	 * fields.
	 */
	private class AddHelperTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			/**
			 * Validate form and enable/disable menu item according to whether
			 * data entered is valid
			 */
			if (!(cHelperData.getString("nickname").equals(helperName.getText()
					.toString()))
					|| !(cHelperData.getString("mobile_number").equals(
							helperPhone.getText().toString()))
					&& isValidPhoneNum(helperPhone.getText().toString())
					|| !(cHelperData.getString("h_email").equals(helperEmail
							.getText().toString()))
					&& validate(helperEmail.getText().toString())
			) {
				// Java binds && tighter than ||. So Save is enabled if the name changed, or the
				// phone changed and is valid, or the email changed and is valid.
				cMenu.findItem(R.id.sos_saveHelper).setEnabled(true);
			}
			if (cHelperData.getString("nickname").equals(
					helperName.getText().toString())
					&& cHelperData.getString("mobile_number").equals(
							helperPhone.getText().toString())
					&& !validate(helperEmail.getText().toString())
			) {
				// Save is disabled when the name and phone are unchanged and the email fails
				// validation. Because this runs second, it overrides the enable above.
				cMenu.findItem(R.id.sos_saveHelper).setEnabled(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

}
