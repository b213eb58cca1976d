/*
 * Keeps one static map of DLeTag objects keyed by address, shared across the app. load fills it
 * from the DTags rows, and later lookups return those same objects, so state changed through one
 * lookup is seen by every caller. The loaded flag tells whether a load has read a cursor since the
 * last clear.
 */
package com.norrarix.utils;

import android.database.Cursor;
import android.util.Log;

import com.norrarix.tablegateways.DTags;

import java.util.HashMap;
import java.util.Iterator;

public class DLeTagManager {

	private static HashMap<String, DLeTag> dLeTags = new HashMap<String, DLeTag>();
	private static boolean loaded = false;
	
	public static void load() {
		DTags tDTags = new DTags();
		Cursor dTagRows = tDTags.fetchAll();
		if (dTagRows != null && dTagRows.getCount() > 0) {
			while(!dTagRows.isAfterLast()) {
					// A tag that is already in the map is reused and its fields are overwritten,
					// so reloading does not duplicate entries.
					String dTagAddr  = dTagRows.getString(dTagRows.getColumnIndex("dt_address"));
					getInstance(dTagAddr)
					.setAirpair(dTagRows.getString(dTagRows.getColumnIndex("dt_airpair")))
					.setIsSilent(dTagRows.getInt(dTagRows.getColumnIndex("dt_status")) != DLeTag.STATUS_MONITORING)
					.setIsReported(true);
					Log.i("DLeTagManager", "Content0:" + dTagAddr + ">>" + dTagRows.getInt(dTagRows.getColumnIndex("dt_status")));					
					dTagRows.moveToNext();
			}			
		}
		// A null cursor leaves loaded false, so isLoaded tells a failed query apart from an empty
		// table.
		if (dTagRows != null) {
			loaded = true;
			dTagRows.close();
		}
	}
	
	public synchronized static void add(DLeTag dLeTag) {
		String address = dLeTag.getAddress();
		// A duplicate address is ignored, so the first object stored for an address stays.
		if (!DLeTagManager.has(address)) {
			dLeTags.put(address, dLeTag);
		}
	}
	
	public synchronized static void remove(String address) {
		dLeTags.remove(address);
	}
	
	public static DLeTag get(String address) {
		return dLeTags.get(address);
	}
	
	public static DLeTag getByAirpair(String airpair) {
		DLeTag tag = null;
		Iterator keyIterator = dLeTags.keySet().iterator();
		while (keyIterator.hasNext()) {
			String tKey = (String) keyIterator.next();
			Log.i("NotificationBroadcast", dLeTags.get(tKey).getAirpair());
			// Matches when the tag's airpair occurs anywhere in the given string. For example,
			// "XAB9" matches the airpair "AB". HashMap order is unspecified, so when several tags
			// match, which one is returned is not fixed.
			if (airpair.indexOf(dLeTags.get(tKey).getAirpair()) != -1) {
				Log.i("NotificationBroadcast--", dLeTags.get(tKey).getAirpair());
				tag = dLeTags.get(tKey);
				break;
			}
		}
		return tag;
	}
	
	public static DLeTag getInstance(String address) {
		// Creates and stores an empty tag for an unknown address, so this never returns null for a
		// new address.
		if (!dLeTags.containsKey(address)) {
			DLeTagManager.add(new DLeTag(address));
		}
		return DLeTagManager.get(address);
	}
	
	public static HashMap<String, DLeTag> getAll() {
		// Returns the live map, so callers' changes affect the registry.
		return dLeTags;
	}
	
	public static boolean has(String address) {
		return (dLeTags.containsKey(address) && dLeTags.get(address) != null);
	}
	
	public static boolean isEmpty() {
		return dLeTags.size() <= 0 ? true : false;
	}
	
	public static void clear() {
		// Resetting loaded lets the next caller see that load must run again.
		loaded = false;
		dLeTags.clear();
	}
	
	public static boolean isLoaded() {
		return loaded;
	}

}
