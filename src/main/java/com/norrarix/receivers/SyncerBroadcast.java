/*
 * Receives broadcasts and ignores them; onReceive has an empty body.
 */
package com.norrarix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncerBroadcast extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
