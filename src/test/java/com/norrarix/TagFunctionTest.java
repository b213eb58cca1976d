package com.norrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.norrarix.activities.Main;
import com.norrarix.fragments.TagFindMeMap;
import com.norrarix.fragments.TagFindMeRadar;
import com.norrarix.fragments.WebHistoryList;
import com.norrarix.fragments.WebSearchMeMap;
import com.norrarix.resources.DTag;
import com.norrarix.server.CloudServer;
import com.norrarix.tablegateways.AppLogs;
import com.norrarix.tablegateways.Moves;
import com.norrarix.tablegateways.SafeZones;
import com.norrarix.tablegateways.Tags;
import com.norrarix.tag.properties.TagUUIDs;
import com.norrarix.utils.Application;
import com.norrarix.utils.TagManager;
import com.norrarix.utils.db.DbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** J14–J22: what a user does with a paired tag from Home, with the tag answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudRun.FrameworkActivity.class)
public class TagFunctionTest {

	private static final String EMAIL = "ann@example.com";
	/**
	 * The airpair; a finder's sighting carries only its last four characters.
	 */
	private static final String QR = "FBT2024A7K9Q3XZ1";
	private static final String MAC = "C4:BE:84:12:34:56";

	private CloudServer server;
	private Main main;
	private FakeTag tag;

	@Before
	public void setUp() throws Exception {
		server = CloudRun.startServer();
		main = CloudRun.signedInForTags(EMAIL);
		tag = FakeTag.max(MAC, QR);
		CloudRun.addTag(main, tag, "Keys");
	}

	@After
	public void tearDown() {
		CloudRun.stopServices();
		server.stop();
	}

	private ListView tagList() {
		return (ListView) main.findViewById(R.id.tagList);
	}

	private View row() {
		// Position 0 is Keys, the only tag added in setUp.
		return tagList().getChildAt(0);
	}

	private String column(String col) {
		return new Tags().fetchCol("mac_address = ?", new String[] { MAC }, col);
	}

	private String alert(int res) {
		return String.format(Application.getStringResourceById(res), "Keys");
	}

	/** The tag drops out of range; Home tells the user, who closes the alert. */
	private void tagGoesAway() {
		tag.inRange(false);
		CloudRun.waitForAlert(alert(R.string.alert_tag_disconnected));
	}

	/** J14: the row's settings → tag settings → the form, filled from the row; the change is saved and synced. */
	@Test
	public void editTag() {
		openTagForm();
		assertEquals("Keys", ((TextView) main.findViewById(R.id.tagName)).getText().toString());

		// Switches the type; the synced row must then hold "Lovedone".
		main.findViewById(R.id.profileLovedone).performClick();
		CloudRun.typeFocused(main, R.id.tagName, "Car keys");
		shadowOf(main).clickMenuItem(R.id.tag_save);
		// Saving closes the form; Home resumes when the save is done.
		CloudRun.waitFor(() -> CloudRun.home(main).isResumed());

		assertEquals("Car keys", ((TextView) row().findViewById(R.id.tagNameLabel)).getText().toString());
		assertEquals("Car keys", TagManager.getTag(MAC).getName());
		CloudRun.sync();
		Map<String, String> synced = server.rows(EMAIL, Tags.TABLE_NAME).get(0);
		assertEquals("Car keys", synced.get("tag_name"));
		assertEquals("Lovedone", synced.get("tag_type"));
	}

	/** J14: an edit is saved though the tag was let go meanwhile, as the Bluetooth service does when Bluetooth goes off. */
	@Test
	public void editTagLetGo() {
		openTagForm();
		// The tag is let go while the form is open; the save must still write the row.
		TagManager.clear();
		CloudRun.typeFocused(main, R.id.tagName, "Car keys");
		shadowOf(main).clickMenuItem(R.id.tag_save);
		CloudRun.waitFor(() -> CloudRun.home(main).isResumed());

		assertEquals("Car keys", column("tag_name"));
	}

	/** The row's settings → tag settings → the tag form. */
	private void openTagForm() {
		CloudRun.popupItem(row().findViewById(R.id.tagSettingPopup), R.id.tag_settings);
		// Item 0 of the settings list is the tag settings form.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** J15/J16: with the tags let go (the Bluetooth services stopped), coverage and release tell so. */
	@Test
	public void popupOfTagLetGo() {
		CloudRun.stopServices();
		for (int item : new int[] { R.id.tag_coverage, R.id.tag_release }) {
			// Reset each turn, so each check sees the toast of its own item.
			ShadowToast.reset();
			CloudRun.popupItem(row().findViewById(R.id.tagSettingPopup), item);
			assertEquals(Application.getStringResourceById(R.string.toast_ble_notInitiated), ShadowToast.getTextOfLatestToast());
		}
	}

	/** J15: the row's coverage → near is kept in belonging_range_set and watched by the tag's proximity. */
	@Test
	public void setCoverage() {
		assertEquals("1", column("belonging_range_set"));
		CloudRun.popupItem(row().findViewById(R.id.tagSettingPopup), R.id.tag_coverage);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Position 1 matches belonging_range_set "1"; position 0 is near.
		assertEquals(1, picker.getListView().getCheckedItemPosition());
		// Counted first, to see that the change added a log row.
		int unsent = new AppLogs().fetchAllUnsent().getCount();
		shadowOf(picker).clickOnItem(0);
		CloudRun.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

		// the row and its change log are written on a background task
		CloudRun.waitFor(() -> "0".equals(column("belonging_range_set")) && new AppLogs().fetchAllUnsent().getCount() > unsent);
		assertEquals(0, TagManager.getTag(MAC).getDistance().getCoverage());
		CloudRun.sync();
		assertEquals("0", server.rows(EMAIL, Tags.TABLE_NAME).get(0).get("belonging_range_set"));
	}

	/** J16: the row's release → yes: the release key is written, the tag lets go and drops the link, the row and its zones go. */
	@Test
	public void releaseTag() {
		// Read before the release, which drops the tag from TagManager.
		long tagId = TagManager.getTag(MAC).getId();
		ContentValues zone = new ContentValues();
		zone.put(SafeZones.COL_ID, "5001");
		zone.put(SafeZones.COL_TAG_ID, String.valueOf(tagId));
		zone.put(SafeZones.COL_LAT, "59.33");
		zone.put(SafeZones.COL_LNG, "18.06");
		zone.put(SafeZones.COL_RADIUS, "100");
		new SafeZones().insert(zone);

		CloudRun.popupItem(row().findViewById(R.id.tagSettingPopup), R.id.tag_release);
		CloudRun.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		CloudRun.waitFor(() -> main.findViewById(R.id.tagNoitem).getVisibility() == View.VISIBLE);

		// The release key clears the tag's owner, so another user can pair it.
		assertNull(tag.getOwner());
		assertFalse(tag.isConnected());
		assertEquals(0, new Tags().fetchAll().getCount());
		assertEquals(0, new SafeZones().fetchSafeZonesByTagId(tagId).getCount());
		assertNull(TagManager.getTag(MAC));
		CloudRun.sync();
		assertTrue(server.rows(EMAIL, Tags.TABLE_NAME).isEmpty());
	}

	/** J17: PromptMe on a tag out of range; when it comes back Home tells so, once. */
	@Test
	public void promptMe() {
		tagGoesAway();
		// Set while out of range: function 2, PromptME.
		CloudRun.contextItem(tagList(), 0, R.id.tag_promptMe);
		assertEquals("PromptME", ((TextView) row().findViewById(R.id.tagFunctionLabel)).getText().toString());
		assertEquals("2", column("tag_function"));

		tag.inRange(true);
		CloudRun.waitForAlert(alert(R.string.alert_tag_connected));

		// The prompt fires once: on return the label clears and the function goes back to 1.
		assertEquals("", ((TextView) row().findViewById(R.id.tagFunctionLabel)).getText().toString());
		CloudRun.waitFor(() -> "1".equals(column("tag_function")));
	}

	/** J18: FindMe on a connected tag opens the radar: the beep toggles Immediate Alert writes, the bars follow the signal. */
	@Test
	public void findMeRadar() throws Exception {
		CloudRun.contextItem(tagList(), 0, R.id.tag_fineMe);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof TagFindMeRadar);

		// Two readings at -75 are sent before the radar bar, fbar_3, is checked.
		tag.signal(-75);
		shadowOf(Looper.getMainLooper()).idle();
		tag.signal(-75);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.fbar_3, shadowOf(((android.widget.ImageView) main.findViewById(R.id.tag_fbarLevel)).getDrawable()).getCreatedFromResId());

		main.findViewById(R.id.tag_beep).performClick();
		// While beeping the app keeps writing alert levels; waiting for two writes sees both
		// levels.
		CloudRun.waitFor(() -> tag.writes(TagUUIDs.IMMEDIATE_ALERT_SERVICE, TagUUIDs.IMMEDIATE_ALERT_CHARACTERISTIC_ALERT_LEVEL).size() >= 2);
		main.findViewById(R.id.tag_beep).performClick();
		List<byte[]> beeps = tag.writes(TagUUIDs.IMMEDIATE_ALERT_SERVICE, TagUUIDs.IMMEDIATE_ALERT_CHARACTERISTIC_ALERT_LEVEL);
		// Levels alternate, 1 then 2: mild then high in the Immediate Alert service.
		assertEquals(1, beeps.get(0)[0]);
		assertEquals(2, beeps.get(1)[0]);
		int count = beeps.size();
		// 1.2 s with no new write proves the second click stopped the beeping.
		Thread.sleep(1200);
		assertEquals(count, tag.writes(TagUUIDs.IMMEDIATE_ALERT_SERVICE, TagUUIDs.IMMEDIATE_ALERT_CHARACTERISTIC_ALERT_LEVEL).size());
		// The radar beeps through Immediate Alert only; Link Loss is never written.
		assertTrue(tag.writes(TagUUIDs.LINK_LOSS_SERVICE, TagUUIDs.LINK_LOSS_CHARACTERISTIC_ALERT_LEVEL).isEmpty());

		tag.inRange(false);
		shadowOf(Looper.getMainLooper()).idle();
		// Out of range, the radar drops to fbar_0.
		assertEquals(R.drawable.fbar_0, shadowOf(((android.widget.ImageView) main.findViewById(R.id.tag_fbarLevel)).getDrawable()).getCreatedFromResId());
	}

	/** J18: the radar open on Keys stays as it is when another tag drops its link. */
	@Test
	public void findMeRadarIgnoresOtherTags() {
		FakeTag bag = FakeTag.basic("C4:BE:84:65:43:21", "FBT2024B1X2Y3Z4W");
		CloudRun.addTag(main, bag, "Bag");
		// Keys's row is found by its address, since the list now holds two tags.
		CloudRun.contextItem(tagList(), tagList().indexOfChild(tagList().findViewWithTag(MAC)), R.id.tag_fineMe);
		tag.signal(-75);
		shadowOf(Looper.getMainLooper()).idle();
		tag.signal(-75);
		shadowOf(Looper.getMainLooper()).idle();

		bag.inRange(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.fbar_3, shadowOf(((android.widget.ImageView) main.findViewById(R.id.tag_fbarLevel)).getDrawable()).getCreatedFromResId());
	}

	/** J18: the radar's beeping goes on quietly when the Bluetooth services stop and let the tag go. */
	@Test
	public void findMeRadarBeepsOnWithoutTheTag() throws Exception {
		// Collects exceptions from any thread, since the beep runs off the test thread; the host
		// handler is put back in finally.
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		CloudRun.contextItem(tagList(), 0, R.id.tag_fineMe);
		main.findViewById(R.id.tag_beep).performClick();
		try {
			CloudRun.waitFor(() -> !tag.writes(TagUUIDs.IMMEDIATE_ALERT_SERVICE, TagUUIDs.IMMEDIATE_ALERT_CHARACTERISTIC_ALERT_LEVEL).isEmpty());
			CloudRun.stopServices();
			Thread.sleep(1200);
			assertTrue(crashes.toString(), crashes.isEmpty());
		} finally {
			// Clicked again to stop the beeping before the next test.
			main.findViewById(R.id.tag_beep).performClick();
			Thread.setDefaultUncaughtExceptionHandler(host);
		}
	}

	/** J19: a tag that disconnected is looked for on the map: the marker sits where the phone was then. */
	@Test
	public void findMeMap() {
		tag.inRange(false);
		// The fix is sent on every poll until the row holds it, so its timing against the
		// disconnect does not matter.
		CloudRun.waitFor(() -> {
			CloudRun.simulateLocation(59.3326, 18.0649, 12f);
			return "59.3326".equals(column("disconnect_lat"));
		});
		CloudRun.waitForAlert(alert(R.string.alert_tag_disconnected));

		CloudRun.contextItem(tagList(), 0, R.id.tag_fineMe);
		CloudRun.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.mapLayout) != null);

		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof TagFindMeMap);
		List<Marker> markers = ((MapFragment) main.getFragmentManager().findFragmentById(R.id.mapLayout)).getMap().getMarkers();
		assertEquals(1, markers.size());
		assertEquals(59.3326, markers.get(0).getPosition().latitude, 1e-6);
		assertEquals(18.0649, markers.get(0).getPosition().longitude, 1e-6);
	}

	/** J20: DoNotMoveMe reads the tag's move records into move_history and resets them; a tilt alerts. */
	@Test
	public void doNotMoveMe() {
		// The first move as 300 in four little-endian bytes.
		tag.setValue(TagUUIDs.TILT_SERVICE, TagUUIDs.TILT_CHARACTERISTIC_FIRST_MOVE, littleEndian(300, 4));
		// Ten bytes: two five-byte records, each a little-endian int and a byte; the second int is
		// -1.
		ByteBuffer records = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
		records.putInt(1202).put((byte) 0).putInt(-1).put((byte) 0);
		tag.setValue(TagUUIDs.TILT_SERVICE, TagUUIDs.TILT_CHARACTERISTIC_LAST_MOVE, records.array());

		CloudRun.contextItem(tagList(), 0, R.id.tag_donotMoveMe);
		long tagId = TagManager.getTag(MAC).getId();
		CloudRun.waitFor(() -> new Moves().fetchByTagId(tagId).getCount() == 1);
		assertEquals("Don'tMoveME", ((TextView) row().findViewById(R.id.tagFunctionLabel)).getText().toString());
		assertEquals("4", column("tag_function"));
		assertTrue(tag.isNotifying(TagUUIDs.TILT_SERVICE, TagUUIDs.TILT_CHARACTERISTIC_STATE));
		assertEquals("2", new Moves().fetchByTagId(tagId).getString(new Moves().fetchByTagId(tagId).getColumnIndex("history")));
		// Reading the records ends with a write of 1 to the reset characteristic.
		assertEquals(1, tag.lastWrite(TagUUIDs.TILT_SERVICE, TagUUIDs.TILT_CHARACTERISTIC_RESET_MOVE)[0]);

		assertTrue(tag.tilt());
		CloudRun.waitForAlert(alert(R.string.alert_tag_moved));
		// The tilt adds a second move_history row.
		CloudRun.waitFor(() -> new Moves().fetchByTagId(tagId).getCount() == 2);
	}

	/** J20/J25: a tilt while the last one is being saved (the database busy) is saved too. */
	@Test
	public void doNotMoveMeSavesTiltDuringSave() {
		CloudRun.contextItem(tagList(), 0, R.id.tag_donotMoveMe);
		long tagId = TagManager.getTag(MAC).getId();
		// the writes queued before (battery, function) end first; then the first tilt's save waits on the database
		android.os.AsyncTask<Void, Void, Void> queued = new android.os.AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
		CloudRun.waitFor(() -> queued.getStatus() == android.os.AsyncTask.Status.FINISHED);
		SQLiteDatabase db = DbHelper.getInstance(Application.getContext()).getWritableDatabase();
		// An open transaction holds the database, so the first tilt's save blocks inside
		// Moves.insert.
		db.beginTransaction();
		assertTrue(tag.tilt());
		// Waits until some thread is inside Moves.insert, the first save blocked.
		CloudRun.waitFor(() -> Thread.getAllStackTraces().values().stream()
				.anyMatch(stack -> Arrays.toString(stack).contains("tablegateways.Moves.insert")));
		// The second tilt comes while the first save waits; it must be saved too.
		assertTrue(tag.tilt());
		shadowOf(Looper.getMainLooper()).idle();
		// Ended without marking it successful; nothing was written in it, so this only frees the
		// database.
		db.endTransaction();
		CloudRun.waitFor(() -> new Moves().fetchByTagId(tagId).getCount() == 2);
	}

	/** J21: a lost tag is marked; another user's phone sees it; the owner gets the type 5 push, the map and the history. */
	@Test
	public void webSearchMe() {
		tagGoesAway();
		CloudRun.contextItem(tagList(), 0, R.id.tag_webSearchMe);
		CloudRun.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// is_active 2 marks the tag lost.
		assertEquals("2", column("is_active"));
		assertEquals("WebSearchME", ((TextView) row().findViewById(R.id.tagFunctionLabel)).getText().toString());
		CloudRun.sync();
		assertEquals("2", server.rows(EMAIL, Tags.TABLE_NAME).get(0).get("is_active"));

		String finder = "finder@example.com";
		CloudRun.otherPhoneSignUp(finder);
		CloudRun.upload(finder, "discovered_tags", sighting(finder, "59.3293", "18.0686"));

		// Push type 5 tells the owner the tag was seen.
		CloudRun.push(main, "5");
		CloudRun.waitForAlert(alert(R.string.alert_tag_webSearchMe));
		CloudRun.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.mapLayout) != null);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof WebSearchMeMap);
		Marker marker = ((MapFragment) main.getFragmentManager().findFragmentById(R.id.mapLayout)).getMap().getMarkers().get(0);
		assertEquals(59.3293, marker.getPosition().latitude, 1e-6);
		assertEquals(18.0686, marker.getPosition().longitude, 1e-6);

		shadowOf(main).clickMenuItem(R.id.tag_webSearchMeHistory);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof WebHistoryList);
		assertEquals(1, ((ListView) main.findViewById(R.id.webSearchMeHistoryList)).getAdapter().getCount());
	}

	/** J21: two sightings in one push: Show on map puts the marker at the newer one. */
	@Test
	public void webSearchMeMapShowsNewerSighting() {
		String finder = lostWithFinder();
		CloudRun.upload(finder, "discovered_tags", sighting(finder, "59.9139", "10.7522"));
		// Uploaded second, so this is the newer sighting; the marker must sit at 59.9111.
		CloudRun.upload(finder, "discovered_tags", sighting(finder, "59.9111", "10.7528"));

		CloudRun.push(main, "5");
		CloudRun.waitForAlert(alert(R.string.alert_tag_webSearchMe));
		CloudRun.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.mapLayout) != null);
		Marker marker = ((MapFragment) main.getFragmentManager().findFragmentById(R.id.mapLayout)).getMap().getMarkers().get(0);
		assertEquals(59.9111, marker.getPosition().latitude, 1e-6);
	}

	/** J21: a found alert dismissed instead of opened: the next sighting alerts again. */
	@Test
	public void webSearchMeAlertsAgainAfterDismiss() {
		String finder = lostWithFinder();
		for (String lat : new String[] { "59.9139", "59.9111" }) {
			CloudRun.upload(finder, "discovered_tags", sighting(finder, lat, "10.7522"));
			CloudRun.pushFetched(main, "5");
			assertEquals(alert(R.string.alert_tag_webSearchMe), CloudRun.alertMessage());
			// Dismissed, not opened; the next push must alert again.
			CloudRun.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		}
	}

	/** The tag goes away and is marked lost (webSearchMe, synced); returns a finder signed up on another phone. */
	private String lostWithFinder() {
		tagGoesAway();
		CloudRun.contextItem(tagList(), 0, R.id.tag_webSearchMe);
		CloudRun.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		CloudRun.sync();
		String finder = "finder@example.com";
		CloudRun.otherPhoneSignUp(finder);
		return finder;
	}

	/** The finder phone's sighting of the tag (by the airpair part the tag advertises), as its change log carries it. */
	private static DTag.LogValues sighting(String finder, String lat, String lng) {
		DTag.LogValues seen = new DTag.LogValues();
		DTag.LogValues.DData data = seen.new DData();
		data.setLat(lat);
		data.setLng(lng);
		data.setAccuracy("10.0");
		// Seconds since the epoch, not milliseconds.
		data.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
		seen.setDData(data);
		// The last four characters: "FBT2024A7K9Q3XZ1" gives "3XZ1".
		seen.setDAirpair(QR.substring(QR.length() - 4));
		seen.setDUsername(finder);
		seen.setDMacaddress(MAC);
		seen.setDTimestamp(data.getTimestamp());
		return seen;
	}

	/** J22: disconnect a tag with a function set, then clear the function: Home shows both. */
	@Test
	public void disconnectAndClearFunction() {
		CloudRun.contextItem(tagList(), 0, R.id.tag_donotMoveMe);
		CloudRun.contextItem(tagList(), 0, R.id.tag_disconnectMe);
		CloudRun.waitForAlert(alert(R.string.alert_tag_disconnected));

		assertFalse(tag.isConnected());
		// A disconnected row is shown at half opacity.
		assertEquals(0.5f, row().getAlpha(), 0.001f);
		assertEquals(R.drawable.bar_0, shadowOf(row().findViewById(R.id.tagLevel).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, row().findViewById(R.id.tagDisTimeLabel).getVisibility());

		assertTrue(CloudRun.contextItems(tagList(), 0).contains(R.id.tag_clearFunction));
		CloudRun.contextItem(tagList(), 0, R.id.tag_clearFunction);
		assertEquals("", ((TextView) row().findViewById(R.id.tagFunctionLabel)).getText().toString());
		assertEquals("1", column("tag_function"));
		assertEquals(1, TagManager.getTag(MAC).getFunctionId());
		assertFalse(CloudRun.contextItems(tagList(), 0).contains(R.id.tag_clearFunction));
	}

	/**
	 * putInt writes four bytes, so size must be at least 4; a larger size leaves zero bytes after
	 * the value.
	 */
	private static byte[] littleEndian(int value, int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}
}
