package com.norrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.norrarix.activities.Authentication;
import com.norrarix.activities.Main;
import com.norrarix.callbacks.BluetoothLeScan;
import com.norrarix.resources.User;
import com.norrarix.server.CloudServer;
import com.norrarix.services.BluetoothLe;
import com.norrarix.services.LocationWatch;
import com.norrarix.services.NTagLeState;
import com.norrarix.tablegateways.Tags;
import com.norrarix.tag.functions.PromptMe;
import com.norrarix.tag.functions.RemindMe;
import com.norrarix.tag.properties.BatteryLevel;
import com.norrarix.tag.properties.Proximity;
import com.norrarix.utils.Application;
import com.norrarix.utils.AudioPlayer;
import com.norrarix.utils.TagLe;
import com.norrarix.utils.TagManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tag alert jobs: alerts on Home and in the background, the disconnect position, the range
 * watch and the battery; with the fixture (TagFixture: Ann signed in with her tag Keys, a FakeTag,
 * paired again) that the zone and device event tests use too.
 */
@RunWith(RobolectricTestRunner.class)
public class TagAlertTest {

	static final String ADDRESS = "00:11:22:33:44:55";
	static final String AIRPAIR = "0123456789ABCDEF";
	static final long TAG_ID = 4711;

	private CloudServer server;
	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void setUp() throws Exception {
		server = CloudRun.startServer();
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
	}

	@After
	public void tearDown() {
		// Cleaned first: tags, scan flag, alarm and geofences live in static state and would carry
		// into the next test.
		TagFixture.cleanUp();
		// Destroyed after the services stop, so nothing the services post reaches a dead activity.
		controller.pause().stop().destroy();
		server.stop();
	}

	/** J26: a paired tag drops its link: Home alerts that it is disconnected and the alarm plays. */
	@Test
	public void disconnectAlertsOnHomeWithAlarm() throws Exception {
		FakeTag tag = TagFixture.signInWithTag(controller);
		// Recording starts before the disconnect, so the alarm it triggers is seen.
		CloudRun.recordSounds();

		tag.disconnect();
		idle();

		assertEquals(message(R.string.alert_tag_disconnected), CloudRun.alertMessage());
		assertTrue(CloudRun.isAlarmPlaying());
		CloudRun.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(CloudRun.isAlarmPlaying());
	}

	/** J26: Home's alert for each state the tag reports, one alert at a time. */
	@Test
	public void homeAlertsFollowTheTagsState() throws Exception {
		// Function 4 is the one DoNotMoveMe sets, so the tilt below raises an alert.
		FakeTag tag = TagFixture.signInWithTag(controller, "tag_function", "4");
		TagLe keys = TagManager.getTag(ADDRESS);

		assertTrue(tag.tilt());
		idle();
		assertEquals(message(R.string.alert_tag_moved), CloudRun.alertMessage());
		// A second state change while the moved alert is open must not replace it.
		PromptMe.takeConnectionAction(keys);
		idle();
		assertEquals("one alert at a time", message(R.string.alert_tag_moved), CloudRun.alertMessage());
		CloudRun.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

		PromptMe.takeConnectionAction(keys);
		idle();
		assertEquals(message(R.string.alert_tag_connected), CloudRun.alertMessage());
		CloudRun.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		PromptMe.takeDiscoverAction(keys);
		idle();
		assertEquals(message(R.string.notification_message_tagDiscovered), CloudRun.alertMessage());
		CloudRun.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		RemindMe.takeOutRangeAction(keys);
		idle();
		assertEquals(message(R.string.alert_tag_gettingFar), CloudRun.alertMessage());
		CloudRun.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		new RemindMe(keys).notifySZTransition();
		idle();
		assertEquals(message(R.string.alert_tag_outOfSZ), CloudRun.alertMessage());
	}

	/** J26: a silent (mode 1) tag's disconnect raises no alert and no alarm. */
	@Test
	public void silentTagDisconnectsQuietly() throws Exception {
		// Mode 1 is the silent mode: the disconnect must stay quiet.
		FakeTag tag = TagFixture.signInWithTag(controller, "tag_mode", "1");
		CloudRun.recordSounds();

		tag.disconnect();
		idle();

		assertNull(CloudRun.alertMessage());
		assertFalse(CloudRun.isAlarmPlaying());
	}

	/** J26: a vehicle tag's disconnect prompts for a photo of where it was left. */
	@Test
	public void vehicleDisconnectPromptsForPhoto() throws Exception {
		FakeTag tag = TagFixture.signInWithTag(controller, "tag_type", "Vehicle");

		tag.disconnect();
		idle();

		assertEquals(message(R.string.alert_tag_disconnected), CloudRun.alertMessage());
		// Installed before the click, so the camera intent's output path can be read back.
		CloudRun.MediaScanner.install();
		CloudRun.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
	}

	/** J26: the vehicle prompt's photo is of the tag it is about, though another tag spoke since. */
	@Test
	public void vehiclePhotoIsOfTheAlertedTag() throws Exception {
		Authentication auth = TagFixture.signUpWithTag(controller, "tag_type", "Vehicle");
		String bagAddress = "00:11:22:33:44:66";
		// LinkedHashMap keeps the columns in the order they are put.
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put("app_tag_id", "4712");
		row.put("mac_address", bagAddress);
		row.put("airpair", "FEDCBA9876543210");
		row.put("tag_name", "Bag");
		row.put("tag_type", "Belonging");
		row.put("user_mail", TagFixture.ANN);
		CloudRun.upload(TagFixture.ANN, "tags", row);
		FakeTag bag = FakeTag.basic(bagAddress, "FEDCBA9876543210");
		FakeTag keys = TagFixture.signIn(controller, auth);
		// Bag must be paired too, so both tags are live when Keys disconnects.
		CloudRun.waitFor(() -> TagManager.getTag(bagAddress) != null && TagManager.getTag(bagAddress).isPaired());

		keys.disconnect();
		idle();
		// Bag speaks after Keys's alert is up; the photo must still name Keys.
		signal(bag, -70);
		CloudRun.MediaScanner.install();
		CloudRun.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		// The photo's file is named by the alerted tag's address, so its path ends with Keys's
		// address.
		assertTrue("photo of Keys", CloudRun.MediaScanner.path(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).endsWith("/" + ADDRESS));
	}

	/**
	 * J27: with the app in the background a disconnect becomes a notification; back in the app,
	 * Home shows its alert.
	 */
	@Test
	public void backgroundDisconnectIsNotified() throws Exception {
		disconnectInBackground();

		List<Notification> notifications = shadowOf(CloudRun.notificationManager()).getAllNotifications();
		assertEquals(1, notifications.size());
		assertEquals(message(R.string.notification_message_tagDisconnected),
				shadowOf(notifications.get(0)).getContentText().toString());

		// Marked on top before resuming, so the app counts as in front when the queued alert is
		// shown.
		CloudRun.onTop(main);
		controller.start().resume();
		idle();
		assertEquals(message(R.string.alert_tag_disconnected), CloudRun.alertMessage());
		// The notification is cleared once Home shows the same alert.
		assertTrue(shadowOf(CloudRun.notificationManager()).getAllNotifications().isEmpty());
	}

	/** J27: back in the app, the alert queued for a tag that the stopped Bluetooth service let go is passed over. */
	@Test
	public void queuedAlertOfTagLetGoIsPassedOver() throws Exception {
		disconnectInBackground();
		// Stopping the services lets Keys go, so the queued alert names a tag TagManager no longer
		// holds.
		CloudRun.stopServices();

		CloudRun.onTop(main);
		controller.start().resume();
		idle();
		assertNull(CloudRun.alertMessage());
	}

	/** Signed in with Keys, the app goes to the background and Keys drops its link: the background service handles it. */
	private void disconnectInBackground() throws Exception {
		FakeTag tag = TagFixture.signInWithTag(controller);
		// Stopped with no activity on top: the app counts as in the background, so the service
		// notifies instead of Home.
		controller.pause().stop();
		CloudRun.onTop(null);
		tag.disconnect();
		idle();
		// Robolectric does not run started services by itself; the intents the broadcast started
		// are handled here.
		CloudRun.handleStartedIntents(NTagLeState.class);
	}

	/** J27: what the background service does not notify. */
	@Test
	public void backgroundNotificationRules() throws Exception {
		TagFixture.signInWithTag(controller, "tag_mode", "1");
		CloudRun.onTop(null);

		// Connection state 0, a disconnect, for a silent tag.
		handle(TagLe.EXTRA_CONNECTION_STATE, 0);
		assertTrue("silent tag: no disconnect", shadowOf(CloudRun.notificationManager()).getAllNotifications().isEmpty());
		// Transition 1, entering a zone.
		handle(TagLe.EXTRA_SAFEZONE_TRANSITION, 1);
		assertTrue("entering a zone", shadowOf(CloudRun.notificationManager()).getAllNotifications().isEmpty());
		CloudRun.onTop(main);
		// The same tilt notifies only with no activity on top, as the next step shows.
		handle(TagLe.EXTRA_TILT_STATE, 1);
		assertTrue("app in front", shadowOf(CloudRun.notificationManager()).getAllNotifications().isEmpty());
		CloudRun.onTop(null);
		handle(TagLe.EXTRA_TILT_STATE, 1);
		assertEquals(message(R.string.notification_message_tagMoved),
				shadowOf(shadowOf(CloudRun.notificationManager()).getAllNotifications().get(0)).getContentText().toString());
	}

	/** J28: after a disconnect the phone's next position is written to the tag's row. */
	@Test
	public void disconnectPositionIsWrittenToTagRow() throws Exception {
		FakeTag tag = TagFixture.signInWithTag(controller);
		// The location watch runs before the disconnect, so the next fix is taken as the
		// disconnect position.
		CloudRun.runService(LocationWatch.class);

		tag.disconnect();
		idle();
		CloudRun.simulateLocation(59.3293, 18.0686, 12f);

		// Written off the main thread, as text: the latitude appears as "59.3293".
		CloudRun.waitFor(() -> "59.3293".equals(tagColumn("disconnect_lat")));
		assertEquals("18.0686", tagColumn("disconnect_long"));
		// A time was written, not "0".
		assertNotEquals("0", tagColumn("disconnect_datetime"));
	}

	/** J30: three readings in a row at or below the tag's sensitivity: Home alerts it is getting far. */
	@Test
	public void weakSignalMakesGettingFarAlert() throws Exception {
		// Set before sign-in, keyed by address plus "sensitivity", so the tag loads -80 when it is
		// made; coverage 0 is near, which is watched.
		Application.getDefaultSharedPrefEditor().putInt(ADDRESS + "sensitivity", -80).commit();
		FakeTag tag = TagFixture.signInWithTag(controller, "belonging_range_set", "0");
		CloudRun.recordSounds();

		// -80 and -92 are at or below -80, two readings in a row; the third, -85, makes the alert.
		signal(tag, -80);
		signal(tag, -92);
		assertNull(CloudRun.alertMessage());
		signal(tag, -85);

		assertEquals(message(R.string.alert_tag_gettingFar), CloudRun.alertMessage());
		assertTrue(CloudRun.isAlarmPlaying());
	}

	/** J30: the range watch counts readings in a row, at or below the sensitivity, unless coverage is far. */
	@Test
	public void rangeWatchRules() throws Exception {
		Application.getDefaultSharedPrefEditor().putInt(ADDRESS + "sensitivity", -80).commit();
		TagFixture.signInWithTag(controller, "belonging_range_set", "0");
		TagLe keys = TagManager.getTag(ADDRESS);
		Proximity rssi = keys.getRssi();

		// -80 and -81 count two; -79 is stronger and sets the count back to 0; then -80, -80 count
		// two again, still in range.
		rssi.setLastRssi(-80);
		rssi.setLastRssi(-81);
		rssi.setLastRssi(-79);
		rssi.setLastRssi(-80);
		rssi.setLastRssi(-80);
		assertTrue("a stronger reading starts the count again", keys.isInRange());
		rssi.setLastRssi(-80);
		assertFalse(keys.isInRange());
		// Coming back also takes three readings in a row: two at -60 leave it out of range, the
		// third brings it back.
		rssi.setLastRssi(-60);
		rssi.setLastRssi(-60);
		assertFalse(keys.isInRange());
		rssi.setLastRssi(-60);
		assertTrue(keys.isInRange());

		// Coverage 1, far: even three readings at -99 leave it in range.
		keys.getDistance().setCoverage(1);
		for (int i = 0; i < 3; i++) {
			rssi.setLastRssi(-99);
		}
		assertTrue("far coverage watches no range", keys.isInRange());
	}

	/** The signal bars Home shows for an RSSI reading. */
	@Test
	public void signalBars() throws Exception {
		TagFixture.signInWithTag(controller);
		Proximity rssi = TagManager.getTag(ADDRESS).getRssi();
		// Each pair hits both ends of a band: -64 and stronger 5 bars, -65 to -70 4, -71 to -80 3,
		// -81 to -85 2, weaker 1.
		int[][] readings = { { -40, 5 }, { -64, 5 }, { -65, 4 }, { -70, 4 }, { -71, 3 }, { -80, 3 }, { -81, 2 },
				{ -85, 2 }, { -86, 1 }, { -100, 1 } };
		for (int[] reading : readings) {
			rssi.setLastRssi(reading[0]);
			assertEquals("rssi " + reading[0], reading[1], rssi.getBarFromBasicRssiRange());
		}
	}

	/** J31: the battery read during the reconnect is stored and shown on the tag's row. */
	@Test
	public void batteryIsReadAndShown() throws Exception {
		FakeTag tag = TagFixture.signInWithTag(controller);
		// The fake tag reports 90 during the reconnect; 90 shows as btr_100 since anything from 79
		// up is 100.
		CloudRun.waitFor(() -> "90".equals(tagColumn("batterylvl")));

		// A -60 reading gives 5 bars, bar_5.
		signal(tag, -60);

		View row = ((ListView) main.findViewById(R.id.tagList)).findViewWithTag(ADDRESS);
		assertEquals(R.drawable.btr_100, shadowOf(row.findViewById(R.id.btrLevel).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.bar_5, shadowOf(row.findViewById(R.id.tagLevel).getBackground()).getCreatedFromResId());
	}

	/** J31: the battery percentage shown for a raw level. */
	@Test
	public void batteryPercentage() throws Exception {
		TagFixture.signInWithTag(controller);
		BatteryLevel battery = TagManager.getTag(ADDRESS).getBattery();
		// Bands by raw level: 79 and up 100, 70 to 78 80, 55 to 69 60, 40 to 54 40, 30 to 39 20,
		// below 30 0, including -1.
		int[][] levels = { { 100, 100 }, { 79, 100 }, { 78, 80 }, { 70, 80 }, { 69, 60 }, { 55, 60 }, { 54, 40 },
				{ 40, 40 }, { 39, 20 }, { 30, 20 }, { 29, 0 }, { -1, 0 } };
		for (int[] level : levels) {
			battery.setBtrLevel(level[0]);
			assertEquals("level " + level[0], level[1], battery.getBatteryPercentage());
		}
	}

	/** Has the background service handle a tag event as TagLeBroadcast hands it on. */
	private static void handle(String extra, int value) {
		Intent intent = new Intent(Application.getContext(), NTagLeState.class);
		intent.putExtra(BluetoothLe.EXTRA_DEVICE_ADDRESS, ADDRESS);
		intent.putExtra(extra, value);
		// Runs the service's handling on the test thread, so the notifications are there when this
		// returns.
		Robolectric.buildIntentService(NTagLeState.class, intent).create().handleIntent().destroy();
	}

	/** A column of the tag's row. */
	static String tagColumn(String column) {
		return new Tags().fetchCol("mac_address = ?", new String[] { ADDRESS }, column);
	}

	/** A tag message about Keys. */
	static String message(int res) {
		// The tag messages take the tag name as their one format argument.
		return String.format(Application.getStringResourceById(res), "Keys");
	}

	/** The tag measures the link and tells the app, which then reads the signal strength. */
	private static void signal(FakeTag tag, int rssi) {
		tag.signal(rssi);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Ann, signed up, with her tag Keys (a FakeTag she owns) in her cloud data; she signs in, and
	 * Keys pairs again with the Bluetooth service the app starts.
	 */
	static final class TagFixture {
		static final String ANN = "ann@example.com";

		/**
		 * Ann, signed up, has her tag Keys in her cloud data (the given columns over its defaults)
		 * and signs in: the download brings the tag to Home, the Bluetooth service the app starts
		 * connects to it, and the tag comes in range and pairs again.
		 */
		static FakeTag signInWithTag(ActivityController<Main> main, String... columns) throws Exception {
			return signIn(main, signUpWithTag(main, columns));
		}

		/** Ann signs up and her other phone puts Keys (the given columns over its defaults) in her cloud data. */
		static Authentication signUpWithTag(ActivityController<Main> main, String... columns) throws Exception {
			CloudRun.onTop(main.get());
			// The radio is on before the app's Bluetooth service starts, so it can reach the tag.
			FakeTag.radioOn();
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("app_tag_id", String.valueOf(TAG_ID));
			row.put("mac_address", ADDRESS);
			row.put("airpair", AIRPAIR);
			row.put("tag_name", "Keys");
			row.put("tag_type", "Belonging");
			row.put("tag_function", "1");
			row.put("tag_mode", "0");
			row.put("is_active", "1");
			row.put("belonging_range_set", "1");
			row.put("user_mail", ANN);
			// Columns come as name, value pairs, so an odd count throws; a given name replaces its
			// default.
			for (int i = 0; i < columns.length; i += 2) {
				row.put(columns[i], columns[i + 1]);
			}
			Authentication auth = CloudRun.openSignIn(main.get()).get();
			CloudRun.signUp(auth, ANN);
			CloudRun.upload(ANN, "tags", row);
			return auth;
		}

		/** Ann signs in; the Bluetooth service connects to Keys, which is in range and pairs again. */
		static FakeTag signIn(ActivityController<Main> main, Authentication auth) {
			CloudRun.signIn(main, auth, ANN, CloudRun.PASSWORD);
			CloudRun.forgetTagUserKey();
			// Owned by the signed-in user's key, read only after the sign-in, so the tag treats
			// the app as its owner.
			FakeTag tag = FakeTag.basic(ADDRESS, AIRPAIR).ownedBy(User.getSecretKey());
			CloudRun.runService(BluetoothLe.class);
			// Pairing runs on the service's threads; the fixture returns only once Keys is paired.
			CloudRun.waitFor(() -> TagManager.getTag(ADDRESS) != null && TagManager.getTag(ADDRESS).isPaired());
			return tag;
		}

		/**
		 * Destroys the services the test ran and clears what outlives a run in static state: the
		 * tags, the scan flag, the alarm, queued notification intents and the device's geofences.
		 */
		static void cleanUp() {
			CloudRun.stopServices();
			TagManager.clear();
			new BluetoothLeScan().setIsScaning(false);
			AudioPlayer.stop();
			// Null until something has queued a pending intent.
			if (Application.getPendingIntents() != null) {
				Application.getPendingIntents().clear();
			}
			// Ids are collected first and removed in one call, so the geofence list is not changed
			// while it is being read.
			List<String> geofences = new ArrayList<String>();
			for (Geofence geofence : LocationServices.GeofencingApi.getGeofences()) {
				geofences.add(geofence.getRequestId());
			}
			LocationServices.GeofencingApi.removeGeofences(null, geofences);
		}
	}
}
