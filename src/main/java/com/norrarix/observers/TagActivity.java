package com.norrarix.observers;

import android.content.Intent;

import com.norrarix.resources.SafeZone;
import com.norrarix.resources.TimeZone;
import com.norrarix.utils.Application;
import com.norrarix.utils.TagManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Observer run for a device tag id: clears its SafeZones and TimeZones in memory and in the
 * database, then asks for geofences to be rebuilt.
 */
public class TagActivity implements Observer{

	@Override
	public void update(Observable observable, Object data) {
		// data is the tag id; it must parse as a long or Long.valueOf throws.
		String id = String.valueOf(data);
		
		// Remove all SafeZones related to device tag
		TagManager.getTagById(Long.valueOf(id)).getSZ().clear();
		// Remove all TimeZones related to device tag
		TagManager.getTagById(Long.valueOf(id)).getTZ().clear();
		// Delete the SafeZones from database
		SafeZone.deleteByTagId(id);
		// Delete the TimeZones from database
		TimeZone.deleteByTagId(id);
		// Update geofences
		Intent intent = new Intent();
		// The broadcast runs after the database deletes so geofences are rebuilt from the reduced
		// set.
		intent.setAction("com.norrarix.services.locationwatch.ACTION_GEOFENCE_ADD");
		Application.getContext().sendBroadcast(intent);
	}
}
