/*
 * Runs one form for two jobs: pairing a new Bluetooth LE tag from a scanned code, or editing the
 * stored name, profile type, mode, photo and signal sensitivity of a known tag, all written to the
 * Tags table. For a new tag, onCreate builds the LE scan callback, initialFragment starts a scan
 * with a 20-second timeout, and the broadcast receiver reacts to found, paired, occupied,
 * user-mismatch and disconnect events to connect the tag and show success or error dialogs.
 * onStart binds the BeaconScanner service, whose scan timer is stopped while bound and restarted
 * in onStop. Leaving mid-pairing runs onCancel, which undoes the pairing by tag state, while
 * finalizeSave marks the tag as saved, forces a sync and leaves the screen.
 */
package com.norrarix.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrarix.R;
import com.norrarix.callbacks.BluetoothLeScan;
import com.norrarix.dialogs.Alert;
import com.norrarix.dialogs.IAlert;
import com.norrarix.dialogs.Prompt;
import com.norrarix.services.BeaconScanner;
import com.norrarix.tablegateways.Tags;
import com.norrarix.tag.properties.BatteryLevel;
import com.norrarix.utils.Application;
import com.norrarix.utils.Device;
import com.norrarix.utils.FormFragment;
import com.norrarix.utils.TagLe;
import com.norrarix.utils.TagManager;

import java.io.FileOutputStream;

@SuppressLint("NewApi")
public class TagForm extends FormFragment{
	private static final String TAG = "Fragment.TagForm";
	/**
	 * Milliseconds the LE scan may run before the tag is reported as not found (20 seconds).
	 */
	private static final long SCAN_PERIOD = 20000;
	private BluetoothAdapter cBluetoothAdapter;
	private EditText tagName;
	private TextView profileText;
	private ImageView profileBadge;
	private CheckBox silentMode;
	private SeekBar seekBar;
	private Tags tags = new Tags();
	/**
	 * Holds app_tag_id and tag_name from loadTag; an app_tag_id of "0" marks a tag with no stored
	 * row, which makes onSave insert rather than update.
	 */
	private Bundle cTagData;
	/**
	 * Tag address, taken from the arguments when editing or from the found broadcast when pairing;
	 * it is the TagManager key and the prefix of the per-tag sensitivity preference.
	 */
	private String cTagLeAddress;
	private String cTagProfile, cTagBadge;
	private BluetoothLeScan cLeScanCallback;
	/**
	 * The scanned code, used as the airpair key in the table and as the file name of the tag
	 * photo.
	 */
	private String dataQRCode;
	private int cTagMode = Tags.MODE_DEFAULT;
	private int cTagLeBtrLevel;
	/**
	 * Signal threshold kept between -95 and -55, mapped onto seek bar progress 0..100 in
	 * initialFragment.
	 */
	private int sensitivity = -95;
	/**
	 * Set by finalizeSave; once true, onCancel no longer undoes the pairing.
	 */
	private boolean tagPersistentSaved = false;
	/**
	 * Cleared by the found broadcast so the scan timeout does not report a failure.
	 */
	private boolean notFound = true;
	/**
	 * True on the pairing path; cleared when editing or when the scanned code is already stored.
	 */
	private boolean newAddedTag = true;
	/**
	 * Keeps at most one error dialog open; reset when that dialog is clicked.
	 */
	private boolean alertOnTop = false;
	/**
	 * Set when onStop cancels a pairing, so onResume leaves the screen instead of registering the
	 * receiver again.
	 */
	private boolean hasStopped = false;
	/**
	 * Cleared while the camera activity is on top so onStop does not cancel the pairing; set again
	 * in onActivityResult.
	 */
	private boolean toGetStopped = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// A SCAN_RESULT argument means the form opened from a scanned code to pair a new tag;
		// otherwise it edits a tag identified by the airpair and mac_address arguments.
		if (getArguments().containsKey("SCAN_RESULT")) {
			final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			cBluetoothAdapter = bluetoothManager.getAdapter();
			dataQRCode = getArguments().getString("SCAN_RESULT");
			cLeScanCallback = new BluetoothLeScan(dataQRCode);
		}else{
			dataQRCode = getArguments().getString("airpair");
			cTagLeAddress = getArguments().getString("mac_address");
			newAddedTag = false;
			// A fresh battery reading is requested only when TagManager holds the tag and it is
			// connected.
			if(TagManager.getTag(cTagLeAddress) != null && TagManager.getTag(cTagLeAddress).isConnected())
				TagManager.getTag(cTagLeAddress).getBattery().readBattery();
		}
		// Must run before onCreateView, since initialFragment reads cTagData, cTagProfile and
		// cTagBadge.
		loadTag();
	}
	public void onResume(){
		super.onResume();
		// After onStop has cancelled a pairing, coming back goes straight back rather than showing
		// a form for a released tag.
		if( newAddedTag && hasStopped){
			Application.hideLoading();
			getActivity().onBackPressed();
		}else{
			getActivity().registerReceiver(mGattScanReceiver, makeGattScanIntentFilter());
		}
	}
	public void onStart(){
		super.onStart();
		Intent gattServiceIntent = new Intent(getActivity(), BeaconScanner.class);
		getActivity().bindService(gattServiceIntent, cConnection, Context.BIND_AUTO_CREATE);
	}
	public void onPause(){
		super.onPause();
		// Pairs with the register in onResume, which the back-out path skips.
		if(!newAddedTag || !hasStopped)
			getActivity().unregisterReceiver(mGattScanReceiver);

	}
	@Override
	public void onStop() {
		super.onStop();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus() is null when no view has focus (a field the user never touched).
		View focus = getActivity().getCurrentFocus();
		if (focus != null)
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		if(cBound){
			// Restarts the scanner timer that onServiceConnected stopped, before unbinding.
			cService.startScanTimer();
			getActivity().unbindService(cConnection);
	        cBound = false;
		}
		// Leaving the screen during pairing, other than to the camera, undoes the pairing without
		// navigating back.
		if(toGetStopped){
			hasStopped = true;
			onCancel(false);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_tagdetail, container, false);
		initialFragment(rootView);
		return rootView;
	}

	private void initialFragment(View view) {
		final ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		tagName = (EditText) view.findViewById(R.id.tagName);
		tagName.setText(cTagData.getString("tag_name"));
		
		thumbnail = (ImageView)view.findViewById(R.id.tagPhoto);
		thumbnail.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// onStop fires while the camera is on top; clearing this keeps the pairing alive
				// meanwhile.
				toGetStopped = false;
				String photoTempName = dataQRCode + "temp";
				startCamera(photoTempName);
			}});
		
		silentMode = (CheckBox) view.findViewById(R.id.silentMode);
		if(cTagMode == Tags.MODE_SILENT) silentMode.setChecked(true);
		silentMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Confirming the prompt keeps the box checked and declining unchecks it;
				// unchecking shows no prompt.
				if (isChecked)
					Prompt.show(R.string.prompt_title_silentMode, R.string.prompt_message_silentMode, R.string.prompt_button_yes, R.string.prompt_button_no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								silentMode.setChecked(false);
							}
						});
			}
		});
		
		// && binds tighter than ||, so the sensitivity group is hidden for any new tag, and for a
		// held tag whose coverage is DISTANCE_FAR.
		if(newAddedTag || TagManager.getTag(cTagLeAddress)!= null && TagManager.getTag(cTagLeAddress).getDistance().getCoverage() == Tags.DISTANCE_FAR)
			view.findViewById(R.id.sensitivityGroup).setVisibility(View.GONE);
		
		seekBar = (SeekBar)view.findViewById(R.id.sensitivitySeekBar);
		if(Application.getDefaultSharedPref() != null){
			sensitivity = Application.getDefaultSharedPref().getInt(cTagLeAddress + "sensitivity", sensitivity );
			// Maps -95..-55 onto 0..100; for example, -75 gives (20 * 100) / 40 = 50.
			seekBar.setProgress((sensitivity + 95) * 100 / 40);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int i,	boolean fromUser) {
				// Inverse mapping with integer division: progress 50 gives 50 * 40 / 100 - 95 =
				// -75, and progress 1 gives 0 - 95 = -95; only user changes are taken.
				if(fromUser) sensitivity = ((i * 40) / 100) - 95;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		profileText = (TextView) view.findViewById(R.id.profileText);
		
		// Resource names are built from the lower-cased profile, so "Belonging" looks up
		// text_profile_belonging and profile_belonging, and the radio id profileBelonging.
		String selectedTextId = "text_profile_" + cTagBadge;
		profileText.setText(Application.getResourceIdentifierByName(selectedTextId, "string"));
		
		RadioButton profileSelected = (RadioButton) view.findViewById(Application.getResourceIdentifierByName("profile" + cTagProfile, "id"));
		profileSelected.setChecked(true);
		
		profileBadge = (ImageView) view.findViewById(R.id.profileBadge);
		String selectedBadgeId = "profile_" + cTagBadge;
		profileBadge.setImageResource(Application.getResourceIdentifierByName(selectedBadgeId, "drawable"));
		
		RadioGroup profileGroup = (RadioGroup) view.findViewById(R.id.profileGroup);
		profileGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A checked id not listed here leaves cTagProfile and the badge unchanged.
				switch(checkedId){
					case R.id.profileBelonging:
						cTagProfile = "Belonging";
						profileBadge.setImageResource(R.drawable.profile_belonging);
						profileText.setText(R.string.text_profile_belonging);
						break;
					case R.id.profileLovedone:
						cTagProfile = "Lovedone";
						profileBadge.setImageResource(R.drawable.profile_lovedone);
						profileText.setText(R.string.text_profile_lovedone);
						break;
					case R.id.profileVehicle:
						cTagProfile = "Vehicle";
						profileBadge.setImageResource(R.drawable.profile_vehicle);
						profileText.setText(R.string.text_profile_vehicle);
						break;
					default: break;
				}
			}
		});
		// Check if the fragment is load by scan a QR code or it's just to edit profile
		if(newAddedTag){
			Application.showLoading(R.string.message_addTag);
			
			//Check if device(tag) is ALREADY there
			if(tags.isExist("airpair", dataQRCode)){
				// Clearing the flag first makes onCancel, inside showErrorDialog, do nothing, so
				// the stored tag is left untouched.
				newAddedTag = false;
				showErrorDialog(R.string.alert_title_fail, R.string.alert_tag_tagExist);
			}else{
				//Start searching for device with BLE, callback is set to when the device found.
				cBluetoothAdapter.startLeScan(cLeScanCallback);
				//Set the BLE stop scan timer
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// When the period ends with no found broadcast, the scan is stopped and
						// the error path also runs onCancel.
						if(notFound){
							cBluetoothAdapter.stopLeScan(cLeScanCallback);
							showErrorDialog(R.string.alert_title_fail, R.string.alert_tag_notFound);
						}
					}
				}, SCAN_PERIOD);
			}
			
		}else{ //Load profile photo
			// When editing, the stored photo is shown from the file named by the code.
			loadPhotoToFrame(dataQRCode);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera or gallery has returned, so stopping the fragment again cancels an open
		// pairing.
		toGetStopped = true;
		if(resultCode == Activity.RESULT_OK){
			try {
				// The file named by the code is overwritten with a JPEG at quality 90, from the
				// camera or from the picked gallery image; on error the trace is printed and the
				// preview is still refreshed.
				FileOutputStream fos = getActivity().openFileOutput(dataQRCode, Context.MODE_PRIVATE);
				if(requestCode == REQUEST_CODE_TAKEPHOTO){
					decodeCameraUri().compress(Bitmap.CompressFormat.JPEG, 90, fos);
				}else{
					decodeGalleryUri(data.getData(), dataQRCode).compress(Bitmap.CompressFormat.JPEG, 90, fos);
				}
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			showPhotoFromTemp(dataQRCode);
			// photoChanged makes onSave keep the new photo, and clearing photoDefault lets the
			// form pass its completeness check.
			photoChanged = true;
			photoDefault = false;
		}
	}
	
	private void loadTag(){
		// A stored row supplies the name, id, profile and mode, and cTagBadge is the lower-cased
		// profile used for resource names; otherwise defaults are used with app_tag_id "0" and
		// profile Belonging.
		if(tags.isExist("airpair", dataQRCode)){
			Cursor tag = tags.fetchTagByAirPairID(dataQRCode);
			cTagData = new Bundle();
			cTagData.putString("app_tag_id", tag.getString(tag.getColumnIndex("app_tag_id")));
			cTagData.putString("tag_name", tag.getString(tag.getColumnIndex("tag_name")));
			cTagProfile = tag.getString(tag.getColumnIndex("tag_type"));
			cTagBadge = cTagProfile.toLowerCase(Device.getLocale());
			cTagMode  = tag.getInt(tag.getColumnIndex("tag_mode"));
			tags.sanitiseDefaultValues(cTagData);
		}else{
			cTagData = new Bundle();
			cTagData.putString("app_tag_id", "0");
			cTagData.putString("tag_name", "");
			cTagProfile = "Belonging";
			cTagBadge = cTagProfile.toLowerCase(Device.getLocale());
		}
	}

	private void onCancel(boolean goBack){
		Log.d(TAG, "onCancel:" + TagManager.getTag(cTagLeAddress));
		// Only an unsaved pairing still held by TagManager is undone: max-model tags are rolled
		// back, paired tags released, connected tags marked released and disconnected, and other
		// tags closed and removed at once; the receiver's disconnect branch closes and removes
		// tags in the releasing or rolled-back states.
		if(newAddedTag && !tagPersistentSaved && TagManager.getTag(cTagLeAddress) != null){
			TagLe bleTag = TagManager.getTag(cTagLeAddress);
			Log.d(TAG, bleTag.getAddress());
			if(bleTag.isMax()){
				bleTag.rollBack();
			}else if(bleTag.isPaired()){
				Application.showLoading(R.string.message_waiting);
				bleTag.startRelease();
			}else if(bleTag.isConnected()){
				bleTag.setState(TagLe.STATE_RELEASED);
				bleTag.disconnect();
			}else{
				bleTag.close();
				TagManager.removeTag(cTagLeAddress);
			}
		}else if(goBack){
			getActivity().onBackPressed();
		}
	}
	private void onSave() {
		// The form counts as incomplete if the name is empty, the photo is still the default or no
		// profile is set.
		if(tagName.getText().toString().isEmpty() || photoDefault || cTagProfile == null)
			Alert.show(R.string.alert_title_error, R.string.alert_tag_notCompleteForm, TAG);
		else{
			if(photoChanged) saveTempPhotoAsOriginal(dataQRCode);
			
			if(Application.getDefaultSharedPrefEditor() != null)
				Application.getDefaultSharedPrefEditor().putInt(cTagLeAddress + "sensitivity", sensitivity).commit();
			
			// An edited tag that TagManager no longer holds (e.g. after Bluetooth went off) is
			// saved to its row only; the row is read again when the tag is loaded.
			TagLe bleTag = TagManager.getTag(cTagLeAddress);
			if(bleTag != null) bleTag.setType(cTagProfile).setName(tagName.getText().toString());

			ContentValues data = new ContentValues();
			data.put("tag_name", tagName.getText().toString());
			data.put("tag_type", cTagProfile);
			data.put("airpair", dataQRCode);
			data.put("user_mail", Application.getAccountName());
			
			if(silentMode.isChecked()){
				data.put("tag_mode",Tags.MODE_SILENT);
				if(bleTag != null) bleTag.setMode(Tags.MODE_SILENT);
			}else{
				data.put("tag_mode",Tags.MODE_DEFAULT);
				if(bleTag != null) bleTag.setMode(Tags.MODE_DEFAULT);
			}
			
			// tag_model is written only for max-model tags.
			if(bleTag != null && bleTag.isMax()) data.put("tag_model", Tags.MODEL_MAX);
			
			// An id of "0" from loadTag means no row yet; the airpair check is repeated before
			// inserting.
			if(cTagData.getString("app_tag_id").equals("0")){
				if(tags.isExist("airpair", dataQRCode))
					Alert.show(R.string.alert_title_error, R.string.alert_tag_tagExist, TAG);
				else{
					// A new row gets a random id, the address, the last battery level from the
					// inform broadcast, the read time in UTC epoch, active status and the
					// DISTANCE_FAR range.
					long tagID = Device.Utils.getRandomNumber();
					data.put("app_tag_id", tagID);
					data.put("mac_address", cTagLeAddress);
					data.put("batterylvl", cTagLeBtrLevel);
					data.put("batteryreaddate", Device.Utils.getUTCEpoch());
					data.put("is_active", Tags.STATUS_ACTIVE);
					data.put("belonging_range_set", Tags.DISTANCE_FAR);
					tags.insert(data);
					bleTag.setId(tagID);
				}
				/* Max tags are committed only after the database insert */
				if(bleTag.isMax()){
					Application.showLoading(R.string.message_waiting, false);
					bleTag.commit();
					// The early return skips finalizeSave here; the receiver calls it when
					// ACTION_TAG_OCCUPIED arrives.
					return;
				}
			}else{
				// An existing row is updated in place by its app_tag_id.
				data.put("app_tag_id", cTagData.getString("app_tag_id"));
				tags.update(data, "app_tag_id = ?", new String[] {cTagData.getString("app_tag_id")});
			}
			finalizeSave();
		}
	}
	/**
	 * Save validates and stores; cancel undoes an open pairing or goes back.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.tag_save:
				onSave();
				break;
			case R.id.tag_cancel:
				onCancel(true);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.tagdetail, menu);
	}
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = getActivity().getMenuInflater();
		menu.setHeaderTitle(getString(R.string.title_context));
		inflater.inflate(R.menu.cntx_photo, menu);
	}
	/**
	 * Photo context menu: pick from the gallery or take a new picture stored under the code's
	 * name.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.photoPick:
				startGallery();
				break;
			case R.id.photoTake:
				startCamera(dataQRCode);
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	private BeaconScanner cService;
	private boolean cBound = false;
	/**
	 * While bound, the service's scan timer is stopped; onStop restarts it and unbinds.
	 */
	private ServiceConnection cConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			BeaconScanner.BeaconBinder binder = (BeaconScanner.BeaconBinder)service;
            cService = binder.getService();
            cService.stopScanTimer();
            cBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cBound = false;
		}
		
	};
	
	/**
	 * Battery levels from ACTION_TAG_INFORM are recorded in both modes; all other actions are
	 * handled only while pairing a new tag.
	 */
	private final BroadcastReceiver mGattScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
		    Log.d(TAG, intent.getAction());
			if(intent.getAction().equals("com.norrarix.utils.TagLe.ACTION_TAG_INFORM")){
				if(intent.hasExtra("com.norrarix.utils.TagLe.EXTRA_BTR_LEVEL"))
					cTagLeBtrLevel = intent.getIntExtra("com.norrarix.utils.TagLe.EXTRA_BTR_LEVEL", BatteryLevel.BATTERY_100);
			}
			if(newAddedTag){
				// A found tag stops the scan and takes its address; a tag TagManager already holds
				// is reconnected, otherwise a new instance is created and given the airpair code.
				if (intent.getAction().equals("com.norrarix.utils.TagLe.ACTION_TAG_FOUND")) {
					notFound = false;
					cBluetoothAdapter.stopLeScan(cLeScanCallback);
					cTagLeAddress = intent.getStringExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS");
					if(TagManager.hasTag(cTagLeAddress))
						TagManager.getTag(cTagLeAddress).connect();
					else
						TagManager.getTagInstance(cTagLeAddress).setAirpair(dataQRCode);
				} else if(intent.getAction().equals("com.norrarix.utils.TagLe.ACTION_TAG_PAIRED")){
					Application.hideLoading();
					Alert.show(R.string.alert_title_success, R.string.alert_tag_added, TAG);
				}else if(intent.getAction().equals("com.norrarix.utils.TagLe.ACTION_TAG_OCCUPIED")){
					finalizeSave();
				}else if(intent.getAction().equals("com.norrarix.utils.TagLe.ACTION_TAG_USERNOTMATCHED")){
					if(!alertOnTop) showErrorDialog(R.string.alert_title_fail, R.string.alert_tag_userNotMatched);
				}else if (intent.getAction().equals("com.norrarix.services.bluetoothle.ACTION_CONNECTION_STATE_CHANGED")) {
					// Disconnects of tags being released or rolled back finish the cleanup and
					// leave the screen; any other disconnect is shown as an error, which also runs
					// onCancel.
					if(intent.getIntExtra("com.norrarix.services.bluetoothle.EXTRA_STATE", -1) == BluetoothProfile.STATE_DISCONNECTED)
						if(!alertOnTop && cTagLeAddress != null && TagManager.getTag(cTagLeAddress)!= null){
							TagLe bleTag = TagManager.getTag(cTagLeAddress);
							switch(bleTag.getState()){
								case TagLe.STATE_RELEASING:
								case TagLe.STATE_RELEASED:
								case TagLe.STATE_ROLLINGBACK:
								case TagLe.STATE_ROLLEDBACK:
									bleTag.close();
									TagManager.removeTag(cTagLeAddress);
									Application.hideLoading();
									getActivity().onBackPressed();
									break;
								default:
									showErrorDialog(R.string.alert_title_fail, R.string.alert_tag_disconnectedAnonym);
									break;
							}
						}
				}
			}
		}
	};

	/* Create IntentFilter for a receiver who listens to tag pairing and connection state events */
	private IntentFilter makeGattScanIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.norrarix.utils.TagLe.ACTION_TAG_INFORM");
		intentFilter.addAction("com.norrarix.utils.TagLe.ACTION_TAG_FOUND");
		intentFilter.addAction("com.norrarix.utils.TagLe.ACTION_TAG_PAIRED");
		intentFilter.addAction("com.norrarix.utils.TagLe.ACTION_TAG_OCCUPIED");
		intentFilter.addAction("com.norrarix.utils.TagLe.ACTION_TAG_USERNOTMATCHED");
		intentFilter.addAction("com.norrarix.services.bluetoothle.ACTION_CONNECTION_STATE_CHANGED");
		return intentFilter;
	}
	/**
	 * The saved flag makes a later onStop leave the tag as it is; a sync is forced with an empty
	 * Bundle before going back.
	 */
	private void finalizeSave(){
		tagPersistentSaved = true;
		Application.forceSync(new Bundle());
		Application.hideNonIndeterminateLoading();
		getActivity().onBackPressed();
	}
	
	/**
	 * onCancel runs before the dialog on every call, even when a dialog is already open; clicking
	 * the dialog clears alertOnTop and goes back only if the fragment is still attached.
	 */
	private void showErrorDialog(int title, int message){
		onCancel(false);
		if(!alertOnTop){
			Application.hideLoading();
			alertOnTop = true;
			IAlert.show(title, message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertOnTop = false;
					dialog.dismiss();
					if(getActivity() != null)
						getActivity().onBackPressed();
				}
			});
		}
	}
}
