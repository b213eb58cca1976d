/*
 * Copies the received broadcast extras into an intent for NTagLeState and starts that service
 * wakefully.
 */
package com.norrarix.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.norrarix.services.NTagLeState;

/*
 * Used to pass received broadcast extras on to the NTagLeState service.
 */
public class TagLeBroadcast extends WakefulBroadcastReceiver
{

    public TagLeBroadcast() { ; }

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent serviceIntent = new Intent(context, NTagLeState.class);
		// Only the extras are passed on; the incoming action is not.
		serviceIntent.putExtras(intent.getExtras());
		startWakefulService(context, serviceIntent);
	}
}
