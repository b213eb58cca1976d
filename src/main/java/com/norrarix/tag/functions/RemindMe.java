package com.norrarix.tag.functions;

import android.content.Intent;

import com.norrarix.utils.Application;
import com.norrarix.utils.TagLe;
import com.google.android.gms.location.Geofence;

public class RemindMe extends Basic {
	public RemindMe(TagLe tagLe)
	{
		super(tagLe);
	}
	
	public void notifySZTransition()
	{
		extras.putInt("com.norrarix.utils.TagLe.EXTRA_SAFEZONE_TRANSITION", Geofence.GEOFENCE_TRANSITION_EXIT);
		sendBroadcast();
	}

	public static void takeDisconnectionAction(TagLe tagLe)
	{
		RemindMe remind = new RemindMe(tagLe);

		// Request tag's last location
		remind.requestLocationUpdate();

		// No safe zones defined for the tag
		if (tagLe.getSZ().isEmpty()) {
			tagLe.setState(TagLe.STATE_DISCONNECTED);
			remind.notifyConnectionState(TagLe.STATE_DISCONNECTED);
		}
	}
	
	public static void takeOutRangeAction(TagLe tagLe)
	{
		RemindMe remind = new RemindMe(tagLe);

		if (tagLe.getSZ().isEmpty())
		{
			remind.notifyConnectionState(TagLe.STATE_FAR);
		}
		else if (!tagLe.getSZ().hasZoneWithTransition(Geofence.GEOFENCE_TRANSITION_ENTER))
		{
			remind.notifyConnectionState(TagLe.STATE_FAR);
		}
	}

	/**
	 * Take SZ Exit Action - notify the app when no Time Zone (TZ) is set or the
	 * matching TZ is active now, then reset the tag state
	 */
	public static void takeSZExitAction(TagLe tagLe, String safeZoneId)
	{
		RemindMe remind = new RemindMe(tagLe);

		// Set notification that TAG had exited from Safe Zone
		if(tagLe.getTZ().isEmpty())
		{
			remind.notifySZTransition();
		}
		else if(tagLe.getTZ().isSZMatched(safeZoneId) && tagLe.getTZ().isNowMached(safeZoneId) == true)
		{
			remind.notifySZTransition();
		}
		tagLe.setState(TagLe.STATE_DISCONNECTED);
	}
	
	public void requestLocationUpdate()
	{
		final Intent intent = new Intent("com.norrarix.services.locationwatch.ACTION_LOCATION_UPDATE");
		intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS", cTagLe.getAddress());
		Application.getContext().sendBroadcast(intent);
	} 
}
