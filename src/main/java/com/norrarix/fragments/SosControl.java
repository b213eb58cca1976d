/*
 * Drives the SOS screen from one static flag, isActivated: toggleSosView flips the flag and
 * switches the overlay, icon and keep-screen-on flag, and toggleSosFunction then starts or stops
 * SosController according to the new value. A countdown sets the flag and shows the overlay first,
 * but starts the service only when countDownRunnable reaches zero or the watched tag disconnects.
 * The flag is also saved in instance state and used on creation to resync with a service that is
 * already running. The Bluetooth receiver is registered in onResume and removed in onPause.
 */
package com.norrarix.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrarix.R;
import com.norrarix.dialogs.Alert;
import com.norrarix.dialogs.Prompt;
import com.norrarix.listeners.AR;
import com.norrarix.resources.Help;
import com.norrarix.services.SosController;
import com.norrarix.utils.Application;
import com.norrarix.utils.Device;
import com.norrarix.utils.TagManager;

/**
 * Screen that arms SOS, either straight away with the trigger button or after a 15 or 30 minute
 * countdown. It also watches the Bluetooth connection of one tag so that tag's drop during a
 * countdown turns SOS on at once.
 */
public class SosControl extends Fragment {
	
	protected static final String STATE_KEY_SOSACTIVATED 						= "activated";
	protected static final String TAG 											= "Fragment.Sos";
    
	/**
	 * Static, so it outlives this fragment and is shared by every instance; true while SOS is on
	 * or a countdown is running.
	 */
	private static boolean isActivated 											= false; 

	private RelativeLayout mainL, timerL 										;
	private Handler handler;
	/**
	 * Seconds left in the countdown; above zero only while one is pending, which the Bluetooth
	 * receiver relies on.
	 */
	private int sosTimerSeconds 												= 0;
	/**
	 * Address from the mac_address argument; stays null without it, so no disconnect can match.
	 */
	private String watchedTagAddress;
	
	private ImageButton triggerSos;
	
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved as well because a new process starts the static flag at false.
		outState.putBoolean(STATE_KEY_SOSACTIVATED, isActivated);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState != null) {
			isActivated = savedInstanceState.getBoolean(STATE_KEY_SOSACTIVATED, false);
		}
		// If the service is already running, it is synced here, once the view exists.
		if (Device.App.isServiceRunning(SosController.class.getName()) ) {
			// With the flag true this resets the timer text and calls startService again; with it
			// false it stops the running service.
			toggleSosFunction();
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (isActivated) {
			// Restores the overlay when SOS or a countdown was already active.
			showTimerView();
		} 
		
		// Must stay paired with the unregister in onPause, so broadcasts arrive only while the
		// screen is in the foreground.
		getActivity().registerReceiver(mGattReceiver, makeGattStatusIntentFilter());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mGattReceiver);
	}
	
	@Override
	public void onDetach() {	
		super.onDetach();
		
		if (isActivated) {
			// Flips the flag back to false and cancels pending ticks; the service itself is not
			// stopped here.
			toggleSosView();
			handler.removeCallbacks(countDownRunnable);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View rootView = inflater.inflate(R.layout.fragment_soscontrol, container, false);
		
		// set up a ui handler for countdown activity
		handler = new Handler();
		
		
		// set up action bar
		final ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.title_actionbar_sosControl);
		actionBar.setSubtitle(R.string.title_actionbar_sosTrigger);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		mainL = (RelativeLayout) rootView.findViewById(R.id.mainLayout);
		timerL = (RelativeLayout) rootView.findViewById(R.id.timerLayout);
		TextView disableSosTxtV = (TextView) rootView.findViewById(R.id.timerBtn);
		disableSosTxtV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps on the overlay text go through the trigger button's handler; triggerSos is
				// assigned below but read only when the tap happens.
				triggerSos.performClick();
				
			}
		});
		 
		Bundle args = getArguments();
		// The countdown buttons are wired only when a tag address is passed in.
		if (args != null && args.containsKey("mac_address")) {
			watchedTagAddress = args.getString("mac_address");
		
			Button t15minTimer = (Button) rootView.findViewById(R.id.t15minTimer);
			t15minTimer.setEnabled(true);
			t15minTimer.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) { 
					((TextView) rootView.findViewById(R.id.timerText)).setText("15:00");
					// 15 minutes is 900 ticks; at one tick per 980 ms the countdown takes about
					// 882 s.
					sosTimerSeconds = 15*60;
					startCountDown();
				}
			});
		
			Button t30minTimer = (Button) rootView.findViewById(R.id.t30minTimer);
			t30minTimer.setEnabled(true);
			t30minTimer.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) { 
					((TextView) rootView.findViewById(R.id.timerText)).setText("30:00");
					sosTimerSeconds = 30*60;
					startCountDown();
				}
			});	 
		}
		
		triggerSos = (ImageButton) rootView.findViewById(R.id.btriggerSos);
		triggerSos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// SOS needs an accepted helper and enabled location. toggleSosView runs first so
				// toggleSosFunction sees the flipped flag: from off, the flag becomes true and the
				// service starts; during a countdown, it becomes false, the overlay hides and the
				// service is stopped.
				if(Help.hasAcceptedHelper()){
					if (Device.isLocationServiceEnabled()) {
							toggleSosView();
							toggleSosFunction();
					} else
						checkLocationService();
				}
				else Alert.show(R.string.alert_title_error, R.string.toast_info_noAcceptedHelperExist, TAG);
			}
		}); 
		
		if(isActivated){
			triggerSos.setImageResource(R.drawable.sos_off);
		} else {
			triggerSos.setImageResource(R.drawable.sos_on);
		}
		
		if(!Help.hasAcceptedHelper())
			Toast.makeText(Application.getContext(), 
					   R.string.toast_info_noAcceptedHelperExist, Toast.LENGTH_LONG).show();
		
		return rootView;
    }
   
	
	private void startCountDown() {
		 toggleSosView();
		 // Queues the first tick; the service is not started yet.
		 handler.postDelayed(countDownRunnable, 980);
	}
  
	
	private Runnable countDownRunnable = new Runnable() {
		@Override
		public void run() {
			// Each tick takes one second off and shows mm:ss; 900 becomes 899 and shows 14:59.
			sosTimerSeconds--;
			int minute = sosTimerSeconds / 60;
			int second = sosTimerSeconds % 60;
			
			// Skips the display once the view is gone, while the count still runs.
			if(getView()!=null && getView().findViewById(R.id.timerText)!=null)
			((TextView) getView().findViewById(R.id.timerText)).setText(String.format("%02d", minute)+":"+String.format("%02d", second));

			// At zero the flag is still true from startCountDown, so toggleSosFunction starts the
			// service; otherwise the next tick is queued.
			if(sosTimerSeconds <= 0){
				toggleSosFunction();
			}
			else 
				handler.postDelayed(countDownRunnable, 980);
			
		}
	};
	
	
	private void toggleSosFunction() {
		Intent intent = new Intent(Application.getContext(), SosController.class);
		// Resetting the seconds to zero is also what stops the Bluetooth receiver from toggling
		// again; a pending countdown tick is dropped, so it cannot start the service once more.
		sosTimerSeconds = 0;
		handler.removeCallbacks(countDownRunnable);
		((TextView) getView().findViewById(R.id.timerText)).setText("00:00");
		
		// Branches on the flag as already flipped by the caller: false stops AR and the service,
		// true vibrates for 500 ms, starts AR and starts the service.
		if(!isActivated){
			AR.stop();
			getActivity().stopService(intent);
		}
		else{
			
			((Vibrator)Application.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
			AR.getStarted();
         	getActivity().startService(intent);
		}
	}
	 
	
	private void toggleSosView() {
		if (isActivated==false) {
			isActivated = true;
			triggerSos.setImageResource(R.drawable.sos_off);
			showTimerView();
			// The screen stays on while SOS is active or counting down.
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			isActivated = false;
			triggerSos.setImageResource(R.drawable.sos_on);
			hideTimerView();
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}	 
	}
	
	 
	private void showTimerView(){			
		// Dims the main layout to 40% and the overlay background to 180 of 255, and disables the
		// trigger button beneath it.
		mainL.setAlpha(0.4f);
		triggerSos.setEnabled(false);
		timerL.getBackground().setAlpha(180);
		timerL.setVisibility(View.VISIBLE);
	}
	
	 
	private void hideTimerView(){			
				mainL.setAlpha(1);
				triggerSos.setEnabled(true);
				// INVISIBLE hides the overlay but keeps its place in the layout.
				timerL.setVisibility(View.INVISIBLE);

	}
	
	
	private void checkLocationService() {
		// Prompts only when location is off; the listener passed first opens the system location
		// settings, the one passed second cancels.
		if ( ! Device.isLocationServiceEnabled() )
		Prompt.show(
				R.string.prompt_title_locationfail, 
				R.string.prompt_message_locationDisabled, 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						getActivity().startActivity(intent);
					}
				}, 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
	}
	

	/*
	 * watch GATT connectivity for auto-disable SOS
	 */
	private final BroadcastReceiver mGattReceiver = new BroadcastReceiver() {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, intent.getAction());
        
			if ("com.norrarix.services.bluetoothle.ACTION_CONNECTION_STATE_CHANGED".equals(intent.getAction())) {
    			// A missing state extra gives -1, which matches no case.
    			final int newState = intent.getIntExtra("com.norrarix.services.bluetoothle.EXTRA_STATE", -1);
    			switch (newState) {
                	case BluetoothProfile.STATE_DISCONNECTED:
                		final String tagAddress = intent.getStringExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS");
                		// Acts only on the watched address and only if TagManager also reports the
                		// tag disconnected; with a countdown pending the flag is true, so
                		// toggleSosFunction starts the service straight away.
                		if (tagAddress.equals(watchedTagAddress) && !TagManager.getTag(tagAddress).isConnected()) {
        					// the watched tag dropped while a countdown is running
        					if (sosTimerSeconds > 0)
        						toggleSosFunction();
        				}
                		break;
    				}
                
        		}
        	}
    };
    
    
    private IntentFilter makeGattStatusIntentFilter() {
        // Matches only the connection state action the receiver reads.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norrarix.services.bluetoothle.ACTION_CONNECTION_STATE_CHANGED");
        return intentFilter;
    }

}
