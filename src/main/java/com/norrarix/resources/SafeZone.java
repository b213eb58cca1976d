package com.norrarix.resources;

import android.content.ContentValues;

import com.norrarix.tablegateways.SafeZones;
import com.norrarix.utils.db.DbTableGateway;

/**
 * A circular safe zone of a tag, turned into a geofence by TagSZ. The transition holds the last
 * geofence transition reported for the zone (1 entered, 2 exited, 0 none yet).
 */
public class SafeZone {
	private String szId;
	private String tagId;
	private double latitude;
	private double longitude;
	private float radius;
	private int transition = 0;

	public String getId() {
		return szId;
	}

	public void setId(String szId) {
		this.szId = szId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Radius in metres.
	 */
	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public int getTransition() {
		return transition;
	}

	public void setTransition(int transition) {
		this.transition = transition;
	}

	/**
	 * Deletes every safe zone row of the tag. The id is also passed as data to the gateway's
	 * delete, for the change log.
	 */
	public static void deleteByTagId(String tagId) {
		final ContentValues data = new ContentValues();
		data.put("tag_id", tagId);
		SafeZones sz = new SafeZones();
		// The where argument and the data carry the same tag_id; a tag with no zones deletes
		// nothing.
		sz.delete(data, "tag_id = ?", new String[]{tagId});
	}

	/* log table */

	public static class LogConditions implements DbTableGateway.TableLog {
		public String app_safe_id;
		public String tag_id;
		public String user_mail;
	}

	/**
	 * Every log field is a String, so radius and coordinates travel as text.
	 */
	public static class LogValues implements DbTableGateway.TableLog {
		public String app_safe_id;
		public String zone_name;
		public String radius;
		public String created;
		public String latitude;
		public String longitude;
		public String tag_id;
		public String user_mail;
	}
}
