package com.norrarix.utils;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.norrarix.tablegateways.SafeZones;
import com.norrarix.tablegateways.Tags;
import com.norrarix.tablegateways.TimeZones;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static registry of the user's paired tags, one TagLe per MAC address. loadTags fills it from the
 * tags table together with each tag's safe zones and time zones.
 */
public class TagManager {

	private static final String TAG = "Utils.TagManager";

	/**
	 * Keyed by tag address; changes are synchronized but reads are not.
	 */
	private static HashMap<String, TagLe> tags = new HashMap<String, TagLe>();
	private static boolean loaded = false;

	/**
	 * Registers every stored tag that is not known yet and sets it up from its row, then adds the
	 * stored safe zones and time zones of every tag (already known ones are kept), so calling it
	 * again only picks up new rows. Ends by asking LocationWatch to rebuild the geofences.
	 */
	public static void loadTags() {
		Tags tTags = new Tags();
		SafeZones tSafeZones = new SafeZones();
		TimeZones tTimeZones = new TimeZones();
		Cursor tagRows = tTags.fetchAll();
		// fetchAll leaves the cursor on its first row.
		if (tagRows != null && tagRows.getCount() > 0) {
			while (!tagRows.isAfterLast()) {
				String tagAddr = tagRows.getString(tagRows.getColumnIndex(Tags.COL_MACADDR));
				long tagId = tagRows.getLong(tagRows.getColumnIndex(Tags.COL_ID));
				// Checked before getTagInstance, which registers the address and would make every
				// row look known.
				boolean isNew = !hasTag(tagAddr);
				// For an unknown address this creates the TagLe, which connects to the device.
				TagLe tagLe = getTagInstance(tagAddr);

				// A tag already in memory keeps its live state (function, battery, coverage).
				if (isNew) {
					tagLe.setId(tagId)
						.setName(tagRows.getString(tagRows.getColumnIndex(Tags.COL_NAME)))
						.setType(tagRows.getString(tagRows.getColumnIndex(Tags.COL_TYPE)))
						.setMode(tagRows.getInt(tagRows.getColumnIndex(Tags.COL_MODE)))
						.setAirpair(tagRows.getString(tagRows.getColumnIndex(Tags.COL_AIRPAIR)))
						.setFunctionId(tagRows.getInt(tagRows.getColumnIndex(Tags.COL_FUNCTION)))
						.setModel(tagRows.getInt(tagRows.getColumnIndex(Tags.COL_MODEL)));
					tagLe.getBattery().setBtrLevel(tagRows.getInt(tagRows.getColumnIndex(Tags.COL_BTR_LEVEL)));
					// setCoverage also writes the row, so it is called only when the stored value
					// differs from the default a new tag starts with.
					int coverage = tagRows.getInt(tagRows.getColumnIndex(Tags.COL_RANGE_SET));
					if (tagLe.getDistance().getCoverage() != coverage) {
						tagLe.getDistance().setCoverage(coverage);
					}
				}

				// Zones already held by the tag are ignored by add.
				Cursor szRows = tSafeZones.fetchSafeZonesByTagId(tagId);
				// As with fetchAll, the loop starts at the current position, so these cursors must
				// also come on their first row; a null cursor adds no zones.
				if (szRows != null) {
					while (!szRows.isAfterLast()) {
						tagLe.getSZ().addFromCursor(szRows);
						szRows.moveToNext();
					}
				}
				Cursor tzRows = tTimeZones.fetchTimeZonesByTagId(tagId);
				if (tzRows != null) {
					while (!tzRows.isAfterLast()) {
						tagLe.getTZ().add(tzRows);
						tzRows.moveToNext();
					}
				}

				Log.i(TAG, "Tag loaded: " + tagAddr);
				tagRows.moveToNext();
			}
		}

		// Set even when no rows were found, so isLoaded tells that a load ran, not that tags
		// exist.
		loaded = true;

		// Sent only after every tag's zones are added, so a receiver reading getLoadedGeofences
		// sees them all.
		Intent intent = new Intent("com.norrarix.services.locationwatch.ACTION_GEOFENCE_ADD");
		Application.getContext().sendBroadcast(intent);
	}

	public static TagLe getTag(String address) {
		// A null address is never looked up and always gives null.
		return address == null ? null : tags.get(address);
	}

	public static boolean hasTag(String address) {
		return getTag(address) != null;
	}

	/**
	 * Returns the registered tag, or creates and registers one; the TagLe constructor connects to
	 * the device, so there is never more than one per address.
	 */
	public synchronized static TagLe getTagInstance(String address) {
		// Check and put happen under the class lock, so two threads cannot each create a TagLe,
		// and a connection, for one address.
		if (!tags.containsKey(address)) {
			tags.put(address, new TagLe(address));
		}
		return tags.get(address);
	}

	public static TagLe getTagById(long tagId) {
		// Linear scan over all tags; null when none has the id.
		for (TagLe tagLe : tags.values()) {
			if (tagLe.getId() == tagId) {
				return tagLe;
			}
		}
		return null;
	}

	/**
	 * The first tag holding the safe zone, or null.
	 */
	public static TagLe getTagBySZId(String szId) {
		for (TagLe tagLe : tags.values()) {
			// HashMap order decides which tag is found first when several hold the same zone id.
			if (tagLe.getSZ() != null && tagLe.getSZ().get(szId) != null) {
				return tagLe;
			}
		}
		return null;
	}

	/**
	 * Only unregisters the tag; callers close its connection themselves.
	 */
	public synchronized static void removeTag(String address) {
		tags.remove(address);
	}

	public static boolean isEmpty() {
		return tags.isEmpty();
	}

	public static boolean isLoaded() {
		return loaded;
	}

	/**
	 * Closes every tag's connection and empties the registry.
	 */
	public synchronized static void clear() {
		for (TagLe tagLe : tags.values()) {
			// Closed before the map is emptied, so no connection is left without its entry.
			tagLe.close();
		}
		tags.clear();
		// Reset, so isLoaded is false until the next loadTags.
		loaded = false;
	}

	/**
	 * One enter-and-exit geofence per safe zone of every registered tag; empty when there is none.
	 */
	public static List<Geofence> getLoadedGeofences() {
		List<Geofence> geofences = new ArrayList<Geofence>();
		for (TagLe tagLe : tags.values()) {
			if (tagLe.getSZ() != null) {
				tagLe.getSZ().zonesToGeofence(geofences);
			}
		}
		return geofences;
	}
}
