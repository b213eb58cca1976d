package com.norrarix.observers;

import com.norrarix.resources.TimeZone;
import com.norrarix.utils.TagManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Observer run for a deleted SafeZone id: drops its TimeZones and the SafeZone from the owning
 * tag, then deletes those TimeZones from the database.
 */
public class TagSZActivity implements Observer{

	@Override
	public void update(Observable observable, Object data) {
		// The tag is looked up by SafeZone id before removing the SafeZone from the list, since
		// the lookup may need it still present.
		String id= String.valueOf(data);
		// Remove TimeZones bound to deleted SafeZone from the list of SafeZone's TimeZones
		TagManager.getTagBySZId(id).getTZ().removeBySZ(id);
		// Remove SafeZone from the list
		TagManager.getTagBySZId(id).getSZ().remove(id);
		// Delete the TimeZones from database
		TimeZone.deleteBySZId(id);
	}
}
