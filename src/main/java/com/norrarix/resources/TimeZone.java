/*
 * Holds one time window for a tag, its id, start and end times, and its safe zone and tag ids, and
 * deletes time_zone rows linked to a tag or a safe zone. Nested classes give the field layouts for
 * logging time zone changes.
 */
package com.norrarix.resources;

import android.content.ContentValues;

import com.norrarix.tablegateways.TimeZones;
import com.norrarix.utils.Device;
import com.norrarix.utils.db.DbTableGateway;

import java.util.Calendar;

public class TimeZone {
	private String tzId;
	private Calendar startTime;
	private Calendar endTime;
	private String szId;
	private String tagId;

	public Calendar getStartTime() {
		return startTime;
	}

	/**
	 * Takes a time string and stores it parsed into a Calendar by
	 * Device.Utils.getTimeFromTimeString.
	 */
	public void setStartTime(String startTime) {
		this.startTime = Device.Utils.getTimeFromTimeString(startTime);
	}

	public Calendar getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = Device.Utils.getTimeFromTimeString(endTime);
	}

	public String getId() {
		return tzId;
	}

	public void setId(String tzId) {
		this.tzId = tzId;
	}

	public String getSzId() {
		return szId;
	}

	public void setSzId(String szId) {
		this.szId = szId;
	}

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	/**
	 * Deletes every time_zone row with this tag id; the id also goes to the delete call in values.
	 */
	public static void deleteByTagId(String tagId) {
		final ContentValues data = new ContentValues();
		data.put("app_tag_id", tagId);
		TimeZones tz = new TimeZones();
		tz.delete(data,"app_tag_id = ?", new String[]{tagId});
	}

	/**
	 * Deletes every time_zone row with this safe zone id.
	 */
	public static void deleteBySZId(String szId) {
		final ContentValues data = new ContentValues();
		data.put("app_safe_id", szId);
		TimeZones tz = new TimeZones();
		tz.delete(data,"app_safe_id = ?", new String[]{szId});
	}

	/* log table */

	public static class LogConditions implements DbTableGateway.TableLog {
		public String app_timezone_id;
		public String app_tag_id;
		public String app_safe_id;
		public String user_mail;
	}

	/**
	 * Column values carried by a logged time zone change.
	 */
	public static class LogValues implements DbTableGateway.TableLog {
		public String app_timezone_id;
		public String time_zone_name;
		public String start_time;
		public String end_time;
		public String app_safe_id;
		public String app_tag_id;
		public String user_mail;
		public String created;
	}
}
