package com.norrarix.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.widget.ImageView;

import com.norrarix.R;
import com.norrarix.dialogs.Alert;
import com.norrarix.tablegateways.Users;
import com.norrarix.utils.Application;
import com.norrarix.utils.Device;
import com.norrarix.utils.FormFragment;

import java.io.FileOutputStream;

public class Profile extends FormFragment {
	private static final String TAG = "Fragment.Profile";
	/**
	 * Built when the form is made, from the signed-in account's name and the epoch at that moment.
	 */
	public final String PROFILE_PHOTO_FILENAME = Application
			.getAccountName() + "image" + Device.Utils.getUTCEpoch();
	public static final String PROFILE_PHOTO_TEMPFILENAME = Application
			.getAccountName() + "image-temp";
	private EditText profileName;
	private EditText profileEmail;

	private EditText profileSOSMessage;
	private Menu cMenu;
	private Users users = new Users();
	private Bundle cProfileData;

	/**
	 * Reads the signed-in user's row in the constructor, so the form's starting values exist
	 * before any view. This assumes the row exists and the cursor is positioned on it.
	 */
	public Profile() {
		Cursor user = users.fetchRowByUsername(Application
				.getAccountName());
		cProfileData = new Bundle();
		cProfileData.putString("user_id", user.getString(user
				.getColumnIndex("user_id")));
		cProfileData.putString("firstname", user.getString(user
				.getColumnIndex("firstname")));
		cProfileData.putString("picname", user.getString(user
				.getColumnIndex("picname")));
		cProfileData.putString("sos_message", user.getString(user
				.getColumnIndex("sos_message")));

		// The gateway adjusts the loaded values before they are shown and compared.
		users.sanitiseDefaultValues(cProfileData);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Handling Menu Option Callback events
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/*
		 * Layout Elements initiated here
		 */
		View rootView = inflater.inflate(R.layout.fragment_profile, container,
				false);
		// Fields are set up here, after the constructor has loaded cProfileData.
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
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.title_actionbar_soslist);
		actionBar.setSubtitle(R.string.title_actionbar_profile);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		thumbnail = (ImageView) view.findViewById(R.id.profilePhoto);
		thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps capture into a temp file. The permanent file is written only on save.
				startFacingCamera(PROFILE_PHOTO_TEMPFILENAME);
			}
		});

		// Only a picname of the signed-in account's photos counts as a user photo.
		if (cProfileData.getString("picname")
				.indexOf(Application.getAccountName() + "image") != -1) {
			loadPhotoToFrame(cProfileData.getString("picname"));
			photoDefault = false;
		} else {
			photoDefault = true;
		}
		profileName = (EditText) view.findViewById(R.id.profileName);
		profileName.setText(cProfileData.getString("firstname"));
		profileName.addTextChangedListener(new ProfileTextWatcher());

		profileEmail = (EditText) view.findViewById(R.id.profileEmail);
		profileEmail.setText(Application.getAccountName());

		profileSOSMessage = (EditText) view.findViewById(R.id.profileSOSMessage);
		profileSOSMessage.setText(cProfileData.getString("sos_message"));
		profileSOSMessage.addTextChangedListener(new ProfileTextWatcher());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			try {
				/*
				 * Controls where the file image is saved to
				 */
				FileOutputStream fos = getActivity().openFileOutput(
						PROFILE_PHOTO_FILENAME, Activity.MODE_PRIVATE);
				/*
				 * Only triggered for the camera capture request code; the
				 * photo is always stored as a Jpeg image
				 */
				if (requestCode == REQUEST_CODE_TAKEPHOTO) {
					// Writes the JPEG at quality 90 into app-private storage under
					// PROFILE_PHOTO_FILENAME.
					decodeCameraUri().compress(Bitmap.CompressFormat.JPEG, 90,
							fos);
				}
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			/*
			 * Update photo shown in the frame
			 */
			showPhotoFromTemp(PROFILE_PHOTO_FILENAME);
			/*
			 * Enable Save menu when image name picture ref is updated
			 */
			cMenu.findItem(R.id.profile_save).setEnabled(true);
			// Records a new photo so that saveClicked stores picname, and so the watcher keeps
			// Save enabled even when the text is unchanged.
			photoChanged = true;
			photoDefault = false;
		}

	}

	private void saveClicked() {
		if (profileName.getText().toString().isEmpty()
				|| profileSOSMessage.getText().toString().isEmpty()) {
			Alert.show(R.string.alert_title_error,
					R.string.alert_profile_notCompleteForm, TAG);
		} else if (photoDefault) {
			Alert.show(R.string.alert_title_error,
					R.string.alert_profile_noPhotoSelected, TAG);
		} else {
			ContentValues data = new ContentValues();
			data.put("firstname", profileName.getText().toString());
			data.put("sos_message", profileSOSMessage.getText().toString());
			data.put("email", profileEmail.getText().toString());
			if (photoChanged) {
				data.put("picname", PROFILE_PHOTO_FILENAME);
				// Copies the temp photo to the permanent name only when the photo changed in this
				// session.
				saveTempPhotoAsOriginal(PROFILE_PHOTO_FILENAME);
			}
			users.update(data, "user_id = ?", new String[] { cProfileData.getString(
					"user_id") });
			cMenu.findItem(R.id.profile_save).setEnabled(false);
			getActivity().onBackPressed();
		}
	}

	/*
	 * Function sets output for when Menu Action items are selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.profile_save:
			saveClicked();
			handled = true;
			break;
		case R.id.profile_cancel:
			getActivity().onBackPressed();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);

		}
		return handled;
	}

	/*
	 * Inflates the profile menu items and keeps a reference to the menu
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.profile, menu);
		cMenu = menu;
	}

	/**
	 * Enables Save on text changes. Save is disabled only when both fields match the loaded values
	 * and no new photo was taken.
	 */
	private class ProfileTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			/*
			 * Check if any changes have been made to any of the form fields or
			 * if the image has been changed enable/disable menu item accordingly.
			 */
			if (!(cProfileData.getString("firstname").equals(profileName
					.getText().toString()))
					|| !(cProfileData.getString("sos_message").equals(profileSOSMessage
							.getText().toString()))) {
				cMenu.findItem(R.id.profile_save).setEnabled(true);
			}
			if ((cProfileData.getString("firstname").equals(profileName
					.getText().toString()))
					&& cProfileData.getString("sos_message").equals(profileSOSMessage
							.getText().toString()) && !photoChanged) {
				cMenu.findItem(R.id.profile_save).setEnabled(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

}
