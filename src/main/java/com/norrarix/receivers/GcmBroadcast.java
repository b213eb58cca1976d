/*
 * Hands incoming push message intents to the NGcm service while a wake lock is held.
 */
package com.norrarix.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.norrarix.services.NGcm;

public class GcmBroadcast extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ComponentName comp = new ComponentName(context.getPackageName(), NGcm.class.getName());

	    // The original intent, extras included, is redirected to NGcm rather than copied, and the
	    // ordered broadcast result is marked OK.
	    startWakefulService(context, intent.setComponent(comp));
	    setResultCode(Activity.RESULT_OK);
	}
}
