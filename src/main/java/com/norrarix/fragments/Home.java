package com.norrarix.fragments;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.norrarix.R;
import com.norrarix.activities.GeneralSettings;
import com.norrarix.activities.Main;
import com.norrarix.adapters.PairedTags;
import com.norrarix.dialogs.IAlert;
import com.norrarix.dialogs.Picker;
import com.norrarix.dialogs.Prompt;
import com.norrarix.dialogs.SingleChoicePicker;
import com.norrarix.resources.GcmNotification;
import com.norrarix.tablegateways.GcmNotifications;
import com.norrarix.tablegateways.Tags;
import com.norrarix.tag.functions.DoNotMoveMe;
import com.norrarix.tag.properties.TagUUIDs;
import com.norrarix.utils.Application;
import com.norrarix.utils.AudioPlayer;
import com.norrarix.utils.Device;
import com.norrarix.utils.FormFragment;
import com.norrarix.utils.TagLe;
import com.norrarix.utils.TagManager;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;

/** 
 * Fragment.Home is a class which defines behaviors and settings of Home view, 
 * which is fairly the beginning view will be shown after app successfully loaded
 * 
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Home extends FormFragment implements Picker.PickerDialogListener, SingleChoicePicker.SingleChoicePickerDialogListener, Main.TabFragment {
    /**
     * private static final integer defines request code for scan a QrCode
     */
    private static final int REQUEST_CODE_SCANQRCODE = 11;
    
    /**
     * private static final integer defines request code to enable Bluetooth Low Energy (LE)
     */
    private static final int REQUEST_CODE_ENABLE_LE = 15;
    
    /**
     * public final static String defines prefix of setting picker tags
     */
    public final static String PICKER_SETTING = "setting_";
    
    /**
     * public static final String defines prefix of coverage picker tags
     */
    public static final String PICKER_COVERAGE = "coverage_";
    
    /**
     * public static final integer defines a fixed lenght of a QrCode
     */
    public static final int QRCODE_LENGTH = 16;
    
    /**
     * private Menu cOptionMenu is the option menu which would be shown in Home view
     */
    private Menu cOptionMenu;
    
    /**
     * private String cTagLeAddress carries current MAC address of selected tag
     */
    private String cTagLeAddress;
    
    /**
     * private String sTagLeAddress carries selected MAC address of selected tag
     */
    private String sTagLeAddress;
    
    /**
     * private PairedTags tAdapter toward a PairedTags adaptor for listView handling
     */
    private PairedTags tAdapter;
    
    /**
     * private Cursor localTags carries all obtained database tag items' directory
     */
    private Cursor localTags;
    
    /**
     * currently selected coverage index
     */
    private Integer whichCoverage;
    /**
     * private TextView tView is shown when there is no tag in the list
     */
    private TextView tView;
    
    /**
     * private ListView listView lists the paired tags
     */
    private ListView listView;
    
    /**
     * this fragment referenced as a FormFragment
     */
    private FormFragment homeFragment;
    
    /**
     * private ArrayList<String> alertedTags holds the MAC addresses of tags whose alert is currently shown
     */
    private ArrayList<String> alertedTags = new ArrayList<String>();
    
    /**
     * private Tags tags toward a Tags gateway
     */
    private Tags tags = new Tags();
    
    /**
     * log tag
     */
    public static final String TAG = "Fragment.Home";
    /**
     * private BraodcastReceiver mGattUpdateReceiver handles activity.broadcast.intentActions for a Home view
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    Log.i("Fragment.Home", intent.getAction());
	    /**
	     * If intent carries action about notification received from GCM
	     */ 
	    if (intent.getAction().equals("com.norrarix.resources.ACTION_NOTIFICATION_RECEIVED")) {
		/**
		 * extra intent is type of intent
		 */
		int notificationType = intent.getIntExtra("com.norrarix.resources.EXTRA_NOTIFICATION_TYPE", 0);
		
		// Only notification type 5 is handled; its list is read at index 0, so the list is
		// expected to hold at least one entry.
		if (notificationType == GcmNotifications.TYPE_FOUND) {
		    /**
		     * ArrayList object notificationLogs is type of LogValues
		     */
		    ArrayList<GcmNotification.LogValues> notificationLogs = (ArrayList<GcmNotification.LogValues>) intent.getSerializableExtra("com.norrarix.resources.EXTRA_NOTIFICATION_LIST");
		    /**
		     * update Tag Address from notificationLogs
		     */
		    cTagLeAddress = notificationLogs.get(0).getNData().mac_address;
		    /**
		     * if Taghandler's ArrayList has same one tag
		     */
		    if (TagManager.hasTag(cTagLeAddress)) {
			/**
		         * String tagName is the tag name of incoming Notification from GCM
		         */
			String tagName = TagManager.getTag(cTagLeAddress).getName();
			/**
			 * webSearchMeNotiAlert(Home class method) shows an alert that tag is found 
			 */
			webSearchMeNotiAlert(tagName, cTagLeAddress);
		    }
		}
		/**
		 * When we received Notification, we don't need to handle other actions of broadcast Intent
		 */
	    } else {
		/**
		 * If Service's state is disconnected between tag and Application 
		 */
		if (intent.getAction().equals("com.norrarix.services.bluetoothle.ACTION_CONNECTION_STATE_CHANGED")) {
		    if (intent.getIntExtra("com.norrarix.services.bluetoothle.EXTRA_STATE", -1) == BluetoothProfile.STATE_DISCONNECTED) {
			Application.hideLoading();
		    }
		}
		
		// Every action carrying a device address is routed by tag; actions without one, apart from
		// the disconnect handled above, are ignored.
		if (intent.hasExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS")) {
		    /**
		     * cTagLeAddress is the MAC address carried by the broadcast Intent
		     */
		    cTagLeAddress = intent.getStringExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS");
		    /**
		     * TagLe object bleTag is a Tag which broadcast Intent carries
		     */
		    TagLe bleTag = TagManager.getTag(cTagLeAddress);

		    /**
		     * bleTag is null if this tag is not known to the TagManager,
		     * e.g. when it was already deleted from database
		     */
		    if (bleTag == null) {
			/**
			 * If our Service between local device and tag is states STATE_DISCONNECTED
			 */
			if (intent.getAction().equals("com.norrarix.services.bluetoothle.ACTION_CONNECTION_STATE_CHANGED")) {
			    // An unknown tag that disconnects is treated as removed: the list is reloaded from
			    // the database and the add-tag item is shown again.
			    if (intent.getIntExtra("com.norrarix.services.bluetoothle.EXTRA_STATE", -1) == BluetoothProfile.STATE_DISCONNECTED) {
				loadTags();
				if (cOptionMenu != null) {
				  cOptionMenu.findItem(R.id.home_addTag).setVisible(true);  
				}
			    }
			    
			}
		    } else {
			/**
			 * If the tag's row is shown in the list
			 */
			if (listView.findViewWithTag(cTagLeAddress) != null) {
			    /**
			     * If has changed broadcast obtained Characteristic is about SignalStrength
			     */
			    if (intent.getAction().equals("com.norrarix.services.bluetoothle.ACTION_CHARACTERISTIC_CHANGED")) {
				// Only RSSI-level characteristic changes refresh the bars; other characteristic
				// changes for the tag are ignored.
				if (bleTag.isEqualCharacteristic(intent.getExtras(), TagUUIDs.SIGNAL_STRENGTH_CHARACTERISTIC_RSSI_LEVEL)) {
				    
				    ImageView tagLevel = (ImageView) listView.findViewWithTag(cTagLeAddress).findViewById(R.id.tagLevel);
				    tAdapter.setTagLeLevelBar(tagLevel, cTagLeAddress);
				    
				    ImageView btrLevel = (ImageView) listView.findViewWithTag(cTagLeAddress).findViewById(R.id.btrLevel);
				    tAdapter.setTagLeLevelBtr(btrLevel, cTagLeAddress);
    
				    changeViewState();
				}
				
				/**
				 * If has connection state changed broadcast, change view states depending on states
				 */
			    } else if (intent.getAction().equals("com.norrarix.services.bluetoothle.ACTION_CONNECTION_STATE_CHANGED")) {
				// A disconnect dims the row to half alpha, shows the no-signal bar and stamps the
				// local time of the disconnect; any other state restores the row through
				// changeViewState.
				if (intent.getIntExtra("com.norrarix.services.bluetoothle.EXTRA_STATE", -1) == BluetoothProfile.STATE_DISCONNECTED) {
				    View view = listView.findViewWithTag(cTagLeAddress);
				    tAdapter.setAlphaForView(view, PairedTags.ALPHA_FADED);
				    
				    ImageView tagLevel = (ImageView) listView.findViewWithTag(cTagLeAddress).findViewById(R.id.tagLevel);
				    tAdapter.setTagLeNoBarDrawable(tagLevel, cTagLeAddress);
				    TextView tagDisTime = (TextView) listView.findViewWithTag(cTagLeAddress).findViewById(R.id.tagDisTimeLabel);
				    tagDisTime.setText(Device.Utils.getLocalDate());
				    tagDisTime.setVisibility(TextView.VISIBLE);
				} else {
				    changeViewState();
				}
			    } else if (intent.getAction().equals("com.norrarix.utils.TagLe.ACTION_TAG_INFORM")) {
				int connetionState = intent.getIntExtra("com.norrarix.utils.TagLe.EXTRA_CONNECTION_STATE", -1);
				/**
				 * if tag has discovered, show in label of Function
				 */
				if (connetionState == TagLe.STATE_DISCOVERED || connetionState == TagLe.STATE_CONNECTED) {
				    if (bleTag.getFunctionId() != Tags.FUNCTION_WEBSEARCHME) {
					TextView tagFunctionLabel = (TextView) listView.findViewWithTag(bleTag.getAddress()).findViewById(R.id.tagFunctionLabel);
					tagFunctionLabel.setText(Tags.FUNCTION_LABELS[Tags.FUNCTION_NONE]);
				    }
				}
				// Every TAG_INFORM intent goes on to startNotificationAlert, which decides from
				// its extras whether an alert is shown.
				startNotificationAlert(intent);
				
				
			    } else if (intent.getAction().equals("com.norrarix.services.bluetoothle.ACTION_REMOTE_RSSI_READ")) {
				Log.wtf(cTagLeAddress, "a");
				ImageView tagLevel = (ImageView) listView.findViewWithTag(cTagLeAddress).findViewById(R.id.tagLevel);
				tAdapter.setTagLeLevelBar(tagLevel, cTagLeAddress);
				
				ImageView btrLevel = (ImageView) listView.findViewWithTag(cTagLeAddress).findViewById(R.id.btrLevel);
				tAdapter.setTagLeLevelBtr(btrLevel, cTagLeAddress);
				
				changeViewState();
			    }
			}
		    }
		}
	    }
	}   
    };
    
    /**
     * constructor, keeps a FormFragment reference to this fragment
     */
    public Home() {
	// openPhoto and startCamera are reached through this FormFragment reference so the anonymous
	// listeners can call them.
	homeFragment = this;
    }
    
    /**
     * warns about Bluetooth state, shows pending notification alerts and registers the BroadcastReceiver
     */
    public void onResume() {
	super.onResume();
	if (!Device.isBluetoothEnabled()) {
	    Toast.makeText(getActivity(), R.string.toast_ble_disabled, Toast.LENGTH_LONG).show();
	}
	
	if (!Device.hasLe()) {
	  Toast.makeText(getActivity(), R.string.toast_ble_notSupported, Toast.LENGTH_LONG).show();  
	}

	/** cancel all Notification with signed id when return to fobo to cancel all alert which generated in notification manner */
	NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
	// All notifications of the app are cancelled on return, because their alerts are shown again
	// as dialogs from the pending intents below.
	notificationManager.cancelAll();
	
	// Intents queued while the fragment was not visible are replayed once and then cleared, so
	// each is shown only one time.
	if (Application.getPendingIntents() != null && !Application.getPendingIntents().isEmpty()) {
	    for (Intent pIntent : Application.getPendingIntents()) {
		int startedWith = pIntent.getIntExtra("com.norrarix.activities.main.EXTRA_NOTIFICATION_STARTWITH", -1);
		Log.i(TAG, "" + startedWith);
	        // EXTRA_NOTIFICATION_STARTWITH selects the replay path: 1 goes to
	        // startNotificationAlert, 2 to the webSearchMe alert, and anything else is dropped, as
	        // is an alert of a tag that the TagManager no longer holds.
	        if (startedWith == Main.STARTWITH_TAG && TagManager.hasTag(pIntent.getStringExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS"))) {
	            startNotificationAlert(pIntent);
	        } else if (startedWith == Main.STARTWITH_GCM) {
	            String tagAddr = pIntent.getStringExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS");
	            if (TagManager.hasTag(tagAddr) && TagManager.getTag(tagAddr) != null) {
	        	webSearchMeNotiAlert(TagManager.getTag(tagAddr).getName(), tagAddr);
	            }
	        }
	    }
	    Application.getPendingIntents().clear();
	}	
	
	// The receiver is registered here and unregistered in onPause, so broadcasts update the list
	// only while the fragment is resumed.
	getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	// The list is reloaded on every resume so tags added or deleted on other screens show up.
	loadTags();
    }
    
    /**
     * closes the application while pressing BackKey at Home view
     */
    public void onBackPressed() {
	getActivity().finish();
    }
    
    /**
     * unregisters the BroadcastReceiver
     */
    public void onPause() {
	super.onPause();
	getActivity().unregisterReceiver(mGattUpdateReceiver);
    }
    
    /**
     * activates menu features in an action bar
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    /**
     * inflates views required at Home view and sets up the action bar
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tags, container, false);
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.title_actionbar_fobo);
        actionBar.setSubtitle(null);
        
        listView = (ListView) rootView.findViewById(R.id.tagList);
        registerForContextMenu(listView);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
	    @Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    getActivity().openContextMenu(v);
		}
	});
        
        tView = (TextView) rootView.findViewById(R.id.tagNoitem);
        return rootView;
    }
    /**
     * inflates an option menu at Home view, and assigns it as a private member cOptionMenu
     * @param menu
     * @param inflater
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	// The menu is cleared before inflating so the home items do not stack onto items left by
	// another fragment.
	menu.clear();
	cOptionMenu = menu;
	inflater.inflate(R.menu.home, menu);
    }
    
    /**
     * handles the items of the option menu
     * @param item
     */
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean hasConsumed = true;
        switch (item.getItemId()) {                                
		case R.id.home_addTag:
		  // With Bluetooth off, the user is asked to enable it first; a successful result then
		  // starts the scanner from onActivityResult.
		  if (!Device.isBluetoothEnabled()) {
		      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	              startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_LE);
		  } else {
		      Intent intent = new Intent(Application.getContext(), ZBarScannerActivity.class);
		      // The scanner is limited to one symbology by the SCAN_MODES value.
		      intent.putExtra("SCAN_MODES", new int[] { 64 });
		      startActivityForResult(intent, REQUEST_CODE_SCANQRCODE);
		  }
		  break;
		case R.id.home_setting:
		    Intent intent = new Intent(Application.getContext(), GeneralSettings.class);
		    startActivity(intent);
		    // falls through to the default handling
		default:
		    hasConsumed = super.onOptionsItemSelected(item);
        }
        
        return hasConsumed;
    }
    
    /**
     * shows the add-tag item if the device supports BLE
     * @param menu
     */
    public void onPrepareOptionsMenu(Menu menu) {
	// The add-tag item is only made visible, never hidden, here; it keeps the visibility set
	// elsewhere when the device has no LE.
	if (Device.hasLe()) {
	    cOptionMenu.findItem(R.id.home_addTag).setVisible(true);
	}
    }
    
    /**
     * handles the results of the QrCode scanner and of the Bluetooth enable request
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	// Cancelled results show a toast only for the two known request codes; message 0 means an
	// unknown code, and nothing is shown.
	if (resultCode != Activity.RESULT_OK) {
	    int message = 0;
	    
	    if (requestCode == REQUEST_CODE_SCANQRCODE ) {
		message = R.string.toast_tag_cancelScan;
	    } else if (requestCode == REQUEST_CODE_ENABLE_LE) {
		message = R.string.toast_ble_disabled;
	    }
	    
	    if (message != 0) {
	        Toast.makeText(Application.getContext(), message, Toast.LENGTH_SHORT).show();
	    }
	} else {
	    if (requestCode == REQUEST_CODE_SCANQRCODE) {
		String dataQRCode = data.getStringExtra("SCAN_RESULT");
		// Only codes exactly QRCODE_LENGTH characters long, for example 16, open the tag form;
		// null or any other length shows the invalid-code toast.
		if (dataQRCode != null && dataQRCode.length() == QRCODE_LENGTH) {
		    Fragment tagDetail = new TagForm();    
		    // The scanner extras, including SCAN_RESULT, become the arguments of the new TagForm.
		    tagDetail.setArguments(data.getExtras());
	            
	            FragmentManager fm = ((Activity) Application.getContext()).getFragmentManager();
	            fm.beginTransaction().replace(R.id.content_frame, tagDetail, null).addToBackStack(null).commit();
		} else {
		    Toast.makeText(Application.getContext(), R.string.alert_qrcode_notValid, Toast.LENGTH_SHORT).show();
		}
	    } else if (requestCode == REQUEST_CODE_ENABLE_LE) {
		Intent intent = new Intent(Application.getContext(), ZBarScannerActivity.class);
	        intent.putExtra("SCAN_MODES", new int[] { 64 });
	        startActivityForResult(intent, REQUEST_CODE_SCANQRCODE);
	    }
	}
    }
    
    /**
     * inflates the function menu for a clicked list view item and shows the groups fitting the tag's state
     * @param menu
     * @param v
     * @param menuInfo
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	super.onCreateContextMenu(menu, v, menuInfo);
	String itemColAddr = getContextMenuBluetoothLeItemAddress((AdapterView.AdapterContextMenuInfo) menuInfo);
	TagLe tagBle = TagManager.getTag(itemColAddr);
	if (tagBle == null) {
	    Toast.makeText(getActivity(), R.string.toast_ble_notInitiated, Toast.LENGTH_LONG).show();
	} else {
	    MenuInflater inflater = getActivity().getMenuInflater();
	    menu.setHeaderTitle(getString(R.string.title_context_functions));
	    inflater.inflate(R.menu.cntx_tagfunctions, menu);
	    
	    // The function object is rebuilt from the stored id when it is missing, so later calls
	    // such as getFunction().clear() have an object to act on.
	    if (tagBle.getFunction() == null) {
		tagBle.setFunction(tagBle.getFunctionId());
	    }
	    
	    int funcId = tagBle.getFunctionId();
	    // Function ids 4, 2 and 6 are the ones the context menu can set through do-not-move,
	    // prompt and webSearchMe; a tag with one of them only gets the clear group, plus the
	    // webSearchMe group when the id is 6.
	    if (funcId != Tags.FUNCTION_DONTMOVEME && funcId != Tags.FUNCTION_PROMPTME && funcId != Tags.FUNCTION_WEBSEARCHME) {
		menu.setGroupVisible(R.id.tag_alwaysFunctions, true);
		menu.setGroupVisible(R.id.tag_clearFunctions, false);
		menu.setGroupVisible(R.id.tag_webSearchMeFunctions, false);
		if (tagBle.isConnected()) {
		    menu.setGroupVisible(R.id.tag_connectedFunctions, true);
		    menu.setGroupVisible(R.id.tag_disconnectedFunctions, false);
		    menu.findItem(R.id.tag_disconnectMe).setVisible(false);
		} else {
		    menu.setGroupVisible(R.id.tag_connectedFunctions, false);
		    menu.setGroupVisible(R.id.tag_disconnectedFunctions, true);
		    if (!tagBle.isMax()) {
			// sadece max tag'ler webSearchMe fonksiyonunu kullanabilir
			menu.findItem(R.id.tag_webSearchMe).setVisible(false);
		    }
		}
	    } else {
		menu.setGroupVisible(R.id.tag_alwaysFunctions, false);
		menu.setGroupVisible(R.id.tag_connectedFunctions, false);
		menu.setGroupVisible(R.id.tag_disconnectedFunctions, false);
		
		menu.setGroupVisible(R.id.tag_clearFunctions, true);
		if (funcId == Tags.FUNCTION_WEBSEARCHME) {
		    menu.setGroupVisible(R.id.tag_webSearchMeFunctions, true);
		} else {
		    menu.setGroupVisible(R.id.tag_webSearchMeFunctions, false);    
		}
		
		CharSequence itemTitle = menu.findItem(R.id.tag_clearFunction).getTitle();
		// The clear item's title gets the label of the active function appended, so funcId must be
		// a valid index into Tags.FUNCTION_LABELS.
		itemTitle = itemTitle + " " + Tags.FUNCTION_LABELS[funcId];
		menu.findItem(R.id.tag_clearFunction).setTitle(itemTitle);
	    }
	}
    }
    
    /**
     * applies the selected tag function, returns true if this consumed by app
     * @param item
     */
    public boolean onContextItemSelected(MenuItem item) {
	boolean hasConsumed = false;
	sTagLeAddress = getContextMenuBluetoothLeItemAddress((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());
	
	// The row view is looked up before the tag is checked, so the selected row has to be on
	// screen.
	TextView tagFunctionLabel = (TextView) listView.findViewWithTag(sTagLeAddress).findViewById(R.id.tagFunctionLabel);
	TagLe bleTag = TagManager.getTag(sTagLeAddress);
	if (bleTag == null) {
	    hasConsumed = false;    
	} else {
	    ContentValues data = new ContentValues();
	    data.put("mac_address", sTagLeAddress);
	    Fragment webSMap;
	    Bundle bundle;
	    switch (item.getItemId()) {
	    case R.id.tag_fineMe:
	    
	        // Find-me sets function 3 in memory only; no "tag_function" is put, so the database
	        // row is not changed.
	        bleTag.setFunction(Tags.FUNCTION_FINDME);
	        bundle = new Bundle();
	        bundle.putString("mac_address", sTagLeAddress);
	        
	        // Vehicle tags open a photo; others open the radar when connected and the map when
	        // not.
	        if (bleTag.getType().equals("Vehicle")) {
	            homeFragment.openPhoto(sTagLeAddress);
	        } else {
	            Fragment tagFindMe;
	
	            if (bleTag.isConnected()) {
	    		tagFindMe = new TagFindMeRadar();
	            } else {
	               tagFindMe = new TagFindMeMap();
	            }
	
	            tagFindMe.setArguments(bundle);
	            
	            FragmentManager fm = ((Activity) Application.getContext()).getFragmentManager();
	            fm.beginTransaction().replace(R.id.content_frame, tagFindMe, null).addToBackStack(null).commit();
	        }
	        
	        hasConsumed = true;
	        break;
	    case R.id.tag_promptMe:
	        bleTag.setFunction(Tags.FUNCTION_PROMPTME);
	        tagFunctionLabel.setText(Tags.FUNCTION_LABELS[Tags.FUNCTION_PROMPTME]);
	        data.put("tag_function", Tags.FUNCTION_PROMPTME);
	        hasConsumed = true;
	        break;
	    case R.id.tag_donotMoveMe:
	        bleTag.setFunction(Tags.FUNCTION_DONTMOVEME);
	        ((DoNotMoveMe) bleTag.getFunction()).clearMoveHistory();
	        tagFunctionLabel.setText(Tags.FUNCTION_LABELS[Tags.FUNCTION_DONTMOVEME]);
	        data.put("tag_function", Tags.FUNCTION_DONTMOVEME);
	        hasConsumed = true;
	        break;
	    case R.id.tag_sosMe:
	        ActionBar actionBar = getActivity().getActionBar();
	        // The second action bar tab is selected before SosControl replaces the content.
	        actionBar.selectTab(actionBar.getTabAt(1));
	        
	        bundle = new Bundle();
	        bundle.putString("mac_address", sTagLeAddress);
	        Fragment sosControl = new SosControl();
	        sosControl.setArguments(bundle);
	        FragmentManager fm = ((Activity) Application.getContext()).getFragmentManager();
	        fm.beginTransaction().replace(R.id.content_frame, sosControl, null).addToBackStack(null).commit();
	        
	        hasConsumed = true;
	        break;
	    case R.id.tag_webSearchMe:
	        // webSearchMe is only turned on after the user confirms; enableWebsearchFunc stores it
	        // and reloads the list.
	        Prompt.show(R.string.prompt_title_websearchme, R.string.prompt_message_enableWebsearchme, 
	   		R.string.prompt_button_yes, R.string.prompt_button_no,
	   		new DialogInterface.OnClickListener() { //yes
	   		    
			    @Override
			    public void onClick(DialogInterface dialog, int which) {	
				enableWebsearchFunc(sTagLeAddress, true);
			    }
			}, 
	   		new DialogInterface.OnClickListener() { //no
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			    }
			});

	        hasConsumed = true;
	        break;
	    case R.id.tag_webSearchMe_Map:
	        // Opening the webSearchMe map sets function 6 in memory without writing it to the
	        // database.
	        bleTag.setFunction(Tags.FUNCTION_WEBSEARCHME);
	        bundle = new Bundle();
	        bundle.putString("mac_address", sTagLeAddress);
	        webSMap = new WebSearchMeMap();
	        webSMap.setArguments(bundle);
	        FragmentManager fm2 = ((Activity) Application.getContext()).getFragmentManager();
	        fm2.beginTransaction().replace(R.id.content_frame, webSMap, null).addToBackStack(null).commit();
	        
	        hasConsumed = true;
	        break;
	    case R.id.tag_clearFunction:
	        bleTag.getFunction().clear();
	        tagFunctionLabel.setText(Tags.FUNCTION_LABELS[Tags.FUNCTION_NONE]);
	        data.put("tag_function", Tags.FUNCTION_NONE);
	        hasConsumed = true;
	        break;
	    case R.id.tag_disconnectMe:
	        bleTag.disconnect();
	        hasConsumed = true;
	        break;
	    default:
	        // Unhandled items return at once, skipping the database update below.
	        return super.onContextItemSelected(item);
	    }
	    
	    // The map always holds "mac_address", so a size above one means a case also put
	    // "tag_function"; only the prompt, do-not-move and clear cases store a function, and the
	    // others leave the database row alone.
	    if (data.size() > 1) {
		tags.update(data, "mac_address = ?", new String[] {sTagLeAddress});
	    }
	}
	return hasConsumed;
    }
   
    /**
     * opens the tag form, the safe zone list or the move list of the picked tag
     * @param tag
     * @param which
     */
    public void onPick(String tag, int which) {
	String[] tagSplit = tag.split("_");
	// Picker tags look like "setting_<address>"; the part after the first underscore is the tag
	// address.
	if (PICKER_SETTING.indexOf(tagSplit[0]) == 0) {
	    Bundle data = new Bundle();
	    data.putLong("app_tag_id", TagManager.getTag(tagSplit[1]).getId());
	    data.putString("mac_address", TagManager.getTag(tagSplit[1]).getAddress());
	    data.putString("airpair", TagManager.getTag(tagSplit[1]).getAirpair());
	    // which 0 opens the tag form, 1 the safe zone list, and any other value the move list.
	    if (which == 0) {
		Fragment tagForm = new TagForm();    
		tagForm.setArguments(data);
	        
	        FragmentManager fm = ((Activity) Application.getContext()).getFragmentManager();
	        fm.beginTransaction().replace(R.id.content_frame, tagForm, null).addToBackStack(null).commit();
	    } else if (which == 1) {
	        Fragment szList = new TagSZList();
	        szList.setArguments(data);
	        
	        FragmentManager fm = ((Activity) Application.getContext()).getFragmentManager();
	        fm.beginTransaction().replace(R.id.content_frame, szList, null).addToBackStack(null).commit();
	    } else {
		Fragment mvList = new TagMVList();
		mvList.setArguments(data);
		
		FragmentManager fm = ((Activity) Application.getContext()).getFragmentManager();
	        fm.beginTransaction().replace(R.id.content_frame, mvList, null).addToBackStack(null).commit();
	    }
	}
    }
    
    /**
     * remembers the selected coverage
     * @param tag
     * @param which
     */
    public void onItemClick(String tag, int which) {
	// The coverage choice is kept until the positive button applies it or the negative button
	// discards it.
	whichCoverage = which;
    }
    
    /**
     * applies the selected coverage to the tag
     * @param tag
     * @param which
     */
    public void onPositiveButtonClick(String tag, int which) {
	if (whichCoverage != null) {
	    // The tag address is the part after the underscore of the picker tag, as in
	    // "coverage_<address>".
	    TagManager.getTag(tag.split("_")[1]).getDistance().setCoverage(whichCoverage);
	    // Resetting to null keeps a later positive click without a new choice from applying an old
	    // value.
	    whichCoverage = null;
	}
    }
    
    /**
     * discards the selected coverage
     */
    @Override
    public void onNegativeButton(String tag, int which) {
	whichCoverage = null;
    }
    
    /**
     * shows either the list or the empty view
     */
    private void listViewToggle() {
	// The empty-state text and the list are never visible at the same time.
	if (tAdapter.isEmpty()) {
	    tView.setVisibility(View.VISIBLE);
	    listView.setVisibility(View.INVISIBLE);
	} else {
	    tView.setVisibility(View.INVISIBLE);
	    listView.setVisibility(View.VISIBLE);
	}
    }
    
    /**
     * enables or disables the webSearchMe function of a tag and stores it in database
     */
    private void enableWebsearchFunc(String tagAddr, boolean status) {
	ContentValues data = new ContentValues();
	data.put("mac_address", tagAddr);
	// Turning webSearchMe on stores function 6 with is_active 2; turning it off stores function 1
	// with is_active 1.
	if (status) {
	    TagManager.getTag(tagAddr).setFunction(Tags.FUNCTION_WEBSEARCHME);
	    data.put("tag_function", Tags.FUNCTION_WEBSEARCHME);
	    data.put("is_active", Tags.STATUS_LOST);
	} else {
	    TagManager.getTag(tagAddr).setFunction(Tags.FUNCTION_NONE);
	    data.put("tag_function", Tags.FUNCTION_NONE);
	    data.put("is_active", Tags.STATUS_ACTIVE);
	}
	
	tags.update(data, "mac_address = ?", new String[] {tagAddr});
	// The list is reloaded so the row shows the new function and state.
	loadTags();
    }
    
    /**
     * shows the current tag's row as active
     */
    private void changeViewState() {
	// Rows that are not on screen are skipped.
	View view = listView.findViewWithTag(cTagLeAddress);
	if (view != null) {
	    tAdapter.setAlphaForView(view, PairedTags.ALPHA_OPAQUE);
	    listView.findViewWithTag(cTagLeAddress).findViewById(R.id.btrLevel).setVisibility(ImageView.VISIBLE);
	    listView.findViewWithTag(cTagLeAddress).findViewById(R.id.tagDisTimeLabel).setVisibility(TextView.INVISIBLE);
	}
    }
    
    private void addAlertedTag(String tagAddr) {
	alertedTags.add(tagAddr);
    }
    
    private void removeAlertedTag(String tagAddr) {
	// Only one occurrence is removed per call, so a tag added twice needs two removals.
	if(alertedTags.contains(tagAddr)) {
	    alertedTags.remove(tagAddr);
	}
    }
    
    /**
     * returns true if an alert of the tag is currently shown
     */
    private boolean isTagAlerted(String tagAddr) {
	if (alertedTags.isEmpty() || !alertedTags.contains(tagAddr)) {
	    return false;
	} else {
	    return true;
	}
    }
    
    /**
     * loads all tags from database into the list
     */
    private void loadTags() {	
	// Each load fetches a new cursor and builds a new adapter, so earlier row views and adapter
	// state are replaced.
	localTags = tags.fetchAll();
	
	tAdapter = new PairedTags(Application.getContext(), localTags, false);
	tAdapter.setFragmentContainer(this);
	listView.setAdapter(tAdapter);
	
	listViewToggle();
    }
    
    /**
     * returns the MAC address of the list item the context menu belongs to
     */
    private String getContextMenuBluetoothLeItemAddress(AdapterView.AdapterContextMenuInfo info) {
	// The adapter item at the clicked position is a cursor placed on that row, and its mac_address
	// column gives the address.
	Cursor selectedItem = (Cursor) listView.getAdapter().getItem(info.position);
	return selectedItem.getString(selectedItem.getColumnIndex("mac_address"));
    }
    
    /**
     * returns the IntentFilter of the actions handled by mGattUpdateReceiver
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
	// These actions must match the ones tested in mGattUpdateReceiver; an action left out here
	// never reaches it.
	final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norrarix.services.bluetoothle.ACTION_CHARACTERISTIC_CHANGED");
        intentFilter.addAction("com.norrarix.services.bluetoothle.ACTION_CHARACTERISTIC_READ");
        intentFilter.addAction("com.norrarix.services.bluetoothle.ACTION_CHARACTERISTIC_WRITTEN");
        intentFilter.addAction("com.norrarix.services.bluetoothle.ACTION_DESCRIPTOR_WRITTEN");
        intentFilter.addAction("com.norrarix.services.bluetoothle.ACTION_DESCRIPTOR_READ");
        intentFilter.addAction("com.norrarix.services.bluetoothle.ACTION_CONNECTION_STATE_CHANGED");
        intentFilter.addAction("com.norrarix.services.bluetoothle.ACTION_RELIABLE_WRITE_COMPLETED");
        intentFilter.addAction("com.norrarix.services.bluetoothle.ACTION_SERVICE_DISCOVERY_FINISHED");
        intentFilter.addAction("com.norrarix.services.bluetoothle.ACTION_REMOTE_RSSI_READ");
        intentFilter.addAction("com.norrarix.utils.TagLe.ACTION_TAG_PAIRED");
        intentFilter.addAction("com.norrarix.utils.TagLe.ACTION_TAG_INFORM");
        intentFilter.addAction("com.norrarix.resources.ACTION_NOTIFICATION_RECEIVED");
	    
	return intentFilter;
    }
    
    /**
     * shows an alert for tilt, connection state and safe zone events of a tag
     */
    private void startNotificationAlert(Intent intent) {
	String message = null;
	String tagAddr = intent.getStringExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS");
	// The tag is looked up before the alert check, so tagAddr must belong to a tag the TagManager
	// knows.
	String tagName = TagManager.getTag(tagAddr).getName();
	
	// Only one alert is shown per tag at a time; the address stays in alertedTags until a
	// dialog button removes it, and any intent for that tag arriving before then is ignored.
	if (!isTagAlerted(tagAddr)) {
	   
	    if (intent.hasExtra("com.norrarix.utils.TagLe.EXTRA_TILT_STATE")) {
		message = String.format(Application.getStringResourceById(R.string.alert_tag_moved), tagName);
	    } else if (intent.hasExtra("com.norrarix.utils.TagLe.EXTRA_CONNECTION_STATE")) {
		// tag disconnect'lenmis ise
		if (intent.getIntExtra("com.norrarix.utils.TagLe.EXTRA_CONNECTION_STATE", -1) == TagLe.STATE_DISCONNECTED || 
			intent.getIntExtra("com.norrarix.utils.TagLe.EXTRA_CONNECTION_STATE", -1) == TagLe.STATE_FAR) {
		    // The mode check runs before any message is built, so a mode-1 tag never raises a
		    // disconnect or getting-far alert and is never marked as alerted.
		    if (TagManager.getTag(tagAddr).getMode() == Tags.MODE_SILENT) {
			// tag demand modundayken baglanip kopmis ise islemi iptal et
			return;
		    }
		    
		    if (intent.getIntExtra("com.norrarix.utils.TagLe.EXTRA_CONNECTION_STATE", -1) == TagLe.STATE_DISCONNECTED) {
			message = String.format(Application.getStringResourceById(R.string.alert_tag_disconnected), tagName);
		    } else {
			message = String.format(Application.getStringResourceById(R.string.alert_tag_gettingFar), tagName);
		    }
		    // Vehicle tags get a two-button prompt offering a photo instead of the plain alert,
		    // and return early so the shared IAlert below is not shown as well.
		    if (TagManager.getTag(tagAddr).getType().equals("Vehicle")) {
			addAlertedTag(tagAddr);
			
			Prompt.show(R.string.alert_title_info, message,
				R.string.prompt_button_dismiss, R.string.prompt_button_takePhoto,
				new DialogInterface.OnClickListener() {

				    @Override
				    public void onClick(DialogInterface dialog, int which) {
					removeAlertedTag(tagAddr);
					AudioPlayer.stop();
					dialog.dismiss();
				    }
				}, new DialogInterface.OnClickListener() {

				    @Override
				    public void onClick(DialogInterface dialog, int which) {
					removeAlertedTag(tagAddr);
					AudioPlayer.stop();
					dialog.dismiss();
					homeFragment.startCamera(tagAddr);
				    }
				});
			return;
		    }
		} else if (intent.getIntExtra("com.norrarix.utils.TagLe.EXTRA_CONNECTION_STATE", -1) == TagLe.STATE_DISCOVERED) {
		    message = String.format(Application.getStringResourceById(R.string.notification_message_tagDiscovered), tagName);
		} else {
		    // A connection state other than 0, 13 or 12 on a tag with function id 6 asks whether
		    // to turn webSearchMe off instead of showing the connected alert.
		    if (TagManager.getTag(tagAddr).getFunctionId() == Tags.FUNCTION_WEBSEARCHME) {
			disableWebsearchmePrompt(tagAddr);
			return;
		    } else {
			message = String.format(Application.getStringResourceById(R.string.alert_tag_connected), tagName);
		    }
		}
	    } else if (intent.hasExtra("com.norrarix.utils.TagLe.EXTRA_SAFEZONE_TRANSITION")) {
		// Only transition value 2 produces a message; any other safe-zone value leaves message
		// null and nothing is shown.
		if (intent.getIntExtra("com.norrarix.utils.TagLe.EXTRA_SAFEZONE_TRANSITION", -1) == Geofence.GEOFENCE_TRANSITION_EXIT) {
		    message = String.format(Application.getStringResourceById(R.string.alert_tag_outOfSZ), tagName);
		}
	    }
	    
	    // message is still null when no branch matched, and then no alert is shown and the tag is
	    // not marked as alerted.
	    if (message != null) {
		addAlertedTag(tagAddr);
		IAlert.show(Application.getStringResourceById(R.string.alert_title_info), message, new DialogInterface.OnClickListener() {
	
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			removeAlertedTag(tagAddr);
			AudioPlayer.stop();
		        dialog.dismiss();
		    }
		});
	    }
	}
    }
    
    /**
     * shows an alert that a webSearchMe tag has been found
     */
    private void webSearchMeNotiAlert(String tagName, final String tagAddr) {
	// bir tag icin sadece bir alert gosterilmeli
	if (!isTagAlerted(tagAddr)) {
	    // The webSearchMe alert is shown only while the tag's function id is 6.
	    if (Tags.FUNCTION_WEBSEARCHME == TagManager.getTag(tagAddr).getFunctionId()) {
		
		String message =  String.format(Application.getStringResourceById(R.string.alert_tag_webSearchMe), tagName);
		if (message != null) {
		    addAlertedTag(tagAddr);
		    Prompt.show(R.string.prompt_title_websearchme, 
		            message, 
			    R.string.prompt_button_showMap, R.string.prompt_button_dismiss, 
			    new DialogInterface.OnClickListener() {
				  
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
					Bundle bundle = new Bundle();
					bundle.putString("mac_address", tagAddr);
					
					Fragment webSMAP;
					webSMAP = new WebSearchMeMap();
					webSMAP.setArguments(bundle);
					
					FragmentManager fm = ((Activity) Application.getContext()).getFragmentManager();
					fm.beginTransaction().replace(R.id.content_frame, webSMAP, null).addToBackStack(null).commit();
					// Choosing the map or dismissing frees the tag for new alerts.
					removeAlertedTag(tagAddr);
				    }
				}, 
			    new DialogInterface.OnClickListener() {
	
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
					removeAlertedTag(tagAddr);
					AudioPlayer.stop();
					dialog.dismiss();
				    }
				});
		}
	    }
	}
    }
    
    /**
     * asks whether the webSearchMe function of a tag should be disabled
     */
    private void disableWebsearchmePrompt(final String tagAddr) {
	Prompt.show(R.string.prompt_title_websearchme, 
	    R.string.prompt_message_disableWebsearchme,
	    R.string.prompt_button_yes, R.string.prompt_button_no, 
	    new DialogInterface.OnClickListener() { // yes
			        
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			// Yes stores function 1 and is_active 1 for the tag, then stops the sound.
			enableWebsearchFunc(tagAddr, false);
			AudioPlayer.stop();
		    }
		}, 
	    new DialogInterface.OnClickListener() { // no
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			AudioPlayer.stop();
			dialog.dismiss();
		    }
		});
    }
}
