/*
 * Builds background tasks that change the local tags table for the tag with a given MAC address,
 * plus the field layouts used when logging tag changes. One task saves where and when the tag was
 * disconnected and then disconnects the location client; one applies column values supplied by the
 * caller; one removes the tag. The removal records the delete through TagActivity, deletes the
 * row, removes the tag from TagManager and broadcasts a disconnected state for that address.
 */
package com.norrarix.resources;

import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;

import com.norrarix.observers.TagActivity;
import com.norrarix.tablegateways.Tags;
import com.norrarix.utils.Application;
import com.norrarix.utils.Device;
import com.norrarix.utils.Resource;
import com.norrarix.utils.TagManager;
import com.norrarix.utils.db.DbTableGateway;
import com.google.android.gms.common.api.GoogleApiClient;

public class Tag extends Resource {

	/**
	 * Public field names match column names of the tags table; these fields identify the row a
	 * logged change applies to.
	 */
	public static class LogConditions implements DbTableGateway.TableLog {
		public String mac_address;
		public String app_tag_id;
		public String user_mail;
		public String airpair;
	}

	/**
	 * Column values carried by a logged tag change.
	 */
	public static class LogValues implements DbTableGateway.TableLog {
		public String mac_address;
		public String app_tag_id;
		public String tag_name;
		public String tag_model;
		public String tag_type;
		public String tag_mode;
		public String tag_function;
		public String vibrate;
		public String ringtone;
		public String ringduration;
		public String user_mail;
		public String airpair;
		public String belonging_range_set;
		public String is_active;
		public String disconnect_lat;
		public String disconnect_long;
		public String disconnect_datetime;
		public String batterylvl;
		public String batteryreaddate;
		public String created;
	}

	/**
	 * The Location is passed as the first execute argument; with no argument nothing is written
	 * and the client stays connected.
	 */
	public static AsyncTask<Object, Void, Void> getOnLocationUpdateTask(final String tagAddress, final GoogleApiClient locClient) {
		return new AsyncTask<Object, Void, Void>() {
			@Override
			protected Void doInBackground(Object... params) {
				if (params.length >= 1) {
					final Location location = ((Location) params[0]);

					final ContentValues data = new ContentValues();
					data.put("mac_address", tagAddress);
					data.put("disconnect_lat", location.getLatitude());
					data.put("disconnect_long", location.getLongitude());
					data.put("disconnect_datetime", Device.Utils.getLocalEpoch());

					final Tags tags = new Tags();
					tags.update(data, "mac_address = ?", new String[]{tagAddress});

					// Disconnects the location client after the update, so the client should not
					// be reused once this task has run.
					locClient.disconnect();
				}
				return null;
			}
		};
	}

	/**
	 * The first execute argument must be a ContentValues; the caller's object gets mac_address
	 * added and is used as the update.
	 */
	public static AsyncTask<Object, Void, Boolean> getTagLeDbTableUpdateExecuter(final String tagAddress) {
		return new AsyncTask<Object, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				if (params.length < 1) {
					// Without an argument the result is null, not false.
					return null;
				}

				final ContentValues data = ((ContentValues) params[0]);

				data.put("mac_address", tagAddress);
				final Tags tags = new Tags();
				tags.update(data, "mac_address = ?", new String[]{tagAddress});

				return true;
			}
		};
	}

	public static AsyncTask<Void, Void, Boolean> getTagLeDbTableDeleteExecuter(final String tagAddress) {
		return new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				Boolean returnValue = false;
				Tags tags = new Tags();
				// An unknown address cancels the task, so onCancelled runs instead of
				// onPostExecute, and false is returned.
				if (!tags.isExist("mac_address", tagAddress)) {
					cancel(true);
				} else {
					final String whereClause = "mac_address = ?";
					final String[] whereArgs = {tagAddress};

					// The app_tag_id is read before deleting, since the row is gone afterwards and
					// both the activity log and the delete need it.
					final String tagId = tags.fetchCol(whereClause, whereArgs, "app_tag_id");
					// Records the permanent delete for this tag id before the row is removed.
					final TagActivity tagActivity = new TagActivity();
					// log tag permanent delete
					tagActivity.update(null, tagId);

					// delete tag
					ContentValues tagData = new ContentValues();
					// The delete call gets the tag id in values alongside the where clause.
					tagData.put("app_tag_id", tagId);
					tags.delete(tagData, whereClause, whereArgs);

					// Also drops the tag from TagManager, so the broadcast below is not the only
					// place it is forgotten.
					TagManager.removeTag(tagAddress);

					// notify disconnected tag
					final Intent intent = new Intent("com.norrarix.services.bluetoothle.ACTION_CONNECTION_STATE_CHANGED");
					intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS", tagAddress);
					intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_STATE", BluetoothProfile.STATE_DISCONNECTED);
					Application.getContext().sendBroadcast(intent);

					returnValue = true;
				}
				return returnValue;
			}
		};
	}
}
