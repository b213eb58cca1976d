/*
 * Handles Bluetooth adapter state changes handed over by a wakeful broadcast receiver. When
 * Bluetooth turns on and an account exists, the Bluetooth services are started. When it turns off
 * while tags exist, they are stopped and a notification is posted whose tap opens the system
 * request to re-enable Bluetooth. The wake lock is released after each intent.
 */
package com.norrarix.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norrarix.R;
import com.norrarix.receivers.BluetoothBroadcast;
import com.norrarix.utils.Application;
import com.norrarix.utils.Device;
import com.norrarix.utils.TagManager;

public class NBTState extends IntentService {
	private NotificationManager mNotificationManager;
	Notification.Builder builder;
	/**
	 * Added to the message hash so the notification id depends on both the message and this
	 * offset.
	 */
	private static final int NOTIFICATION_ID = 130;

	public NBTState() {
		super("BluetoothNotification");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Sets the shared context only when the app is in the background and none exists yet.
		if(!Device.App.isInForeground() && Application.getContext() == null){
			Application.setContext(this);
		}
		// The extras are read without a null check, so the intent must carry a bundle. Only the
		// adapter state entry in it is read.
		sendNotification(intent.getExtras());
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		BluetoothBroadcast.completeWakefulIntent(intent);
	}

	/**
	 * Starts the Bluetooth services when Bluetooth turns on; stops them and
	 * notifies the user when it turns off while tags exist.
	 */
	private void sendNotification(Bundle extras) {
		// getInt returns 0 for a missing key, which matches neither STATE_ON nor STATE_OFF, so
		// nothing is done for such an intent.
		if(extras.getInt(BluetoothAdapter.EXTRA_STATE) == BluetoothAdapter.STATE_ON){
			if(Application.getAccount() != null){
				Device.App.startBTServices();
			}
		}else if(extras.getInt(BluetoothAdapter.EXTRA_STATE) == BluetoothAdapter.STATE_OFF){
			// With no tags, turning Bluetooth off leaves the services running and posts no alert.
			if(!TagManager.isEmpty()){
				
				// Stop protocol
				Device.App.stopBTServices();

				mNotificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);

				String title = Application.getStringResourceById(R.string.notification_title_alert);
				String notification_message = Application.getStringResourceById(R.string.notification_message_bluetooth);

				// display alert notification
				Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				enableBluetooth.putExtras(extras);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites
				// its extras with the latest ones.
				PendingIntent enableBluetoothPI = PendingIntent.getActivity(this, 0, enableBluetooth,
						PendingIntent.FLAG_UPDATE_CURRENT);

				Notification.Builder mBuilder = new Notification.Builder(
						this)
						.setContentTitle(title)
						.setSmallIcon(R.drawable.ic_launcher)
						.setAutoCancel(true).setContentText(
								notification_message).setDefaults(
								Notification.DEFAULT_VIBRATE
										| Notification.DEFAULT_LIGHTS);

				mBuilder.setContentIntent(enableBluetoothPI);
				// The id is the message hash plus 130, so a repeated alert with the same text
				// replaces the earlier notification instead of stacking a new one.
				mNotificationManager.notify(
						notification_message.hashCode() + NOTIFICATION_ID,
						mBuilder.getNotification());
			}
		}
	}
}
