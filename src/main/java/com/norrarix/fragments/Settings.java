/*
 * Shows and edits the in-app settings: account details, password change, sign-out, the alarm
 * options and the angel mode switch that starts or stops BeaconScanner. onResume rereads the
 * stored values each time the fragment comes back and attaches the click and change listeners
 * again. Index-valued settings are stored as positions in string arrays and shown by looking up
 * that position. Picker and SingleChoicePicker report back through the listener methods at the
 * end, which tell results apart by the tag string passed when each dialog was shown.
 */
package com.norrarix.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrarix.R;
import com.norrarix.activities.ChangePwd;
import com.norrarix.activities.Main;
import com.norrarix.dialogs.Picker;
import com.norrarix.dialogs.Prompt;
import com.norrarix.dialogs.SingleChoicePicker;
import com.norrarix.resources.User;
import com.norrarix.services.BeaconScanner;
import com.norrarix.tablegateways.Users;
import com.norrarix.utils.Application;
import com.norrarix.utils.AudioPlayer;
import com.norrarix.utils.Device;

public class Settings extends PreferenceFragment implements Main.TabFragment, Picker.PickerDialogListener, SingleChoicePicker.SingleChoicePickerDialogListener {
	
	private static final String TAG = "Fragments.MyInfo";
	
	
	/**
	 * Keys under which settings are kept in the default shared preferences; alarm type, duration
	 * and tone hold array positions, while angel mode and volume hold booleans.
	 */
	public static final String PREF_KEY_ALARMTYPE 								= "alarmType",	
							   PREF_KEY_ALARMDURATION 							= "alarmDuration",
							   PREF_KEY_ANGELMODE 								= "angelMode",
							   PREF_KEY_COVERAGETYPE							= "coverageType",
							   PREF_KEY_ALARMVOLUME								= "alarmVolume",
							   PREF_KEY_ALARMTONE								= "alarmTone";

	/**
	 * Keys passed to findPreference; the alarm and angel mode ones are the same strings as the
	 * storage keys above.
	 */
	public static final String PREF_INFO_ACCOUNTNAME 							= "accountName",
							   PREF_INFO_ACCOUNTPWD 							= "accountPwd",
							   PREF_INFO_ACCOUNTSIGNOUT							= "accountSignout",
							   PREF_INFO_APPVERSION 							= "appVersion",
							   PREF_INFO_ALARMTYPE 								= "alarmType",	
							   PREF_INFO_ALARMDURATION 							= "alarmDuration",
							   PREF_INFO_ANGELMODE 								= "angelMode",
							   PREF_INFO_ALARMVOLUME								= "alarmVolume",
							   PREF_INFO_ALARMTONE								= "alarmTone";
	
	/**
	 * Request code for ChangePwd; onActivityResult acts only on this value.
	 */
	private static final int REQUEST_CODE_CREDENTIAL 							= 1;
	
	private Preference alarmTypePref, alarmDurationPref, alarmToneRef			; 
	/**
	 * Position of the alarm tone in the tone arrays: loaded in onResume, moved by each tap in the
	 * tone picker, and written to preferences only on the positive button.
	 */
	private int whichTone 														= 0;
	/**
	 * Set once ChangePwd returns with RESULT_OK, and checked on the next resume to force a
	 * sign-out.
	 */
	private boolean isPwdChanged 												= false;
	/**
	 * The fragment itself, kept so the anonymous listeners can hand it to Picker and
	 * SingleChoicePicker, where a bare this would be the listener object.
	 */
	private Settings thisObject													= this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		// Preferences are loaded once here; onResume finds them by key, and findPreference returns
		// null for any key this resource lacks.
		addPreferencesFromResource(R.xml.preferences_inapp);
	}
	
	@Override
	public void onResume(){
		super.onResume();

		Preference accPref = findPreference(PREF_INFO_ACCOUNTNAME);
		Users users = new Users();
		// With no first name or an empty one, the account name becomes the title and the summary
		// is left alone; otherwise the first name is the title and the account name the summary.
		String fName = users.fetchColByUsername(Application.getAccountName(), "firstname");
		if(fName == null || fName.isEmpty()){
			accPref.setTitle(Application.getAccountName());
		}
		else{
			accPref.setTitle(fName);
			accPref.setSummary(Application.getAccountName());
		}
			

		Preference verPref = findPreference(PREF_INFO_APPVERSION);
		verPref.setTitle(R.string.title_setting_vesion);
		verPref.setSummary(Device.App.appVersion());
		
		Preference pwdPref = findPreference(PREF_INFO_ACCOUNTPWD);
		pwdPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference pref) {
				Intent intent = new Intent(getActivity(), ChangePwd.class);
				// Started for a result so onActivityResult can record a completed password change.
				startActivityForResult(intent, REQUEST_CODE_CREDENTIAL);
				return false;
			}
		});
		
		Preference signPref = findPreference(PREF_INFO_ACCOUNTSIGNOUT);
		signPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference pref) {
				
				
				// The listener passed first signs out; the one passed second only closes the
				// dialog.
				Prompt.show(R.string.prompt_title_signOut, 
							R.string.prompt_message_signOut,
							R.string.prompt_button_yes,
							R.string.prompt_button_no, 
							new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										User.doSignOut(getActivity());
									}
								}, 
								
							new DialogInterface.OnClickListener() {
							
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
							});
				
				return false;
			}
			
		});
				
		
		// The stored value is a position in alarmTypePicker, defaulting to 0 for its first entry;
		// it must be within the array or the lookup throws.
		int alarmType = Application.getDefaultSharedPref().getInt(PREF_KEY_ALARMTYPE, 0);
		alarmTypePref = findPreference(PREF_INFO_ALARMTYPE);
		alarmTypePref.setSummary(getResources().getStringArray(R.array.alarmTypePicker)[alarmType]);
		alarmTypePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// The tag lets onPick tell this picker's result from the duration picker's.
				Picker.show( thisObject,  
							R.string.title_picker_alarmType, 
							R.array.alarmTypePicker, 
							TAG+".alarmType");
				return true;
			}
		});
		
		
		int alarmDuration = Application.getDefaultSharedPref().getInt(PREF_KEY_ALARMDURATION, 0);
		alarmDurationPref = findPreference(PREF_INFO_ALARMDURATION);
		alarmDurationPref.setSummary(getResources().getStringArray(R.array.alarmDurationPicker)[alarmDuration]);
		alarmDurationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Picker.show( thisObject,  
							R.string.title_picker_alarmDuration, 
							R.array.alarmDurationPicker, 
						    TAG+".alarmDuration");
				return true;
			}
		});
		
	
		// Angel mode defaults to on when nothing has been stored.
		boolean angelMode = Application.getDefaultSharedPref().getBoolean(PREF_KEY_ANGELMODE, true);
		final SwitchPreference angelModePref = (SwitchPreference) findPreference(PREF_INFO_ANGELMODE);
		angelModePref.setChecked(angelMode);
		
		angelModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final boolean newVal = (Boolean) newValue;
				// Turning the switch on starts the scanner and saves at once; turning it off asks
				// first.
				if (newVal) {
					// force to start beacon scanner
					Device.App.forceStartService(BeaconScanner.class);
					
					Application.getDefaultSharedPrefEditor().putBoolean(PREF_KEY_ANGELMODE, newVal).commit();
				} else {
					// Returning true lets the switch show off while the prompt is open: the
					// listener passed first puts it back on without saving, and the one passed
					// second stops the scanner and stores false.
					Prompt.show(	R.string.prompt_title_angelMode,
								R.string.prompt_message_angelMode,
								R.string.prompt_button_yes,
								R.string.prompt_button_no,

								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										angelModePref.setChecked(true);
										dialog.dismiss();
									}
								},
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Device.App.forceStopService(BeaconScanner.class);
										
										Application.getDefaultSharedPrefEditor().putBoolean(PREF_KEY_ANGELMODE, newVal).commit();
									}
								});
				}
				return true;
			}

				
		});
		

		// Defaults to false and is written on every change below.
		boolean alarmVolume = Application.getDefaultSharedPref().getBoolean(PREF_KEY_ALARMVOLUME, false);
		CheckBoxPreference alarmVolumeRef = (CheckBoxPreference) findPreference(PREF_INFO_ALARMVOLUME);
		alarmVolumeRef.setChecked(alarmVolume);
		alarmVolumeRef.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				Application.getDefaultSharedPrefEditor().putBoolean(PREF_KEY_ALARMVOLUME, (Boolean) newValue).commit();
				
				return true;
			}
		});


		// Defaults to position 0 and indexes alarmTonePicker for the summary.
		whichTone = Application.getDefaultSharedPref().getInt(PREF_KEY_ALARMTONE, 0);
		String alarmTone = getResources().getStringArray(R.array.alarmTonePicker)[whichTone];
		alarmToneRef = findPreference(PREF_INFO_ALARMTONE);
		alarmToneRef.setSummary(alarmTone);
		alarmToneRef.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference pref) {
				
				// whichTone is passed as the item selected when the dialog opens.
				SingleChoicePicker.show(thisObject, 
										R.string.title_picker_alarmTone, 
										R.array.alarmTonePicker,
										whichTone,
										TAG+".alarmTone");
				
				return true;
			}
		});
		
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle(R.string.title_actionbar_generalSettings);
		
		
		// Sign-out runs after the items are set up, on the first resume after ChangePwd
		// returns RESULT_OK.
		if(isPwdChanged){
			// Forces the sign-out once this resume sees the flag set by onActivityResult.
			User.doSignOut(getActivity());
		}
		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
 			Bundle savedInstanceState) {
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	
	@Override
	public void onBackPressed() {
		// Back closes the whole host activity.
		getActivity().finish();
	}
	
	
	 @Override 
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Only the credential request code is handled; only its RESULT_OK means the password
	        // changed. The returned data is ignored.
	        switch (requestCode) {
	        
	            case REQUEST_CODE_CREDENTIAL: 
	            	isPwdChanged = resultCode == Activity.RESULT_OK;
	                break;
	        }
	}

	@Override
	public void onPick(String tag, int which) {
		if (tag.equals(TAG+".alarmType")) {
			alarmTypePref.setSummary(getResources().getStringArray(R.array.alarmTypePicker)[which]);
			Application.getDefaultSharedPrefEditor().putInt(PREF_KEY_ALARMTYPE, which).commit();
		} else if (tag.equals(TAG+".alarmDuration")) {
			alarmDurationPref.setSummary(getResources().getStringArray(R.array.alarmDurationPicker)[which]);
			Application.getDefaultSharedPrefEditor().putInt(PREF_KEY_ALARMDURATION, which).commit();
		} 
		
	}


	@Override
	public void onPositiveButtonClick(String tag, int which) {
	
		// Saves whichTone, the last item tapped in onItemClick, not the which argument; tapping
		// items 2 then 4 and confirming stores 4.
		Application.getDefaultSharedPrefEditor().putInt(PREF_KEY_ALARMTONE, whichTone).commit();
		alarmToneRef.setSummary(getResources().getStringArray(R.array.alarmTonePicker)[whichTone]);
	}
	
	/**
	 * Nothing is stored; the previewed position stays only in whichTone until the next onResume
	 * reloads it from preferences.
	 */
	@Override
	public void onNegativeButton(String tag, int which) {
		
	}


	@Override
	public void onItemClick(String tag, int which) {
		// Previews the tapped tone by resolving the raw file name at the same position in
		// alarmToneRawFiles to a raw resource id, so that array must line up with alarmTonePicker.
		AudioPlayer.instantPlay(Application.getResourceIdentifierByName(
				getResources().getStringArray(R.array.alarmToneRawFiles)[which], "raw"));
		whichTone = which;
	}


}
