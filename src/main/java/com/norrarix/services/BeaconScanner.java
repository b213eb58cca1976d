/*
 * Runs short, repeated Bluetooth LE scans in the background. onCreate builds the scan callback
 * only when Bluetooth is on, the device supports LE and the "angelMode" preference is true;
 * otherwise the service stops itself. onStartCommand schedules a repeating task. Each tick starts
 * a scan unless one is already running, and a one-shot timer stops that scan 500 ms later and
 * hands the results to processScanData. The callback's scanning flag is the state shared by the
 * two timers that keeps scans from overlapping. onTaskRemoved asks for a restart one second later,
 * and onDestroy stops scanning and releases the receiver and tag data.
 */
package com.norrarix.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.norrarix.callbacks.BluetoothLeScan;
import com.norrarix.receivers.NotificationBroadcast;
import com.norrarix.utils.Application;
import com.norrarix.utils.DLeTagManager;
import com.norrarix.utils.Device;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class BeaconScanner extends Service {
	private static final String TAG = BeaconScanner.class.getSimpleName();

	// Constants
	private static final long 	SCAN_TIMER_PERIOD = 500;
	/**
	 * 500 * 10 = 5000 ms between scan starts, so each 500 ms scan is followed by about 4.5 s
	 * without scanning.
	 */
	private static final long 	HOLD_TIMER_PERIOD = SCAN_TIMER_PERIOD * 10;
	private static final long 	TIMER_DELAY = 100;
	
	private Timer 				scanTimer;
	private ScanTimerTask 		scanTimerTask;
	
	private BluetoothAdapter 	cBluetoothAdapter;
	private BluetoothLeScan		cLeScanCallback;
	private final IBinder 		cBinder = new BeaconBinder();
	
	
	/**
	 * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired,
	 * because unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private BroadcastReceiver 	cNReceiver = new NotificationBroadcast(NotificationBroadcast.MODE_SILENT);

	// broadcast receiver mechanism
	private static IntentFilter makeNotificationIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		
		// notification disposal
		intentFilter.addAction("com.norrarix.resources.ACTION_NOTIFICATION_RECEIVED");
		return intentFilter;
	}
	
	@Override
	public void onCreate() {
		final HandlerThread thread = new HandlerThread("BeaconScanner", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		//Register notification receiver
		registerReceiver(cNReceiver, makeNotificationIntentFilter());
		
		// Init Bluetooth
		final BluetoothManager cBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (cBluetoothManager != null) {
			cBluetoothAdapter = cBluetoothManager.getAdapter();
			if (cBluetoothAdapter != null
					&& cBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
				
				//Use this service as application context when the app is not running
				if(!Device.App.isInForeground() && Application.getContext() == null){
					Application.setContext(this);
				}
				// If the preference has never been stored, it counts as true and scanning is
				// enabled.
				boolean angelMode = Application.getDefaultSharedPref().getBoolean("angelMode", true);
				
				//Run protocol
				if (Device.hasLe() && angelMode) {
					cLeScanCallback = new BluetoothLeScan();
				}else{
					// cLeScanCallback stays null on every path that stops the service, so the
					// guard in onStartCommand schedules nothing.
					stopSelf();
				}
			}else{
				stopSelf();
			}
		}else{
			stopSelf();
		}
		
	}

	@SuppressWarnings("unused")
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartBeaconScanner: " + startId);
		// Both fields are non-null only when every check in onCreate passed. START_STICKY is still
		// returned when they are not.
		if (cBluetoothAdapter != null && cLeScanCallback != null) {
			// A repeated start replaces the running timer instead of adding a second one.
			if (scanTimer != null)
				scanTimer.cancel();
			scanTimer = new Timer("scanTimer");
			scanTimerTask = new ScanTimerTask();
			// The first tick runs after 100 ms, then one runs every 5000 ms.
			scanTimer.schedule(scanTimerTask, TIMER_DELAY, HOLD_TIMER_PERIOD);
			
			if(!DLeTagManager.isLoaded()){
				DLeTagManager.load();
			}
			
		}
		
		return Service.START_STICKY;
	}

	@Override
	@SuppressLint("NewApi")
	public void onTaskRemoved(Intent rootIntent) {

        // Only above API 18. A one-shot alarm on the elapsed-time clock restarts this service
        // class one second after the task is removed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
        	Intent restartService = new Intent(getApplicationContext(),
        	        this.getClass());
        	restartService.setPackage(getPackageName());
        	PendingIntent restartServicePI = PendingIntent.getService(
        			Application.getContext(), 1, restartService,
        			0);
        	AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        	alarmService.set(
        			AlarmManager.ELAPSED_REALTIME,
        			SystemClock.elapsedRealtime() + 1000,
        			restartServicePI);
		}
	}
	public class BeaconBinder extends Binder {
		public BeaconScanner getService() {
			return BeaconScanner.this;
		}
	}

	/**
	 * Cancels only the current task and purges it from the queue. The Timer itself stays alive, so
	 * startScanTimer can schedule on it again.
	 */
	public void stopScanTimer() {
		if(scanTimerTask != null && scanTimer != null){
			scanTimerTask.cancel();
			scanTimer.purge();
		}
	}

	public void startScanTimer() {
		// Does nothing until onStartCommand has created the timer.
		if(scanTimer != null){
			scanTimerTask = new ScanTimerTask();
			scanTimer.schedule(scanTimerTask, TIMER_DELAY, HOLD_TIMER_PERIOD);
		}
	}

	private class ScanTimerTask extends TimerTask {
		public void run() {
			//Start a scan only if none is running
			if(!cLeScanCallback.isScaning()) {
				cLeScanCallback.setIsScaning(true);
				//start scan
				cBluetoothAdapter.startLeScan(cLeScanCallback);
				Log.d("BluetoothLeScan", "startLeScan()");
				
				// Each scan gets its own one-shot timer, which stops exactly that scan
				// SCAN_TIMER_PERIOD ms after it started.
				Timer stopTimer = new Timer("stopTimer");
				stopTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						//stop scan
						cBluetoothAdapter.stopLeScan(cLeScanCallback);
						Log.d("BluetoothLeScan", "stopLeScan()");
						
						// The flag is cleared before processScanData runs, so the next tick may
						// start a scan even while results are still being processed.
						cLeScanCallback.setIsScaning(false);
						cLeScanCallback.processScanData();
					}
				}, SCAN_TIMER_PERIOD);
			}	 
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy => service is gone.");
		if (cBluetoothAdapter != null) {
			// Stops any scan in progress before the timers are cancelled, so a scan does not keep
			// running after the service is gone.
			cBluetoothAdapter.stopLeScan(cLeScanCallback);
		}
		stopScanTimer();
		unregisterReceiver(cNReceiver);
		// Releases the tag data loaded in onStartCommand.
		DLeTagManager.clear();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return cBinder;
	}
}
