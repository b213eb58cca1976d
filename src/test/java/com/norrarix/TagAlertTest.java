package com.norrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.norrarix.activities.Authentication;
import com.norrarix.activities.Main;
import com.norrarix.callbacks.BluetoothLeScan;
import com.norrarix.server.CloudServer;
import com.norrarix.services.BluetoothLe;
import com.norrarix.services.LocationWatch;
import com.norrarix.services.NTagLeState;
import com.norrarix.tablegateways.Tags;
import com.norrarix.tag.functions.PromptMe;
import com.norrarix.tag.functions.RemindMe;
import com.norrarix.tag.properties.BatteryLevel;
import com.norrarix.tag.properties.Proximity;
import com.norrarix.tag.properties.TagUUIDs;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The tag alert jobs: alerts on Home and in the background, the disconnect position, the range
 * watch and the battery; with the tag's side of the Bluetooth link (TagSide) that the zone and
 * device event tests use too.
 */
@RunWith(RobolectricTestRunner.class)
public class TagAlertTest {

	static final String ADDRESS = "00:11:22:33:44:55";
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
		TagSide.cleanUp();
		controller.pause().stop().destroy();
		server.stop();
	}

	/** J26: a paired tag drops its link: Home alerts that it is disconnected and the alarm plays. */
	@Test
	public void disconnectAlertsOnHomeWithAlarm() throws Exception {
		TagSide tag = TagSide.signInWithTag(controller);
		CloudRun.recordSounds();

		tag.disconnect();

		assertEquals(message(R.string.alert_tag_disconnected), alertMessage());
		assertTrue(CloudRun.isAlarmPlaying());
		dismissAlert();
		assertFalse(CloudRun.isAlarmPlaying());
	}

	/** J26: Home's alert for each state the tag reports, one alert at a time. */
	@Test
	public void homeAlertsFollowTheTagsState() throws Exception {
		TagSide tag = TagSide.signInWithTag(controller, "tag_function", "4");
		TagLe keys = TagManager.getTag(ADDRESS);

		tag.notify(tag.tilt);
		assertEquals(message(R.string.alert_tag_moved), alertMessage());
		PromptMe.takeConnectionAction(keys);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("one alert at a time", message(R.string.alert_tag_moved), alertMessage());
		dismissAlert();

		PromptMe.takeConnectionAction(keys);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(message(R.string.alert_tag_connected), alertMessage());
		dismissAlert();
		PromptMe.takeDiscoverAction(keys);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(message(R.string.notification_message_tagDiscovered), alertMessage());
		dismissAlert();
		RemindMe.takeOutRangeAction(keys);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(message(R.string.alert_tag_gettingFar), alertMessage());
		dismissAlert();
		new RemindMe(keys).notifySZTransition();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(message(R.string.alert_tag_outOfSZ), alertMessage());
	}

	/** J26: a silent (mode 1) tag's disconnect raises no alert and no alarm. */
	@Test
	public void silentTagDisconnectsQuietly() throws Exception {
		TagSide tag = TagSide.signInWithTag(controller, "tag_mode", "1");
		CloudRun.recordSounds();

		tag.disconnect();

		assertNull(alertMessage());
		assertFalse(CloudRun.isAlarmPlaying());
	}

	/** J26: a vehicle tag's disconnect prompts for a photo of where it was left. */
	@Test
	public void vehicleDisconnectPromptsForPhoto() throws Exception {
		TagSide tag = TagSide.signInWithTag(controller, "tag_type", "Vehicle");

		tag.disconnect();

		assertEquals(message(R.string.alert_tag_disconnected), alertMessage());
		MediaStoreSide.install();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
	}

	/**
	 * J27: with the app in the background a disconnect becomes a notification; back in the app,
	 * Home shows its alert.
	 */
	@Test
	public void backgroundDisconnectIsNotified() throws Exception {
		TagSide tag = TagSide.signInWithTag(controller);
		controller.pause().stop();
		CloudRun.setForeground(false);

		tag.disconnect();
		CloudRun.handleStartedIntents(NTagLeState.class);

		List<Notification> notifications = shadowOf(notificationManager()).getAllNotifications();
		assertEquals(1, notifications.size());
		assertEquals(message(R.string.notification_message_tagDisconnected),
				shadowOf(notifications.get(0)).getContentText().toString());

		CloudRun.setForeground(true);
		controller.start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(message(R.string.alert_tag_disconnected), alertMessage());
		assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
	}

	/** J27: what the background service does not notify. */
	@Test
	public void backgroundNotificationRules() throws Exception {
		TagSide.signInWithTag(controller, "tag_mode", "1");
		CloudRun.setForeground(false);

		handle(TagLe.EXTRA_CONNECTION_STATE, 0);
		assertTrue("silent tag: no disconnect", shadowOf(notificationManager()).getAllNotifications().isEmpty());
		handle(TagLe.EXTRA_SAFEZONE_TRANSITION, 1);
		assertTrue("entering a zone", shadowOf(notificationManager()).getAllNotifications().isEmpty());
		CloudRun.setForeground(true);
		handle(TagLe.EXTRA_TILT_STATE, 1);
		assertTrue("app in front", shadowOf(notificationManager()).getAllNotifications().isEmpty());
		CloudRun.setForeground(false);
		handle(TagLe.EXTRA_TILT_STATE, 1);
		assertEquals(message(R.string.notification_message_tagMoved),
				shadowOf(shadowOf(notificationManager()).getAllNotifications().get(0)).getContentText().toString());
	}

	/** J28: after a disconnect the phone's next position is written to the tag's row. */
	@Test
	public void disconnectPositionIsWrittenToTagRow() throws Exception {
		TagSide tag = TagSide.signInWithTag(controller);
		TagSide.run(LocationWatch.class);

		tag.disconnect();
		CloudRun.simulateLocation(59.3293, 18.0686, 12f);

		CloudRun.waitFor(() -> "59.3293".equals(tagColumn("disconnect_lat")));
		assertEquals("18.0686", tagColumn("disconnect_long"));
		assertNotEquals("0", tagColumn("disconnect_datetime"));
	}

	/** J30: three readings in a row at or below the tag's sensitivity: Home alerts it is getting far. */
	@Test
	public void weakSignalMakesGettingFarAlert() throws Exception {
		Application.getDefaultSharedPrefEditor().putInt(ADDRESS + "sensitivity", -80).commit();
		TagSide tag = TagSide.signInWithTag(controller, "belonging_range_set", "0");
		CloudRun.recordSounds();

		tag.rssi(-80);
		tag.rssi(-92);
		assertNull(alertMessage());
		tag.rssi(-85);

		assertEquals(message(R.string.alert_tag_gettingFar), alertMessage());
		assertTrue(CloudRun.isAlarmPlaying());
	}

	/** J30: the range watch counts readings in a row, at or below the sensitivity, unless coverage is far. */
	@Test
	public void rangeWatchRules() throws Exception {
		Application.getDefaultSharedPrefEditor().putInt(ADDRESS + "sensitivity", -80).commit();
		TagSide.signInWithTag(controller, "belonging_range_set", "0");
		TagLe keys = TagManager.getTag(ADDRESS);
		Proximity rssi = keys.getRssi();

		rssi.setLastRssi(-80);
		rssi.setLastRssi(-81);
		rssi.setLastRssi(-79);
		rssi.setLastRssi(-80);
		rssi.setLastRssi(-80);
		assertTrue("a stronger reading starts the count again", keys.isInRange());
		rssi.setLastRssi(-80);
		assertFalse(keys.isInRange());
		rssi.setLastRssi(-60);
		rssi.setLastRssi(-60);
		assertFalse(keys.isInRange());
		rssi.setLastRssi(-60);
		assertTrue(keys.isInRange());

		keys.getDistance().setCoverage(1);
		for (int i = 0; i < 3; i++) {
			rssi.setLastRssi(-99);
		}
		assertTrue("far coverage watches no range", keys.isInRange());
	}

	/** The signal bars Home shows for an RSSI reading. */
	@Test
	public void signalBars() throws Exception {
		TagSide.signInWithTag(controller);
		Proximity rssi = TagManager.getTag(ADDRESS).getRssi();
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
		TagSide tag = TagSide.signInWithTag(controller);
		CloudRun.waitFor(() -> "90".equals(tagColumn("batterylvl")));

		tag.rssi(-60);

		View row = ((ListView) main.findViewById(R.id.tagList)).findViewWithTag(ADDRESS);
		assertEquals(R.drawable.btr_100, shadowOf(row.findViewById(R.id.btrLevel).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.bar_5, shadowOf(row.findViewById(R.id.tagLevel).getBackground()).getCreatedFromResId());
	}

	/** J31: the battery percentage shown for a raw level. */
	@Test
	public void batteryPercentage() throws Exception {
		TagSide.signInWithTag(controller);
		BatteryLevel battery = TagManager.getTag(ADDRESS).getBattery();
		int[][] levels = { { 100, 100 }, { 79, 100 }, { 78, 80 }, { 70, 80 }, { 69, 60 }, { 55, 60 }, { 54, 40 },
				{ 40, 40 }, { 39, 20 }, { 30, 20 }, { 29, 0 }, { -1, 0 } };
		for (int[] level : levels) {
			battery.setBtrLevel(level[0]);
			assertEquals("level " + level[0], level[1], battery.getBatteryPercentage());
		}
	}

	/** The device's media store, as far as a camera request needs it: a file to be shot gets a content uri. */
	static final class MediaStoreSide extends ContentProvider {
		static void install() {
			MediaStoreSide provider = new MediaStoreSide();
			ProviderInfo info = new ProviderInfo();
			info.authority = MediaStore.AUTHORITY;
			provider.attachInfo(Application.getContext(), info);
			ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + Math.abs(arg.hashCode())));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Has the background service handle a tag event as TagLeBroadcast hands it on. */
	private static void handle(String extra, int value) {
		Intent intent = new Intent(Application.getContext(), NTagLeState.class);
		intent.putExtra(BluetoothLe.EXTRA_DEVICE_ADDRESS, ADDRESS);
		intent.putExtra(extra, value);
		Robolectric.buildIntentService(NTagLeState.class, intent).create().handleIntent().destroy();
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** A column of the tag's row. */
	static String tagColumn(String column) {
		return new Tags().fetchCol("mac_address = ?", new String[] { ADDRESS }, column);
	}

	/** A tag message about Keys. */
	static String message(int res) {
		return String.format(Application.getStringResourceById(res), "Keys");
	}

	/** Presses OK on the alert on screen. */
	static void dismissAlert() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the alert on screen, or null. */
	static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert != null && alert.isShowing() ? String.valueOf(shadowOf(alert).getMessage()) : null;
	}

	/** The tag's side of the Bluetooth link: its GATT services and its answers to the app's handshake. */
	static final class TagSide {
		static final String ANN = "ann@example.com";
		/** The services the fixture ran; cleanUp destroys them. */
		private static final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

		final BluetoothDevice device;
		final BluetoothGattCharacteristic state = characteristic(TagUUIDs.AIR_PAIR_CHARACTERISTIC_STATE, true);
		final BluetoothGattCharacteristic userId = characteristic(TagUUIDs.AIR_PAIR_CHARACTERISTIC_USER_ID, false);
		final BluetoothGattCharacteristic airpairId = characteristic(TagUUIDs.AIR_PAIR_CHARACTERISTIC_ID, false);
		final BluetoothGattCharacteristic aesMessage = characteristic(TagUUIDs.AIR_PAIR_CHARACTERISTIC_AES_MESSAGE, false);
		final BluetoothGattCharacteristic action = characteristic(TagUUIDs.AIR_PAIR_CHARACTERISTIC_ACTION, false);
		final BluetoothGattCharacteristic battery = characteristic(TagUUIDs.BATTERY_CHARACTERISTIC_LEVEL, false);
		final BluetoothGattCharacteristic rssiLevel = characteristic(TagUUIDs.SIGNAL_STRENGTH_CHARACTERISTIC_RSSI_LEVEL, true);
		final BluetoothGattCharacteristic tilt = characteristic(TagUUIDs.TILT_CHARACTERISTIC_STATE, true);
		BluetoothGatt gatt;

		/**
		 * Ann, signed up, has her tag Keys in her cloud data (the given columns over its defaults)
		 * and signs in: the download brings the tag to Home, the Bluetooth service the app starts
		 * connects to it, and the tag comes in range and pairs again.
		 */
		static TagSide signInWithTag(ActivityController<Main> main, String... columns) throws Exception {
			return signIn(main, signUpWithTag(main, columns));
		}

		/** Ann signs up and her other phone puts Keys (the given columns over its defaults) in her cloud data. */
		static Authentication signUpWithTag(ActivityController<Main> main, String... columns) throws Exception {
			CloudRun.setForeground(true);
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("app_tag_id", String.valueOf(TAG_ID));
			row.put("mac_address", ADDRESS);
			row.put("airpair", "0123456789ABCDEF");
			row.put("tag_name", "Keys");
			row.put("tag_type", "Belonging");
			row.put("tag_function", "1");
			row.put("tag_mode", "0");
			row.put("is_active", "1");
			row.put("belonging_range_set", "1");
			row.put("user_mail", ANN);
			for (int i = 0; i < columns.length; i += 2) {
				row.put(columns[i], columns[i + 1]);
			}
			Authentication auth = CloudRun.openSignIn(main.get()).get();
			CloudRun.signUp(auth, ANN);
			CloudRun.upload(ANN, "tags", row);
			return auth;
		}

		/** Ann signs in; the Bluetooth service connects to Keys, which comes in range and pairs again. */
		static TagSide signIn(ActivityController<Main> main, Authentication auth) {
			CloudRun.signIn(main, auth, ANN, CloudRun.PASSWORD);
			services.add(CloudRun.runStartedService(BluetoothLe.class));
			TagSide tag = new TagSide(ADDRESS);
			tag.connect();
			return tag;
		}

		/** Runs a service the app asked for; cleanUp ends it. */
		static <T extends Service> T run(Class<T> service) {
			ServiceController<T> controller = CloudRun.runStartedService(service);
			services.add(controller);
			return controller.get();
		}

		/**
		 * Destroys the services the fixture ran and clears what outlives a run in static state: the
		 * tags, the scan flag, the alarm, queued notification intents and the device's geofences.
		 */
		static void cleanUp() {
			for (ServiceController<?> service : services) {
				service.destroy();
			}
			services.clear();
			TagManager.clear();
			new BluetoothLeScan().setIsScaning(false);
			AudioPlayer.stop();
			if (Application.getPendingIntents() != null) {
				Application.getPendingIntents().clear();
			}
			List<String> geofences = new ArrayList<String>();
			for (Geofence geofence : LocationServices.GeofencingApi.getGeofences()) {
				geofences.add(geofence.getRequestId());
			}
			LocationServices.GeofencingApi.removeGeofences(null, geofences);
		}

		TagSide(String address) {
			device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			aesMessage.setValue(new byte[16]);
			battery.setValue(new byte[] { 90 });
		}

		private static BluetoothGattCharacteristic characteristic(UUID uuid, boolean notifies) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
					BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			if (notifies) {
				c.addDescriptor(new BluetoothGattDescriptor(TagUUIDs.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR,
						BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			}
			return c;
		}

		private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
			BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			for (BluetoothGattCharacteristic c : characteristics) {
				s.addCharacteristic(c);
			}
			return s;
		}

		/** Comes in range: the app's connection goes up and the tag answers the reconnect handshake. */
		void connect() {
			gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
			shadowOf(gatt).addDiscoverableService(service(TagUUIDs.AIR_PAIR_SERVICE, state, userId, airpairId, aesMessage, action));
			shadowOf(gatt).addDiscoverableService(service(TagUUIDs.BATTERY_SERVICE, battery));
			shadowOf(gatt).addDiscoverableService(service(TagUUIDs.SIGNAL_STRENGTH_SERVICE, rssiLevel));
			shadowOf(gatt).addDiscoverableService(service(TagUUIDs.TILT_SERVICE, tilt));
			shadowOf(manager()).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
			shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
			CloudRun.waitFor(() -> userId.getValue() != null);
			answer(TagLe.AirpairStates.USER_ID_MATCH);
			CloudRun.waitFor(() -> airpairId.getValue() != null);
			answer(TagLe.AirpairStates.SUCCESSFUL);
			shadowOf(Looper.getMainLooper()).idle();
		}

		private static BluetoothManager manager() {
			return (BluetoothManager) Application.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		}

		/** The tag reports a new air-pair state. */
		void answer(TagLe.AirpairStates airpairState) {
			state.setValue(new byte[] { (byte) airpairState.getValue() });
			notify(state);
		}

		void notify(BluetoothGattCharacteristic c) {
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
			shadowOf(Looper.getMainLooper()).idle();
		}

		/** The tag measures the link and tells the app, which then reads the signal strength. */
		void rssi(int rssi) {
			shadowOf(gatt).setRssi(rssi);
			notify(rssiLevel);
		}

		void disconnect() {
			ShadowBluetoothManager.reset();
			shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
