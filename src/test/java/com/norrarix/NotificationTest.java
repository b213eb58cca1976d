package com.norrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.norrarix.activities.Main;
import com.norrarix.resources.DTag;
import com.norrarix.resources.SosNotification;
import com.norrarix.server.CloudServer;
import com.norrarix.services.BluetoothLe;
import com.norrarix.services.NGcm;
import com.norrarix.tablegateways.DTags;
import com.norrarix.tablegateways.GcmNotifications;
import com.norrarix.tablegateways.Tags;
import com.norrarix.utils.AppLogHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.Map;

/** J41: push notifications of each type (1-5), fetched, stored, notified and broadcast in the app. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private static final String SUE = "sue@example.com";
	private static final String HAL = "hal@example.com";

	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh server; tearDown stops it and closes the app, so nothing stored
		// or shown carries into the next test.
		server = CloudRun.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
		CloudRun.closeApp();
	}

	private static Intent lastReceived() {
		List<Intent> intents = CloudRun.notificationsReceived();
		// Takes the latest broadcast. It throws if the app has broadcast nothing yet.
		return intents.get(intents.size() - 1);
	}

	/** The system notifications shown. */
	private static List<Notification> shown() {
		return shadowOf(CloudRun.notificationManager()).getAllNotifications();
	}

	private static String text(Notification notification) {
		// A notification without EXTRA_TEXT fails here with a NullPointerException rather than an
		// assertion.
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** The stored notification of the type, as its data fields. */
	private static Map<String, String> stored(int type) {
		Cursor row = new GcmNotifications().fetchTopByType(type);
		// Exactly one stored row of the type is expected, so a missing or repeated fetch fails
		// here before the data is read.
		assertEquals(1, row.getCount());
		return AppLogHandler.decode(row.getString(row.getColumnIndex("data")));
	}

	/** The app goes to the background (Main pauses and another app is on top), and a push of the type comes. */
	private static void pushInBackground(ActivityController<Main> main, String type) {
		main.pause();
		// No activity is passed, unlike helperResponseInForeground, which passes main.get().
		CloudRun.pushFetched(null, type);
	}

	/**
	 * Type 1, a helper request, in the background: fetched and stored, a system notification names
	 * the inviter and opens the app, and the app is told.
	 */
	@Test
	public void helperRequestInBackground() {
		ActivityController<Main> main = CloudRun.invited(SUE, HAL);
		pushInBackground(main, "1");

		assertEquals(SUE, stored(1).get("temail"));
		assertEquals(1, shown().size());
		assertEquals(SUE + " asks you to be a helper.", text(shown().get(0)));
		Intent open = shadowOf(shown().get(0).contentIntent).getSavedIntent();
		assertEquals(Main.class.getName(), open.getComponent().getClassName());
		// The -1 default tells a missing extra apart from any real type, 1 to 5.
		assertEquals(1, open.getIntExtra(Main.EXTRA_NOTIFICATION_TYPE, -1));
		assertEquals(1, lastReceived().getIntExtra(SosNotification.EXTRA_NOTIFICATION_TYPE, 0));
	}

	/** Type 2, a helper's answer, with the app in front: stored and toasted, no system notification. */
	@Test
	public void helperResponseInForeground() {
		ActivityController<Main> main = CloudRun.withAcceptedHelper(SUE, HAL);
		CloudRun.pushFetched(main.get(), "2");
		// Lets the toast posted to the main thread run before the assertions read it.
		shadowOf(Looper.getMainLooper()).idle();

		Map<String, String> answer = stored(2);
		assertEquals(HAL, answer.get("hemail"));
		assertTrue(shown().isEmpty());
		assertEquals(main.get().getString(R.string.toast_notification_helperResponse), ShadowToast.getTextOfLatestToast());
	}

	/** Sue's SOS to Hal, her accepted helper, synced; returns Main signed in as Hal, who has not fetched his invitation. */
	private static ActivityController<Main> sosForHal() {
		ActivityController<Main> main = CloudRun.withAcceptedHelper(SUE, HAL);
		CloudRun.saveProfile("Sue", "Help me please", "sue-photo");
		Location where = new Location(LocationManager.GPS_PROVIDER);
		where.setLatitude(59.3293);
		where.setLongitude(18.0686);
		SosNotification.addSos(where, "sue-recording");
		CloudRun.sync();
		// The push that follows is fetched as Hal, the recipient of Sue's SOS.
		return CloudRun.switchAccount(main, HAL);
	}

	/** Type 3, an SOS, in the background: a system notification with the sender's name and message. */
	@Test
	public void sosInBackground() {
		ActivityController<Main> main = sosForHal();
		pushInBackground(main, "3");

		assertEquals("sue-recording", stored(3).get("recfilename"));
		assertEquals("SOS from Sue: Help me please", text(shown().get(0)));
		assertEquals(3, lastReceived().getIntExtra(SosNotification.EXTRA_NOTIFICATION_TYPE, 0));
	}

	/** A notification that replaces one of another type opens the app at its own type. */
	@Test
	public void laterNotificationOpensItsOwnType() {
		ActivityController<Main> main = sosForHal();
		pushInBackground(main, "1");
		// The SOS comes while still in the background. Slot 0 must now open type 3, so the later
		// notification's intent takes the earlier one's place.
		CloudRun.pushFetched(null, "3");
		Intent open = shadowOf(shown().get(0).contentIntent).getSavedIntent();
		assertEquals(3, open.getIntExtra(Main.EXTRA_NOTIFICATION_TYPE, -1));
	}

	/** Two pushes that the running service takes before the first one's fetch is back keep their own types. */
	@Test
	public void pushesTakenTogetherKeepTheirTypes() {
		CloudRun.invited(SUE, HAL);
		// The service is built directly and onHandleIntent is called by reflection on the test
		// thread. Both pushes are handled back to back, before any main-thread work runs.
		NGcm gcm = Robolectric.buildIntentService(NGcm.class).create().get();
		// the service's worker takes both (nothing of type 2 waits for Hal) before the main thread runs on
		for (String type : new String[] { "1", "2" }) {
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type);
			ReflectionHelpers.callInstanceMethod(gcm, "onHandleIntent", ClassParameter.from(Intent.class, push));
		}
		CloudRun.waitFor(() -> !CloudRun.notificationsReceived().isEmpty());
		// Only the type 1 push leads to a broadcast. A 1 here shows that the second push's type
		// did not overwrite the first.
		assertEquals(1, lastReceived().getIntExtra(SosNotification.EXTRA_NOTIFICATION_TYPE, 0));
	}

	/**
	 * Types 4 and 5: Hal's phone reports a sighting of Sue's lost tag. Hal hears (type 4) that the
	 * tag is lost, silently even in the background; Sue hears (type 5) where it was found, with a
	 * notification naming her tag.
	 */
	@Test
	public void lostTagSightingIsSilentAndFoundTagNotifies() {
		ActivityController<Main> main = CloudRun.signedInController(SUE);
		CloudRun.otherPhoneSignUp(HAL);
		// Sue's paired tag, reported lost, with WebSearchME on
		ContentValues tag = new ContentValues();
		tag.put("app_tag_id", 1);
		tag.put("mac_address", "AA:BB:CC:DD:EE:01");
		tag.put("airpair", "0123456789ABCD");
		tag.put("tag_name", "Keys");
		tag.put("tag_type", "Belonging");
		tag.put("tag_function", 6);
		tag.put("is_active", Tags.STATUS_LOST);
		new Tags().insert(tag);
		CloudRun.sync();

		main = CloudRun.switchAccount(main, HAL);
		// the sighting row Hal's beacon scan leaves for the tag (the end of its airpair)
		DTag.LogValues sighting = new DTag.LogValues();
		DTag.LogValues.DData seen = sighting.new DData();
		seen.setLat("59.3293");
		seen.setLng("18.0686");
		seen.setTimestamp("1700000000");
		sighting.setDData(seen);
		sighting.setDAirpair("ABCD");
		sighting.setDMacaddress("AA:BB:CC:DD:EE:01");
		sighting.setDUsername(HAL);
		new DTags().insert(sighting);
		CloudRun.sync();
		pushInBackground(main, "4");
		// The stored type 4 carries the tag's full airpair, "0123456789ABCD", although the
		// sighting named only its last four characters, "ABCD".
		assertEquals("0123456789ABCD", stored(4).get("airpair"));
		// Type 4 shows nothing, even with Main paused.
		assertTrue(shown().isEmpty());
		assertEquals(4, lastReceived().getIntExtra(SosNotification.EXTRA_NOTIFICATION_TYPE, 0));

		// pushInBackground left Main paused. It is resumed before switching back to Sue.
		main.resume();
		main = CloudRun.switchAccount(main, SUE);
		// the service the download starts loads her tags
		Robolectric.buildService(BluetoothLe.class).create().startCommand(0, 1);
		pushInBackground(main, "5");
		assertEquals("59.3293", stored(5).get("lat"));
		// "Keys" is the tag_name inserted above.
		assertEquals("Keys has been found by another user.", text(shown().get(0)));
	}
}
