/*
 * Shows a find-me radar for one tag: a bar image that follows the tag's signal strength and a
 * button that makes the tag beep. The tag address comes from the "mac_address" argument, and the
 * live tag object is looked up in TagManager each time it is needed. While the fragment is
 * resumed, a broadcast receiver listens for characteristic and connection-state broadcasts of that
 * address and sets the bar drawable from the RSSI level, or to the no-bar image on disconnect. The
 * beep button toggles a Timer that asks the tag's FindMe function to beep once a second; the timer
 * is cancelled when toggled off or when the view is destroyed.
 */
package com.norrarix.fragments;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norrarix.R;
import com.norrarix.tablegateways.Tags;
import com.norrarix.tag.functions.FindMe;
import com.norrarix.tag.properties.Proximity;
import com.norrarix.tag.properties.TagUUIDs;
import com.norrarix.utils.Application;
import com.norrarix.utils.FormFragment;
import com.norrarix.utils.TagLe;
import com.norrarix.utils.TagManager;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TagFindMeRadar extends FormFragment {
	
	//OWN PROPERTIES
	private static final long TIMER_PERIOD = 1000;
	/**
	 * The first beep comes 100 ms after the button is pressed, then one every TIMER_PERIOD ms.
	 */
	private static final long TIMER_DELAY = 100;
	/**
	 * Prefix of drawable names; the bar level or Proximity.RSSI_NOBAR is appended and the result
	 * is resolved as a drawable resource by name.
	 */
	public static final String DRAWABLE_FINDME_BAR = "fbar_";
	private ImageView tag_fbarLevel;
	private ImageView tag_beep;
	/**
	 * Running only while isBeepActivated is true; both the toggle and onDestroyView check that
	 * flag before cancelling it.
	 */
	private Timer beepTimer;
	private boolean isBeepActivated = false;
	private String cTagLeAddress;

	protected final static String TAG = "Fragment.TagFindMe";

	/**
     * Initialisation of the fragment. Reads the tag address from the arguments
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.cTagLeAddress = this.getArguments().getString("mac_address");
    }
    
    /**
     * Create the view of the fragment. Fill the layout with data of the tag
     */
    @Override
    public View onCreateView(
        final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_findme, container, false);

        ActionBar actionBar = getActivity().getActionBar();
    	actionBar.setHomeButtonEnabled(false);
    	actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setDisplayShowTitleEnabled(true);
    	actionBar.setTitle(R.string.title_actionbar_tagFindMe);
    	actionBar.setSubtitle(R.string.title_actionbar_tagFindMeRadarView);
        
        this.tag_fbarLevel = (ImageView) v.findViewById(R.id.tag_fbarLevel);
        this.tag_beep = (ImageView) v.findViewById(R.id.tag_beep);
        
        this.tag_beep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Cancelling drops the scheduled task; a beep already in progress may still
				// finish.
				if(isBeepActivated)
				{
					tag_beep.setImageResource(R.drawable.fbeep_off);
					beepTimer.cancel();
					isBeepActivated = false;
				}
				else
				{
					tag_beep.setImageResource(R.drawable.fbeep_on);
					// A fresh Timer is needed on each activation because a cancelled Timer rejects
					// new tasks with IllegalStateException.
					beepTimer = new Timer("TagFindMe");
					// The task runs on the Timer's own thread, not the UI thread, and fetches the
					// tag again on each tick.
					beepTimer.schedule(new TimerTask() {
					    @Override
					    public void run() {
					    	// 3 is the function id of the FindMe function; a tag that TagManager let go
					    	// meanwhile is not beeped
					    	TagLe bleTag = TagManager.getTag(cTagLeAddress);
					    	if(null != bleTag && Tags.FUNCTION_FINDME == bleTag.getFunctionId())
					    	{
					    		((FindMe)bleTag.getFunction()).setBeep();
					    	}
					    }
					}, TIMER_DELAY, TIMER_PERIOD);
					
					isBeepActivated = true;
				}
			}
		});
        
        this.thumbnail = (ImageView) v.findViewById(R.id.tagPhoto);
        // This lookup has no null check, so the tag must be held by TagManager when the view is
        // created.
        this.loadPhotoToFrame(TagManager.getTag(cTagLeAddress).getAirpair());
        
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so the bar does not update
        // while the fragment is paused; the two calls must stay paired because unregistering a
        // receiver that is not registered throws.
        this.getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        this.getActivity().unregisterReceiver(mGattUpdateReceiver);
    }
    
    @Override
    public void onDestroyView() {
    	// Only cancels when beeping is on. Otherwise beepTimer may be null or already cancelled.
    	// A new view starts with beeping off.
    	if(this.isBeepActivated)
    	{
    		this.beepTimer.cancel();
    		this.isBeepActivated = false;
    	}

    	super.onDestroyView();
    }

    /**
     * Handler of the broadcasts: RSSI level changes and disconnection of the tag
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            
            // Only broadcasts of this tag's address update the radar.
            if(cTagLeAddress.equals(intent.getStringExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS")))
            {
            	// The tag is fetched for each broadcast; if TagManager no longer holds it, the
            	// broadcast is ignored.
            	TagLe bleTag = TagManager.getTag(cTagLeAddress);
            	if(null != bleTag)
            	{
		            if ("com.norrarix.services.bluetoothle.ACTION_CHARACTERISTIC_CHANGED".equals(action)) {
		            	
		            	// Only the RSSI level characteristic moves the bar; other characteristic
		            	// changes of the same tag are ignored.
		            	if(bleTag.isEqualCharacteristic(intent.getExtras(),TagUUIDs.SIGNAL_STRENGTH_CHARACTERISTIC_RSSI_LEVEL)) {
		            		// For example, a bar value of 3 gives the name "fbar_3", which is then
		            		// resolved to a drawable id.
		            		String drawable = DRAWABLE_FINDME_BAR+TagManager.getTag(cTagLeAddress).getRssi().getBarFromBasicRssiRange();
		            		tag_fbarLevel.setImageResource(Application.getResourceIdentifierByName(drawable,"drawable"));
		            	}
		            	
		            } else if("com.norrarix.services.bluetoothle.ACTION_CONNECTION_STATE_CHANGED".equals(action)) {
		            	// state 0 means disconnected
		            	if(BluetoothProfile.STATE_DISCONNECTED == intent.getIntExtra("com.norrarix.services.bluetoothle.EXTRA_STATE",-1)) {
		            		String drawable = DRAWABLE_FINDME_BAR+Proximity.RSSI_NOBAR;
		            		tag_fbarLevel.setImageResource(Application.getResourceIdentifierByName(drawable,"drawable"));
		            	}
		            }
            	}
            }
        }
    };

    /**
     * Construction of the filter to make accessible the two broadcast messages:
     * Characteristic Changed
     * Connection State Changed
     * @return the instance of the IntentFilter
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // These two actions are the ones onReceive tests for; an action added here without a
        // matching branch there would be received and ignored.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norrarix.services.bluetoothle.ACTION_CHARACTERISTIC_CHANGED");
        intentFilter.addAction("com.norrarix.services.bluetoothle.ACTION_CONNECTION_STATE_CHANGED");
        return intentFilter;
    }
}
