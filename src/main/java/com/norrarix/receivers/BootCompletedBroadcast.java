/*
 * At boot, makes sure the shared application context is set, then starts the boot services only
 * when Bluetooth is on.
 */
package com.norrarix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrarix.utils.Application;
import com.norrarix.utils.Device;

public class BootCompletedBroadcast extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Application.getContext() == null)
			Application.setContext(context);
		
		if (Device.isBluetoothEnabled())
			Device.App.startBootServices();
		
	}
}
