package com.norrarix.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.norrarix.services.NBTState;

/*
 * Used to pass received broadcast extras on to the NBTState service.
 */
public class BluetoothBroadcast extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent){
		
		/* startWakefulService will prevent phone from sleeping until the 
		*  service is completed.  If using startService instead, phone will
		*  sleep.
		*/
		Intent serviceIntent = new Intent(context, NBTState.class);
        // Copies every extra of the incoming broadcast onto the service intent so the service sees
        // the same payload; if the broadcast carries no extras, the service receives none.
        serviceIntent.putExtras(intent.getExtras());
        startWakefulService(context, serviceIntent);

	}
}
