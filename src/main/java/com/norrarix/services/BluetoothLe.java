/*
 * Keeps a receiver for Bluetooth LE GATT events registered for as long as the service lives. It
 * also defines the public action names and extra keys for those broadcasts. Each start sets the
 * shared context if needed and loads the tags, and onDestroy unregisters the receiver and clears
 * the tags again. In-process clients can bind to reach the running instance. When the app's task
 * is removed, an alarm restarts the service.
 */
package com.norrarix.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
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

import com.norrarix.receivers.BluetoothLeBroadcast;
import com.norrarix.utils.Application;
import com.norrarix.utils.Device;
import com.norrarix.utils.TagManager;

public class BluetoothLe extends Service {
	private final static String TAG = BluetoothLe.class.getSimpleName();

	// action constants
	public final static String ACTION_CHARACTERISTIC_CHANGED = "com.norrarix.services.bluetoothle.ACTION_CHARACTERISTIC_CHANGED"; // 0
	public final static String ACTION_CHARACTERISTIC_READ = "com.norrarix.services.bluetoothle.ACTION_CHARACTERISTIC_READ"; // 1
	public final static String ACTION_CHARACTERISTIC_WRITTEN = "com.norrarix.services.bluetoothle.ACTION_CHARACTERISTIC_WRITTEN"; // 2
	public final static String ACTION_DESCRIPTOR_WRITTEN = "com.norrarix.services.bluetoothle.ACTION_DESCRIPTOR_WRITTEN"; // 3
	public final static String ACTION_DESCRIPTOR_READ = "com.norrarix.services.bluetoothle.ACTION_DESCRIPTOR_READ"; // 4
	public final static String ACTION_CONNECTION_STATE_CHANGED = "com.norrarix.services.bluetoothle.ACTION_CONNECTION_STATE_CHANGED"; // 5
	public final static String ACTION_RELIABLE_WRITE_COMPLETED = "com.norrarix.services.bluetoothle.ACTION_RELIABLE_WRITE_COMPLETED"; // 6
	public final static String ACTION_SERVICE_DISCOVERY_FINISHED = "com.norrarix.services.bluetoothle.ACTION_SERVICE_DISCOVERY_FINISHED"; // 7
	public final static String ACTION_REMOTE_RSSI_READ = "com.norrarix.services.bluetoothle.ACTION_REMOTE_RSSI_READ"; // 8

	// extra data constants
	public final static String EXTRA_STATUS = "com.norrarix.services.bluetoothle.EXTRA_STATUS";
	public final static String EXTRA_STATE = "com.norrarix.services.bluetoothle.EXTRA_STATE";
	public final static String EXTRA_SERVICE_UUID = "com.norrarix.services.bluetoothle.EXTRA_SERVICE_UUID";
	public final static String EXTRA_CHARACTERISTIC_UUID = "com.norrarix.services.bluetoothle.EXTRA_CHARACTERISTIC_UUID";
	public final static String EXTRA_DESCRIPTOR_UUID = "com.norrarix.services.bluetoothle.EXTRA_DESCRIPTOR_UUID";
	public final static String EXTRA_DEVICE_ADDRESS = "com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS";
	public final static String EXTRA_DEVICE_AIRPAIR_ID = "com.norrarix.services.bluetoothle.EXTRA_DEVICE_AIRPAIR_ID";
	public final static String EXTRA_RSSI = "com.norrarix.services.bluetoothle.EXTRA_RSSI";
	/**
	 * Registered in onCreate and unregistered in onDestroy. The calls must stay paired, because
	 * unregistering an unregistered receiver throws IllegalArgumentException.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BluetoothLeBroadcast();	

	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onCreate() {
		final HandlerThread thread = new HandlerThread("BluetoothLe", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartBluetoothLe: " + startId);
		// Sets the shared context only when the app is in the background and none exists yet, so a
		// context set by the foreground app is kept.
		if(!Device.App.isInForeground() && Application.getContext() == null){
			Application.setContext(this);
		}
		// Runs on every start, including a sticky restart by the system, which delivers a null
		// intent. The intent is not read here, so a null intent is harmless.
		TagManager.loadTags();
		return Service.START_STICKY;
	}

	@Override
	@SuppressLint("NewApi")
	public void onTaskRemoved(Intent rootIntent) {
		// Only above API 18. A one-shot alarm on the elapsed-time clock starts this service class
		// again 1000 ms after the task is removed.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Intent restartService = new Intent(getApplicationContext(), getClass());
			restartService.setPackage(getPackageName());
			PendingIntent restartServicePI = PendingIntent.getService(
					Application.getContext(), 1, restartService, 0);
			AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			alarmService.set(
					AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + 1000,
					restartServicePI);
		}
	}

	/**
	 * Lets a client bound in the same process get the service instance directly instead of going
	 * through IPC.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLe getService() {
			return BluetoothLe.this;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy => service is gone.");
		// Must run only after onCreate registered the receiver, or the call throws.
		unregisterReceiver(mGattUpdateReceiver);
		// Releases the tags loaded in onStartCommand.
		TagManager.clear();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind => service is onUnbind.");
		return super.onUnbind(intent);
	}

	/**
	 * Builds the filter used to register mGattUpdateReceiver. It matches only the nine action
	 * strings declared above.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(ACTION_CHARACTERISTIC_CHANGED);
		intentFilter.addAction(ACTION_CHARACTERISTIC_READ);
		intentFilter.addAction(ACTION_CHARACTERISTIC_WRITTEN);
		intentFilter.addAction(ACTION_DESCRIPTOR_WRITTEN);
		intentFilter.addAction(ACTION_DESCRIPTOR_READ);
		intentFilter.addAction(ACTION_CONNECTION_STATE_CHANGED);
		intentFilter.addAction(ACTION_RELIABLE_WRITE_COMPLETED);
		intentFilter.addAction(ACTION_SERVICE_DISCOVERY_FINISHED);
		intentFilter.addAction(ACTION_REMOTE_RSSI_READ);
		return intentFilter;
	}	
}
