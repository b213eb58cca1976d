package com.norrarix;

import static com.norrarix.TagAlertTest.TagFixture.ANN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.norrarix.TagAlertTest.TagFixture;
import com.norrarix.activities.Authentication;
import com.norrarix.activities.Main;
import com.norrarix.server.CloudServer;
import com.norrarix.services.BeaconScanner;
import com.norrarix.services.BluetoothLe;
import com.norrarix.services.LocationWatch;
import com.norrarix.services.NBTState;
import com.norrarix.services.NTagLeState;
import com.norrarix.tablegateways.DTags;
import com.norrarix.utils.Application;
import com.norrarix.utils.DLeTag;
import com.norrarix.utils.DLeTagManager;
import com.norrarix.utils.TagManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The device event jobs: angel mode (beacon scan of others' tags), Bluetooth on and off, boot. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventTest {

	/**
	 * Bob and his tag are fixtures for the angel mode tests. The airpair's last 4 characters,
	 * "3210", are what the beacon frame carries.
	 */
	private static final String BOB = "bob@example.com";
	private static final String BOBS_TAG = "66:55:44:33:22:11";
	private static final String BOBS_AIRPAIR = "FEDCBA9876543210";

	private CloudServer server;
	private ActivityController<Main> controller;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh cloud server. tearDown stops it last, after the tag fixture and
		// the activity are gone.
		server = CloudRun.startServer();
	}

	@After
	public void tearDown() {
		TagFixture.cleanUp();
		// Only tests that build Main set controller. The broadcast-only tests leave it null.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	/**
	 * J32: Ann's phone sees Bob's tag: the sighting is stored with the phone's position, synced,
	 * and the cloud's type 4 answer (the tag is not lost) silences it.
	 */
	@Test
	public void angelModeReportsAnotherUsersTag() throws Exception {
		signInBesideBobsTag("1");
		DLeTag seen = seeBobsTag();

		Map<String, String> row = CloudRun.onlyRow(new DTags().fetchAll());
		// The beacon frame carries only the last 4 airpair characters, so "FEDCBA9876543210" is
		// stored as "3210".
		assertEquals("3210", row.get("dt_airpair"));
		assertEquals(BOBS_TAG, row.get("dt_address"));
		// 59.3293 is the latitude that seeBobsTag simulates, so the row holds the phone's fix.
		assertTrue(row.get("dt_data").contains("59.3293"));
		CloudRun.sync();
		assertEquals("3210", server.rows(ANN, "discovered_tags").get(0).get("dt_airpair"));
		assertNotNull(seen.getLastLocation());

		// Sends the cloud's type 4 answer. Once it is handled, the sighting's location is cleared.
		CloudRun.push(controller.get(), "4");
		CloudRun.waitFor(() -> seen.getLastLocation() == null);
		assertTrue(seen.isSilent());
		// Here Bob's tag went up with is_active "1" and the row ends at status "0". Compare
		// lostTagStaysWatched.
		assertEquals("0", CloudRun.onlyRow(new DTags().fetchAll()).get("dt_status"));
	}

	/** J32: the answer for a lost tag keeps Ann's phone watching it. */
	@Test
	public void lostTagStaysWatched() throws Exception {
		signInBesideBobsTag("2");
		DLeTag seen = seeBobsTag();
		CloudRun.sync();

		CloudRun.push(controller.get(), "4");
		CloudRun.waitFor(() -> seen.getLastLocation() == null);
		assertFalse(seen.isSilent());
		// With is_active "2" (lost), the row keeps status "1" and the sighting is not silenced.
		assertEquals("1", CloudRun.onlyRow(new DTags().fetchAll()).get("dt_status"));
	}

	/** J32: with angel mode off the scanner stops itself and scans nothing. */
	@Test
	public void angelModeOffScansNothing() throws Exception {
		freshProcess();
		bluetooth(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// commit, not apply, so the setting is written before the scanner is created.
		Application.getDefaultSharedPrefEditor().putBoolean("angelMode", false).commit();

		ServiceController<BeaconScanner> scanner = Robolectric.buildService(BeaconScanner.class).create().startCommand(0, 1);
		// Fixed pause, so a scan the service started after startCommand returned would still show
		// up below.
		Thread.sleep(200);

		assertTrue(shadowOf(scanner.get()).isStoppedBySelf());
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		scanner.destroy();
	}

	/** J32: a second start of the running scanner (sticky restart, repeated start) leaves one scan timer running. */
	@Test
	public void scannerStartedAgainKeepsOneTimer() {
		freshProcess();
		FakeTag.radioOn();
		// Threads from earlier tests may still be alive. Only scanTimer threads started after this
		// snapshot count.
		Set<Thread> before = Thread.getAllStackTraces().keySet();

		// Two starts, with ids 1 and 2, on the same running instance.
		ServiceController<BeaconScanner> scanner = Robolectric.buildService(BeaconScanner.class).create().startCommand(0, 1).startCommand(0, 2);
		CloudRun.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("scanTimer") && !before.contains(t)).count() == 1);
		scanner.destroy();
	}

	/** J33: Bluetooth goes off: the Bluetooth services stop and a notification asks to turn it on; on again, they start. */
	@Test
	public void bluetoothOffStopsServicesOnStartsThem() throws Exception {
		controller = Robolectric.buildActivity(Main.class).setup();
		TagFixture.signInWithTag(controller);
		CloudRun.runService(BeaconScanner.class);

		bluetooth(false);
		// Exactly one NBTState start is expected for the off broadcast.
		assertEquals(1, CloudRun.handleStartedIntents(NBTState.class));

		// stopped() drains the queue, so this also checks the order and that nothing else was
		// stopped.
		assertEquals(List.of(BluetoothLe.class.getName(), BeaconScanner.class.getName()), stopped());
		List<Notification> notifications = shadowOf(CloudRun.notificationManager()).getAllNotifications();
		assertEquals(1, notifications.size());
		assertEquals(Application.getStringResourceById(R.string.notification_message_bluetooth),
				shadowOf(notifications.get(0)).getContentText().toString());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(notifications.get(0).contentIntent).getSavedIntent().getAction());

		// started() is cumulative. Clearing it leaves only what the on broadcast starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		bluetooth(true);
		CloudRun.handleStartedIntents(NBTState.class);
		assertEquals(List.of(NBTState.class.getName(), BluetoothLe.class.getName(), BeaconScanner.class.getName()),
				started());
	}

	/**
	 * J27/J33: in the background, Keys' disconnect is handled only after Bluetooth went off and its
	 * service, stopped, let the tags go: the notification service passes over the unknown tag.
	 */
	@Test
	public void disconnectAfterBluetoothOffIsPassedOver() throws Exception {
		controller = Robolectric.buildActivity(Main.class).setup();
		FakeTag tag = TagFixture.signInWithTag(controller);
		controller.pause().stop();
		// No activity is on top, as with the app in the background.
		CloudRun.onTop(null);

		tag.disconnect();
		// Runs the disconnect's main-thread work. The NTagLeState start it queues is handled only
		// after Bluetooth is off and the services are stopped.
		shadowOf(Looper.getMainLooper()).idle();
		bluetooth(false);
		CloudRun.handleStartedIntents(NBTState.class);
		CloudRun.stopServices();
		CloudRun.handleStartedIntents(NTagLeState.class);
		assertEquals("only Bluetooth's", 1, shadowOf(CloudRun.notificationManager()).getAllNotifications().size());
		controller.destroy();
		// The activity is already destroyed, so tearDown must not pause, stop and destroy it
		// again.
		controller = null;
	}

	/** J33: without tags Bluetooth going off stops nothing; without an account going on starts nothing. */
	@Test
	public void bluetoothRules() {
		freshProcess();

		bluetooth(false);
		CloudRun.handleStartedIntents(NBTState.class);
		assertTrue(stopped().isEmpty());
		assertTrue(shadowOf(CloudRun.notificationManager()).getAllNotifications().isEmpty());

		bluetooth(true);
		CloudRun.handleStartedIntents(NBTState.class);
		// Each broadcast starts NBTState itself. With no account, the on broadcast adds nothing
		// else.
		assertEquals(List.of(NBTState.class.getName(), NBTState.class.getName()), started());
	}

	/**
	 * J34: after boot the boot services start when Bluetooth is on, except one already running;
	 * with Bluetooth off none starts.
	 */
	@Test
	public void bootStartsServicesWhenBluetoothIsOn() {
		freshProcess();

		boot();
		// Bluetooth is still off here, so the boot broadcast starts nothing.
		assertTrue(started().isEmpty());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		boot();
		assertEquals(List.of(LocationWatch.class.getName(), BluetoothLe.class.getName(), BeaconScanner.class.getName()),
				started());

		// With LocationWatch running, the next boot must leave it out.
		CloudRun.runService(LocationWatch.class);
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		boot();
		assertEquals(List.of(BluetoothLe.class.getName(), BeaconScanner.class.getName()), started());
	}

	/** The app's process as the system starts it for a broadcast: no activity, no session, no tags. */
	private static void freshProcess() {
		CloudRun.onTop(null);
		Application.setContext(RuntimeEnvironment.getApplication());
		// No session and no tags, as in a process the system started for a broadcast.
		Application.setSession(null);
		TagManager.clear();
	}

	private static void boot() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Receivers run on the main looper. Idling it delivers the broadcast before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Ann with Keys signs in; Bob (signed up on the same screen) has his tag in his cloud data with
	 * this is_active (2 lost). Ann's phone runs the scanner and the location service it asked for.
	 */
	private void signInBesideBobsTag(String bobsTagStatus) throws Exception {
		controller = Robolectric.buildActivity(Main.class).setup();
		Authentication auth = TagFixture.signUpWithTag(controller);
		CloudRun.signUp(auth, BOB);
		Map<String, String> tag = new LinkedHashMap<String, String>();
		tag.put("app_tag_id", "4811");
		tag.put("mac_address", BOBS_TAG);
		tag.put("airpair", BOBS_AIRPAIR);
		tag.put("tag_name", "Bag");
		tag.put("is_active", bobsTagStatus);
		tag.put("user_mail", BOB);
		CloudRun.upload(BOB, "tags", tag);
		// Bob's tag is in the cloud before Ann signs in.
		TagFixture.signIn(controller, auth);
		CloudRun.runService(LocationWatch.class);
		CloudRun.runService(BeaconScanner.class);
	}

	/** Bob's tag advertises while Ann's phone scans and knows where it is; returns the sighting. */
	private static DLeTag seeBobsTag() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		List<BluetoothAdapter.LeScanCallback> scan = new ArrayList<BluetoothAdapter.LeScanCallback>();
		CloudRun.waitFor(() -> {
			// the scanner's timer thread starts and stops the scan meanwhile
			try {
				scan.addAll(shadowOf(adapter).getLeScanCallbacks());
			} catch (ConcurrentModificationException e) {
				return false;
			}
			return !scan.isEmpty();
		});
		// Only the first registered scan gets the packet. -70 is the RSSI it reports.
		scan.get(0).onLeScan(adapter.getRemoteDevice(BOBS_TAG), -70, FakeTag.basic(BOBS_TAG, BOBS_AIRPAIR).scanRecord());
		// the report runs on a background task: it is marked reported once the row and its log are written
		CloudRun.waitFor(() -> {
			// The fix is set again on every poll, so it is there whenever the background report
			// reads it.
			CloudRun.simulateLocation(59.3293, 18.0686, 15f);
			return DLeTagManager.has(BOBS_TAG) && DLeTagManager.get(BOBS_TAG).isReported()
					&& new DTags().fetchAll().getCount() == 1;
		});
		return DLeTagManager.get(BOBS_TAG);
	}

	/** The adapter turns on or off and the system announces it. */
	private static void bluetooth(boolean on) {
		// The adapter changes state before the broadcast, so receivers that query the adapter see
		// the new state.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
		Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
		intent.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The services the app asked to start, oldest first. */
	private static List<String> started() {
		List<String> names = new ArrayList<String>();
		// Not drained: this lists every start since the last clearStartedServices.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}

	/** The services the app asked to stop since the last call. */
	private static List<String> stopped() {
		List<String> names = new ArrayList<String>();
		Intent intent;
		// Each getNextStoppedService call removes the intent it returns.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}
}
