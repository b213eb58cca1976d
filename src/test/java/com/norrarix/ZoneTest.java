package com.norrarix;

import static com.norrarix.TagAlertTest.ADDRESS;
import static com.norrarix.TagAlertTest.TAG_ID;
import static com.norrarix.TagAlertTest.TagFixture.ANN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.Marker;
import com.norrarix.TagAlertTest.TagFixture;
import com.norrarix.activities.Authentication;
import com.norrarix.activities.Main;
import com.norrarix.fragments.TagMVList;
import com.norrarix.fragments.TagSZForm;
import com.norrarix.fragments.TagSZList;
import com.norrarix.fragments.TagTZForm;
import com.norrarix.fragments.TagTZList;
import com.norrarix.resources.TimeZone;
import com.norrarix.server.CloudServer;
import com.norrarix.services.LocationWatch;
import com.norrarix.services.SZTransitionsReporter;
import com.norrarix.tablegateways.Moves;
import com.norrarix.tablegateways.SafeZones;
import com.norrarix.tablegateways.TimeZones;
import com.norrarix.tag.properties.TagTZ;
import com.norrarix.utils.InteractiveGMap;
import com.norrarix.utils.StaticGMap;
import com.norrarix.utils.TagLe;
import com.norrarix.utils.TagManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The zone jobs: safe zones and their geofences, time zones, move history, the safe-zone exit alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudRun.FrameworkActivity.class)
public class ZoneTest {

	/**
	 * Also used as the geofence request id and as the key for that geofence's pending intent.
	 */
	private static final String ZONE_ID = "5001";

	private CloudServer server;
	private ActivityController<Main> controller;
	private Main main;
	private java.util.TimeZone timeZone;

	@Before
	public void setUp() throws Exception {
		server = CloudRun.startServer();
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		timeZone = java.util.TimeZone.getDefault();
	}

	@After
	public void tearDown() {
		TagFixture.cleanUp();
		controller.pause().stop().destroy();
		server.stop();
		// middayHere changes the time zone for the whole JVM; putting it back keeps later tests on
		// the real clock.
		java.util.TimeZone.setDefault(timeZone);
	}

	/**
	 * J23: from the tag's settings, a new safe zone is made at the phone's position with a 300 m
	 * radius: it is stored, listed, synced and watched as a geofence.
	 */
	@Test
	public void createSafeZoneAtCurrentLocation() throws Exception {
		TagFixture.signInWithTag(controller);
		// Started before the zone is saved, because the geofence check below expects it to be
		// running.
		CloudRun.runService(LocationWatch.class);
		openTagSettings(1);
		assertEquals(View.VISIBLE, main.findViewById(R.id.addItem).getVisibility());

		shadowOf(main).clickMenuItem(R.id.tag_addSafeZone);
		idle();
		// The position arrives after the form has opened. Its 10 m accuracy is inside the 50 m
		// rule.
		CloudRun.simulateLocation(59.3293, 18.0686, 10f);
		CloudRun.type(main, R.id.szName, "Home");
		main.findViewById(R.id.radius300).performClick();
		shadowOf(main).clickMenuItem(R.id.tag_saveSafeZone);
		idle();

		assertTrue(shown() instanceof TagSZList);
		Map<String, String> zone = CloudRun.onlyRow(new SafeZones().fetchSafeZonesByTagId(TAG_ID));
		assertEquals("Home", zone.get("zone_name"));
		assertEquals("300", zone.get("radius"));
		// Coordinates are stored as text, so they are parsed and compared with a tolerance.
		assertEquals(59.3293, Double.parseDouble(zone.get("latitude")), 1e-9);
		assertEquals(18.0686, Double.parseDouble(zone.get("longitude")), 1e-9);
		assertEquals("Home", listText(R.id.safeZoneList, 0, R.id.szNameLabel));
		assertEquals("300 m", listText(R.id.safeZoneList, 0, R.id.szRadiusLabel));
		assertTrue(geofenced(zone.get("app_safe_id")));
		CloudRun.sync();
		assertEquals("Home", server.rows(ANN, "safe_zone").get(0).get("zone_name"));
	}

	/** J23: a long press opens the zone on a fixed map; a new name and radius replace the old ones. */
	@Test
	public void editSafeZone() throws Exception {
		signInWithZone();
		CloudRun.runService(LocationWatch.class);
		openTagSettings(1);

		ListView list = (ListView) main.findViewById(R.id.safeZoneList);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		idle();
		TagSZForm form = (TagSZForm) shown();
		StaticGMap map = (StaticGMap) main.getFragmentManager().findFragmentById(R.id.mapLayout);
		List<Marker> markers = map.getMap().getMarkers();
		// The zone's marker is taken to be the last one on the map.
		assertEquals(59.3293, markers.get(markers.size() - 1).getPosition().latitude, 1e-9);
		assertEquals("Home", ((TextView) form.getView().findViewById(R.id.szName)).getText().toString());

		CloudRun.type(main, R.id.szName, "Garden");
		main.findViewById(R.id.radius1000).performClick();
		shadowOf(main).clickMenuItem(R.id.tag_saveSafeZone);
		idle();

		Map<String, String> zone = CloudRun.onlyRow(new SafeZones().fetchSafeZonesByTagId(TAG_ID));
		// The id is unchanged: the edit replaces the row rather than adding a new one.
		assertEquals(ZONE_ID, zone.get("app_safe_id"));
		assertEquals("Garden", zone.get("zone_name"));
		assertEquals("1000", zone.get("radius"));
		assertEquals(59.3293, Double.parseDouble(zone.get("latitude")), 1e-9);
		assertEquals(1000f, TagManager.getTag(ADDRESS).getSZ().get(ZONE_ID).getRadius(), 0f);
		// This relies on the geofence's text form showing the radius.
		assertTrue(geofence(ZONE_ID).toString().contains("r=1000.0m"));
	}

	/** J23: a swipe deletes the zone with its time zones, here and in the cloud, and its geofence goes. */
	@Test
	public void swipeDeletesSafeZone() throws Exception {
		signInWithZone();
		CloudRun.runService(LocationWatch.class);
		assertTrue(geofenced(ZONE_ID));
		openTagSettings(1);

		swipe((ListView) main.findViewById(R.id.safeZoneList), 0);

		assertEquals(0, new SafeZones().fetchSafeZonesByTagId(TAG_ID).getCount());
		// Removing the zone also removes its time zones.
		assertEquals(0, new TimeZones().fetchTimeZonesByTagId(TAG_ID).getCount());
		assertFalse(geofenced(ZONE_ID));
		assertTrue(TagManager.getTag(ADDRESS).getSZ().isEmpty());
		assertEquals(View.VISIBLE, main.findViewById(R.id.addItem).getVisibility());
		CloudRun.sync();
		assertTrue(server.rows(ANN, "safe_zone").isEmpty());
		assertTrue(server.rows(ANN, "time_zone").isEmpty());
	}

	/** J23: the new zone's map follows the phone again once Main is back after Play Services suspended its connection. */
	@Test
	public void newZoneMapFollowsAfterSuspension() throws Exception {
		openNewZoneForm();
		InteractiveGMap map = (InteractiveGMap) main.getFragmentManager().findFragmentById(R.id.mapLayout);

		map.onConnectionSuspended(1); // as Play Services reports it: its service was disconnected
		controller.pause().stop().restart().start().resume();
		CloudRun.simulateLocation(59.3293, 18.0686, 10f);
		assertEquals(59.3293, map.getLocation().getLatitude(), 1e-9);
	}

	/**
	 * J23: the form keeps no zone without a name, or without a position accurate to 50 m; it stays
	 * open, with what was typed, to be put right.
	 */
	@Test
	public void safeZoneFormRules() throws Exception {
		openNewZoneForm();
		// The accuracy is good but there is no name, so the save must be refused as incomplete.
		CloudRun.simulateLocation(59.3293, 18.0686, 10f);
		shadowOf(main).clickMenuItem(R.id.tag_saveSafeZone);
		idle();
		assertEquals(main.getString(R.string.alert_safezone_notCompleteForm), CloudRun.alertMessage());
		// The dialog is dismissed first, so the form underneath can be checked.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertTrue(shown() instanceof TagSZForm);
		shadowOf(main).clickMenuItem(R.id.tag_cancelSafeZone);
		idle();

		shadowOf(main).clickMenuItem(R.id.tag_addSafeZone);
		idle();
		// 80 m is over the 50 m limit, even though a name is given.
		CloudRun.simulateLocation(59.3293, 18.0686, 80f);
		CloudRun.type(main, R.id.szName, "Home");
		shadowOf(main).clickMenuItem(R.id.tag_saveSafeZone);
		idle();
		assertEquals(main.getString(R.string.alert_safezone_notAccuratePosition), CloudRun.alertMessage());
		assertEquals(0, new SafeZones().fetchSafeZonesByTagId(TAG_ID).getCount());
		assertEquals("Home", ((TextView) main.findViewById(R.id.szName)).getText().toString());
	}

	/** J24: a tap on the zone opens its time zones; a new one is set with the time picker and listed. */
	@Test
	public void createTimeZoneWithPicker() throws Exception {
		// Without a time zone, the zone's list starts empty.
		signInWithZone(false);
		openTagSettings(1);
		ListView zones = (ListView) main.findViewById(R.id.safeZoneList);
		zones.performItemClick(zones.getChildAt(0), 0, 0);
		idle();
		assertTrue(shown() instanceof TagTZList);

		shadowOf(main).clickMenuItem(R.id.tag_addTimeZone);
		idle();
		assertTrue(shown() instanceof TagTZForm);
		CloudRun.type(main, R.id.tzName, "Evening");
		pickTime(R.id.tzStartTime, 18, 0);
		pickTime(R.id.tzEndTime, 22, 30);
		assertEquals("18:00", ((TextView) main.findViewById(R.id.tzStartTime)).getText().toString());
		shadowOf(main).clickMenuItem(R.id.tag_saveTimeZone);
		idle();

		assertTrue(shown() instanceof TagTZList);
		Map<String, String> window = CloudRun.onlyRow(new TimeZones().fetchTimeZonesBySZId(Long.parseLong(ZONE_ID)));
		assertEquals("Evening", window.get("time_zone_name"));
		assertEquals("22:30", window.get("end_time"));
		assertEquals(String.valueOf(TAG_ID), window.get("app_tag_id"));
		assertEquals("Evening", listText(R.id.timeZoneList, 0, R.id.tzNameLabel));
		assertEquals("18:00 - 22:30", listText(R.id.timeZoneList, 0, R.id.tzTimeLabel));
		assertTrue(TagManager.getTag(ADDRESS).getTZ().isSZMatched(ZONE_ID));
	}

	/** J24: a swipe deletes a time zone from the list, the table and the tag. */
	@Test
	public void swipeDeletesTimeZone() throws Exception {
		signInWithZone();
		openTagSettings(1);
		ListView zones = (ListView) main.findViewById(R.id.safeZoneList);
		zones.performItemClick(zones.getChildAt(0), 0, 0);
		idle();
		assertEquals("08:00 - 17:00", listText(R.id.timeZoneList, 0, R.id.tzTimeLabel));

		swipe((ListView) main.findViewById(R.id.timeZoneList), 0);

		assertEquals(0, new TimeZones().fetchTimeZonesBySZId(Long.parseLong(ZONE_ID)).getCount());
		assertTrue(TagManager.getTag(ADDRESS).getTZ().isEmpty());
		assertEquals(View.VISIBLE, main.findViewById(R.id.addItem).getVisibility());
	}

	/** J25: a Don't-move-me tag that moves: the move is kept and listed in its move history. */
	@Test
	public void moveHistoryListsTheTagsMoves() throws Exception {
		FakeTag tag = TagFixture.signInWithTag(controller, "tag_function", "4");

		assertTrue(tag.tilt());
		CloudRun.waitFor(() -> new Moves().fetchByTagId(TAG_ID).getCount() == 1);
		// The move alert is dismissed before the settings popup is opened.
		CloudRun.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		openTagSettings(2);

		assertTrue(shown() instanceof TagMVList);
		assertEquals("1", listText(R.id.moveList, 0, R.id.mvCountLabel));
		assertEquals(CloudRun.onlyRow(new Moves().fetchByTagId(TAG_ID)).get("date"), listText(R.id.moveList, 0, R.id.mvDateLabel));
	}

	/**
	 * J29: Keys, out of reach, leaves its safe zone while no time window is set: Home alerts and
	 * the alarm plays.
	 */
	@Test
	public void safeZoneExitSoundsAlarm() throws Exception {
		// No window is set, so an exit while out of reach alarms at any hour.
		FakeTag tag = signInWithZone(false);
		CloudRun.runService(LocationWatch.class);
		tag.disconnect();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("a tag with a safe zone alerts on leaving it", CloudRun.alertMessage());
		// Sounds are recorded from here on, so only the exit alarm counts.
		CloudRun.recordSounds();

		crossGeofence(Geofence.GEOFENCE_TRANSITION_EXIT);

		assertEquals(TagAlertTest.message(R.string.alert_tag_outOfSZ), CloudRun.alertMessage());
		assertTrue(CloudRun.isAlarmPlaying());
	}

	/**
	 * J29: an exit alarms only for a tag that is paired and out of reach, and only inside a time
	 * window of that zone when it has windows.
	 */
	@Test
	public void safeZoneExitRules() throws Exception {
		middayHere();
		FakeTag tag = signInWithZone(false);
		CloudRun.runService(LocationWatch.class);
		TagLe keys = TagManager.getTag(ADDRESS);

		crossGeofence(Geofence.GEOFENCE_TRANSITION_EXIT);
		assertNull("still connected", CloudRun.alertMessage());
		// An enter comes between exits, so each exit follows an entry as real transitions would.
		crossGeofence(Geofence.GEOFENCE_TRANSITION_ENTER);
		tag.disconnect();
		shadowOf(Looper.getMainLooper()).idle();

		// The key "1" replaces any window kept under that key.
		keys.getTZ().update("1", window("14:00", "16:00", ZONE_ID));
		crossGeofence(Geofence.GEOFENCE_TRANSITION_EXIT);
		assertNull("outside the window", CloudRun.alertMessage());

		crossGeofence(Geofence.GEOFENCE_TRANSITION_ENTER);
		// The tag is set back to paired before each further exit, since only a paired tag alarms.
		keys.setState(TagLe.STATE_PAIRED);
		// This window covers midday but belongs to zone 5002, not to this one.
		keys.getTZ().update("1", window("10:00", "14:00", "5002"));
		crossGeofence(Geofence.GEOFENCE_TRANSITION_EXIT);
		assertNull("window of another zone", CloudRun.alertMessage());

		crossGeofence(Geofence.GEOFENCE_TRANSITION_ENTER);
		keys.setState(TagLe.STATE_PAIRED);
		keys.getTZ().update("1", window("10:00", "14:00", ZONE_ID));
		crossGeofence(Geofence.GEOFENCE_TRANSITION_EXIT);
		assertEquals(TagAlertTest.message(R.string.alert_tag_outOfSZ), CloudRun.alertMessage());
	}

	/** J29: leaving a zone outside its own window stays quiet while another zone's window is open. */
	@Test
	public void safeZoneExitIgnoresOtherZonesWindows() throws Exception {
		middayHere();
		FakeTag tag = signInWithZone(false);
		CloudRun.runService(LocationWatch.class);
		tag.disconnect();
		shadowOf(Looper.getMainLooper()).idle();
		TagManager.getTag(ADDRESS).getTZ().update("1", window("08:00", "10:00", ZONE_ID));
		// Kept under its own key, so both windows are held at once.
		TagManager.getTag(ADDRESS).getTZ().update("2", window("10:00", "14:00", "5002"));

		crossGeofence(Geofence.GEOFENCE_TRANSITION_EXIT);
		assertNull(CloudRun.alertMessage());
	}

	/** J29: a time window matches strictly between its start and end minute. */
	@Test
	public void timeWindowRules() {
		middayHere();
		// Each row is start, end and whether now matches. The local time is 12:xx, so 10:00-14:00
		// matches. 09:00-12:00 does not, because it ends at 12:00, and 14:00-16:00 has not begun.
		String[][] windows = { { "10:00", "14:00", "true" }, { "09:00", "12:00", "false" }, { "14:00", "16:00", "false" } };
		for (String[] w : windows) {
			TagTZ tz = new TagTZ();
			tz.add("1", window(w[0], w[1], ZONE_ID));
			assertEquals(w[0] + "-" + w[1], Boolean.parseBoolean(w[2]), tz.isNowMached(ZONE_ID));
		}
	}

	/** Ann with Keys and its safe zone Home (with a time zone 08:00-17:00) in her cloud data, signed in. */
	private FakeTag signInWithZone() throws Exception {
		return signInWithZone(true);
	}

	/**
	 * Zone rows go to the cloud before sign-in, so the app gets them only through sign-in's
	 * download.
	 */
	private FakeTag signInWithZone(boolean withTimeZone) throws Exception {
		Authentication auth = TagFixture.signUpWithTag(controller);
		Map<String, String> zone = new LinkedHashMap<String, String>();
		zone.put("app_safe_id", ZONE_ID);
		zone.put("zone_name", "Home");
		zone.put("radius", "300");
		zone.put("latitude", "59.3293");
		zone.put("longitude", "18.0686");
		zone.put("tag_id", String.valueOf(TAG_ID));
		zone.put("user_mail", ANN);
		CloudRun.upload(ANN, "safe_zone", zone);
		if (withTimeZone) {
			Map<String, String> window = new LinkedHashMap<String, String>();
			window.put("app_timezone_id", "6001");
			window.put("time_zone_name", "Work");
			window.put("start_time", "08:00");
			window.put("end_time", "17:00");
			window.put("app_tag_id", String.valueOf(TAG_ID));
			window.put("app_safe_id", ZONE_ID);
			window.put("user_mail", ANN);
			CloudRun.upload(ANN, "time_zone", window);
		}
		return TagFixture.signIn(controller, auth);
	}

	/** Ann signed in with Keys, whose safe zone list's add item opens the new zone form. */
	private void openNewZoneForm() throws Exception {
		TagFixture.signInWithTag(controller);
		openTagSettings(1);
		shadowOf(main).clickMenuItem(R.id.tag_addSafeZone);
		idle();
	}

	/** The row's settings popup on Home, "Tag settings", then the picked item (1 safe zones, 2 moves). */
	private void openTagSettings(int which) {
		View row = ((ListView) main.findViewById(R.id.tagList)).findViewWithTag(ADDRESS);
		CloudRun.popupItem(row.findViewById(R.id.tagSettingPopup), R.id.tag_settings);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	/** Taps the time field, sets the picker to the time and presses its OK. */
	private void pickTime(int field, int hour, int minute) {
		main.findViewById(field).performClick();
		idle();
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Drags the list's row sideways past half the list's width. */
	private static void swipe(ListView list, int position) {
		View row = list.getChildAt(position);
		float y = row.getTop() + row.getHeight() / 2f;
		float width = list.getWidth();
		long down = SystemClock.uptimeMillis();
		// With a width of 1000 the drag runs 5, 300, 600, 800 at 100 ms steps, and lets go at 400
		// ms.
		float[] xs = { 5, width * 0.3f, width * 0.6f, width * 0.8f };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 100, action, xs[i], y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, xs[3], y, 0));
		// A full second lets the swipe's animation and the delete it triggers finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The geofence service reports that Keys' zone was crossed, as the system would. */
	private void crossGeofence(int transition) throws Exception {
		Intent event = new Intent();
		event.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
		event.putStringArrayListExtra(GeofencingEvent.EXTRA_TRIGGERING_IDS, new ArrayList<String>(List.of(ZONE_ID)));
		// Sent through the zone's own pending intent, as the system would deliver it.
		LocationServices.GeofencingApi.getPendingIntent(ZONE_ID).send(main, 0, event);
		// Robolectric only records started services, so the reporter is run here by hand.
		CloudRun.handleStartedIntents(SZTransitionsReporter.class);
	}

	/** Sets this machine's time zone so that it is between 11:00 and 13:00 here now. */
	private static void middayHere() {
		int utcHour = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset makes the local hour 12: at 03 UTC it is "GMT+9", at 20 UTC "GMT-8". The
		// offset runs from +12 to -11.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
	}

	private static TimeZone window(String start, String end, String zoneId) {
		TimeZone window = new TimeZone();
		window.setStartTime(start);
		window.setEndTime(end);
		window.setSzId(zoneId);
		return window;
	}

	private static boolean geofenced(String zoneId) {
		return geofence(zoneId) != null;
	}

	/** The registered geofence of the zone, or null. */
	private static Geofence geofence(String zoneId) {
		for (Geofence geofence : LocationServices.GeofencingApi.getGeofences()) {
			if (geofence.getRequestId().equals(zoneId)) {
				return geofence;
			}
		}
		return null;
	}

	private Fragment shown() {
		return main.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	private String listText(int list, int position, int label) {
		return ((TextView) ((ListView) main.findViewById(list)).getChildAt(position).findViewById(label)).getText().toString();
	}

	private static void idle() {
		// Runs only tasks due within 100 ms, so long delays such as scan timeouts do not fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
