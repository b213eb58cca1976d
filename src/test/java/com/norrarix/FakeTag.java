package com.norrarix;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import com.norrarix.tag.properties.TagUUIDs;
import com.norrarix.utils.SimpleCipher;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: one Bluetooth LE tag, played through Robolectric's Bluetooth shadows. The app
 * reaches it as it would a real tag (BluetoothAdapter scan callbacks, BluetoothDevice.connectGatt,
 * BluetoothGatt reads, writes and descriptor writes), and the tag answers through the app's own
 * BluetoothGattCallback.
 *
 * What it offers:
 * - {@link #advertise()}: hands its scan record to every running LE scan (an iBeacon frame with
 *   the tag beacon UUID and the last 4 airpair characters, and a name holding the last 6).
 * - {@link #inRange(boolean)}: while in range (the default), a connectGatt of the app is taken at
 *   once, and going out of range drops the link; {@link #disconnect()} drops it too.
 * - GATT services: air pair (fbe0: fbe1 id, fbe2 state, fbe3 user id, fbe4 AES message, fbe5
 *   release key, fbe6 AES key, and fbe7 action for a Max tag), signal strength (fba0/fba1),
 *   battery (180f/2a19), immediate alert (1802/2a06), link loss (1803/2a06) and tilt
 *   (fbb0: fbb1 state, fbb2 first move, fbb3 last move, fbb4 reset move).
 * - Reads answer the values the tag holds ({@link #setValue}, {@link #setBattery}; fbe4 holds a
 *   fresh session key for each connection, encrypted with the default key).
 * - Writes are kept ({@link #writes}, {@link #lastWrite}) and answered as the tag's air pair
 *   protocol does: user id (fbe3) then airpair id (fbe1) pair the tag to the user key, a Max tag
 *   takes the owner on commit (fbe7 = 0), the release key (fbe5) frees it and drops the link;
 *   {@link #ownedBy} makes it another user's tag, {@link #dropAfterWrite} makes it go away mid-way.
 * - Notifications ({@link #notifyValue}) go out only while the app has enabled them through the
 *   client configuration descriptor; {@link #signal(int)} and {@link #tilt()} notify the RSSI
 *   level and tilt state.
 */
public final class FakeTag {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	/** The beacon UUID the app looks for in other users' tags (Tags.FOBO_BEACON). */
	public static final byte[] BEACON_UUID = hex("001588011B0142CC9A1325009BEDC65E");
	/**
	 * connect() encrypts each connection's session key into fbe4 with this key. The app must
	 * decrypt it with the same key.
	 */
	private static final byte[] DEFAULT_KEY = new byte[16];
	/**
	 * A release key write (fbe5), decrypted under the session key, must equal this to free the
	 * tag.
	 */
	private static final byte[] RELEASE_KEY = new byte[16];

	/* air pair states (TagLe.AirpairStates) */
	public static final int STATE_SUCCESSFUL = 0;
	public static final int STATE_ID_NOTMATCH = 6;
	public static final int STATE_PENDING_ID = 7;
	public static final int STATE_USER_ID_MATCH = 8;
	public static final int STATE_USER_ID_NOTMATCH = 9;
	public static final int STATE_RELEASE_SUCCESSFUL = 11;
	public static final int STATE_RELEASE_FAIL = 12;
	public static final int STATE_UPDATE_OWNED_BY_USER = 16;

	/** One write the app made: the service and characteristic, and the bytes. */
	public static final class Write {
		public final UUID service;
		public final UUID characteristic;
		/**
		 * A copy taken when the write arrived. Later setValue calls on the characteristic do not
		 * change it.
		 */
		public final byte[] value;

		Write(BluetoothGattCharacteristic c, byte[] value) {
			this.service = c.getService().getUuid();
			this.characteristic = c.getUuid();
			this.value = value;
		}
	}

	private final String address;
	private final String airpair;
	private final boolean max;
	private final BluetoothDevice device;
	private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
	/** Written from whichever thread the app writes on (timers too). */
	private final List<Write> writes = new CopyOnWriteArrayList<Write>();
	private final Set<BluetoothGattCharacteristic> notifying = new HashSet<BluetoothGattCharacteristic>();
	private final SecureRandom random = new SecureRandom();

	/**
	 * In range until a test says otherwise, so a connectGatt is taken at once.
	 */
	private boolean inRange = true;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private byte[] sessionKey;
	private String owner;
	private String pendingOwner;
	private int rssi = -60;
	private UUID dropAfter;

	private FakeTag(String address, String airpair, boolean max) {
		this.address = address;
		this.airpair = airpair;
		this.max = max;
		// The adapter must be on before getRemoteDevice, and before the app scans or connects.
		radioOn();
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

		BluetoothGattService pair = service(TagUUIDs.AIR_PAIR_SERVICE);
		characteristic(pair, TagUUIDs.AIR_PAIR_CHARACTERISTIC_ID, false);
		characteristic(pair, TagUUIDs.AIR_PAIR_CHARACTERISTIC_STATE, true);
		characteristic(pair, TagUUIDs.AIR_PAIR_CHARACTERISTIC_USER_ID, false);
		characteristic(pair, TagUUIDs.AIR_PAIR_CHARACTERISTIC_AES_MESSAGE, false);
		characteristic(pair, TagUUIDs.AIR_PAIR_CHARACTERISTIC_RELEASE_KEY, false);
		characteristic(pair, TagUUIDs.AIR_PAIR_CHARACTERISTIC_AES_KEY, false);
		if (max) {
			characteristic(pair, TagUUIDs.AIR_PAIR_CHARACTERISTIC_ACTION, false);
		}
		characteristic(service(TagUUIDs.SIGNAL_STRENGTH_SERVICE), TagUUIDs.SIGNAL_STRENGTH_CHARACTERISTIC_RSSI_LEVEL, true);
		characteristic(service(TagUUIDs.BATTERY_SERVICE), TagUUIDs.BATTERY_CHARACTERISTIC_LEVEL, true);
		characteristic(service(TagUUIDs.IMMEDIATE_ALERT_SERVICE), TagUUIDs.IMMEDIATE_ALERT_CHARACTERISTIC_ALERT_LEVEL, false);
		characteristic(service(TagUUIDs.LINK_LOSS_SERVICE), TagUUIDs.LINK_LOSS_CHARACTERISTIC_ALERT_LEVEL, false);
		BluetoothGattService tilt = service(TagUUIDs.TILT_SERVICE);
		characteristic(tilt, TagUUIDs.TILT_CHARACTERISTIC_STATE, true);
		characteristic(tilt, TagUUIDs.TILT_CHARACTERISTIC_FIRST_MOVE, false);
		characteristic(tilt, TagUUIDs.TILT_CHARACTERISTIC_LAST_MOVE, false);
		characteristic(tilt, TagUUIDs.TILT_CHARACTERISTIC_RESET_MOVE, false);
		// Reads of battery and first move return these values until a test sets others.
		setBattery(90);
		setValue(TagUUIDs.TILT_SERVICE, TagUUIDs.TILT_CHARACTERISTIC_FIRST_MOVE, new byte[4]);

		// Every connectGatt the app makes to this address comes to take(), reconnects included.
		shadowOf(device).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt newGatt) {
				take(newGatt);
			}
		});
	}

	/** A tag with the 16-character airpair id printed in its QR code. */
	public static FakeTag basic(String address, String airpair) {
		return new FakeTag(address, airpair, false);
	}

	/** A Max tag: it has the air pair action characteristic and takes its owner on commit. */
	public static FakeTag max(String address, String airpair) {
		return new FakeTag(address, airpair, true);
	}

	/** Bluetooth on and LE there, as on a phone that can pair tags. */
	public static void radioOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	public String getAddress() {
		return address;
	}

	public String getAirpair() {
		return airpair;
	}

	/** The tag drops the link, unanswered, when the app writes this characteristic (a tag that goes away mid-way). */
	public FakeTag dropAfterWrite(UUID characteristic) {
		dropAfter = characteristic;
		return this;
	}

	/** Makes the tag already paired to a user key (as if paired from that user's phone). */
	public FakeTag ownedBy(String userKey) {
		owner = userKey;
		return this;
	}

	/** The user key the tag is paired to, or null while free. */
	public String getOwner() {
		return owner;
	}

	/* radio */

	/**
	 * Hands the tag's advertising packet to every LE scan the app runs: flags, an iBeacon frame
	 * (Apple id 4c00, type 0215, the tag beacon UUID, the last 4 airpair characters as major and
	 * minor, tx power) and a short name holding the last 6 airpair characters.
	 */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			scan.onLeScan(device, rssi, scanRecord());
		}
	}

	/** The advertising packet (see advertise). */
	public byte[] scanRecord() {
		// The airpair needs at least 6 characters, or substring throws. For "FEDCBA9876543210",
		// tail4 is "3210" and tail6 is "543210".
		byte[] tail4 = airpair.substring(airpair.length() - 4).getBytes(UTF8);
		byte[] tail6 = airpair.substring(airpair.length() - 6).getBytes(UTF8);
		// The record is 3 bytes of flags, 27 of the iBeacon element and 2 plus the name bytes. The
		// iBeacon element is length, type, 2 company, 2 beacon type, 16 UUID, 4 major/minor and 1
		// tx power. That gives 38 bytes for a 6-character name.
		byte[] record = new byte[3 + 27 + 2 + tail6.length];
		int i = 0;
		record[i++] = 2; record[i++] = 0x01; record[i++] = 0x06;
		// An element's length byte counts its type byte and data but not itself, so 26 for the
		// 27-byte iBeacon element.
		record[i++] = 26; record[i++] = (byte) 0xff;
		record[i++] = 0x4c; record[i++] = 0x00; record[i++] = 0x02; record[i++] = 0x15;
		System.arraycopy(BEACON_UUID, 0, record, i, 16);
		i += 16;
		System.arraycopy(tail4, 0, record, i, 4);
		i += 4;
		record[i++] = (byte) 0xc5;
		// The name element's length is its name bytes plus the type byte.
		record[i++] = (byte) (tail6.length + 1); record[i++] = 0x09;
		System.arraycopy(tail6, 0, record, i, tail6.length);
		return record;
	}

	/**
	 * In range the tag takes the app's connections; out of range it drops the one it has, and a
	 * pending connectGatt (auto connect) is taken when it comes back.
	 */
	public void inRange(boolean in) {
		inRange = in;
		if (!in) {
			disconnect();
		} else if (gatt != null && !isConnected()) {
			connect();
		}
	}

	/** The tag drops the link (out of range, battery out, or after a release). */
	public void disconnect() {
		if (gatt != null && isConnected()) {
			// Drops the device from the manager's connected list before the app hears of the
			// disconnection.
			linkDown();
			shadowOf(gatt).notifyDisconnection(address);
		}
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	/** Takes a connection the app opened (connectGatt), and connects while in range. */
	private void take(BluetoothGatt newGatt) {
		// A new connectGatt replaces the link and callback held before.
		gatt = newGatt;
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		app = shadow.getGattCallback();
		// Link goes between the shadow and the app's callback, so the tag sees writes and
		// descriptor writes.
		shadow.setGattCallback(new Link());
		for (BluetoothGattService service : services) {
			shadow.addDiscoverableService(service);
		}
		if (inRange) {
			connect();
		}
	}

	private void connect() {
		// Each connection gets a new session key. Messages encrypted under an earlier connection's
		// key no longer decrypt.
		sessionKey = new byte[16];
		random.nextBytes(sessionKey);
		setValue(TagUUIDs.AIR_PAIR_SERVICE, TagUUIDs.AIR_PAIR_CHARACTERISTIC_AES_MESSAGE, cipher(DEFAULT_KEY).doEncrypt(sessionKey));
		// Pairing progress and enabled notifications do not carry across connections. The app must
		// write the user id and enable notifications again.
		pendingOwner = null;
		notifying.clear();
		shadowOf(gatt).setRssi(rssi);
		((ShadowBluetoothManager) shadowOf((BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE))).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
		// Everything above is in place before the app's connection callback runs.
		shadowOf(gatt).notifyConnection(address);
	}

	/** Removes the device from the BluetoothManager's connected list. */
	private void linkDown() {
		// Reads Robolectric's private static list by its field name, and each entry's device()
		// accessor, by reflection. Renaming either breaks this.
		List<?> devices = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
		for (java.util.Iterator<?> it = devices.iterator(); it.hasNext();) {
			BluetoothDevice d = ReflectionHelpers.callInstanceMethod(it.next(), "device");
			if (d.equals(device)) {
				// Removing through the iterator drops every entry for this device, not only the
				// first.
				it.remove();
			}
		}
		// This also runs from Link on a reported disconnection. The second pass finds nothing left
		// to remove.
		notifying.clear();
	}

	/* GATT */

	/** Sets the value the tag answers a read of the characteristic with. */
	public void setValue(UUID service, UUID characteristic, byte[] value) {
		find(service, characteristic).setValue(value);
	}

	public byte[] getValue(UUID service, UUID characteristic) {
		return find(service, characteristic).getValue();
	}

	/** Battery level answered on a read of 2a19 (signed byte). */
	public void setBattery(int level) {
		// The cast keeps the low 8 bits: 90 stays 90, but 200 becomes -56.
		setValue(TagUUIDs.BATTERY_SERVICE, TagUUIDs.BATTERY_CHARACTERISTIC_LEVEL, new byte[] { (byte) level });
	}

	/** Sets the link's RSSI and notifies the RSSI level, as the tag does when its signal changes. */
	public void signal(int dbm) {
		rssi = dbm;
		if (gatt != null) {
			// A later readRemoteRssi answers with dbm too.
			shadowOf(gatt).setRssi(dbm);
		}
		notifyValue(TagUUIDs.SIGNAL_STRENGTH_SERVICE, TagUUIDs.SIGNAL_STRENGTH_CHARACTERISTIC_RSSI_LEVEL, new byte[] { (byte) dbm });
	}

	/** The tag was moved: notifies the tilt state. */
	public boolean tilt() {
		return notifyValue(TagUUIDs.TILT_SERVICE, TagUUIDs.TILT_CHARACTERISTIC_STATE, new byte[] { 1 });
	}

	/**
	 * Sets the value and notifies it, when connected and the app has enabled notifications of the
	 * characteristic; returns whether it went out.
	 */
	public boolean notifyValue(UUID service, UUID characteristic, byte[] value) {
		BluetoothGattCharacteristic c = find(service, characteristic);
		// Set even when no notification goes out, so a later read returns it.
		c.setValue(value);
		if (!isConnected() || !notifying.contains(c)) {
			return false;
		}
		app.onCharacteristicChanged(gatt, c, value);
		return true;
	}

	/** Whether the app has enabled notifications of the characteristic. */
	public boolean isNotifying(UUID service, UUID characteristic) {
		return notifying.contains(find(service, characteristic));
	}

	/** Every write the app made, oldest first. */
	public List<Write> writes() {
		return writes;
	}

	/** The bytes of the app's last write to the characteristic, or null. */
	public byte[] lastWrite(UUID service, UUID characteristic) {
		// writes only grows, so indices counted down from size - 1 stay valid while other threads
		// append.
		for (int i = writes.size() - 1; i >= 0; i--) {
			Write w = writes.get(i);
			if (w.service.equals(service) && w.characteristic.equals(characteristic)) {
				return w.value;
			}
		}
		return null;
	}

	/** The writes to the characteristic, oldest first. */
	public List<byte[]> writes(UUID service, UUID characteristic) {
		List<byte[]> list = new ArrayList<byte[]>();
		for (Write w : writes) {
			if (w.service.equals(service) && w.characteristic.equals(characteristic)) {
				list.add(w.value);
			}
		}
		return list;
	}

	/* the tag's air pair protocol */

	private void written(BluetoothGattCharacteristic c, byte[] value) {
		UUID uuid = c.getUuid();
		// Checked first. The write is already recorded and the app already told it succeeded, but
		// the tag reacts to nothing and drops.
		if (uuid.equals(dropAfter)) {
			disconnect();
			return;
		}
		if (!c.getService().getUuid().equals(TagUUIDs.AIR_PAIR_SERVICE)) {
			return;
		}
		if (uuid.equals(TagUUIDs.AIR_PAIR_CHARACTERISTIC_USER_ID)) {
			String user = plain(value);
			// A user id that matches no owner leaves pendingOwner as it was.
			if (owner == null) {
				pendingOwner = user;
				state(STATE_PENDING_ID);
			} else if (owner.equals(user)) {
				// The owner's own user id also sets pendingOwner, which both fbe1 and the release
				// key need.
				pendingOwner = user;
				state(STATE_USER_ID_MATCH);
			} else {
				state(STATE_USER_ID_NOTMATCH);
			}
		} else if (uuid.equals(TagUUIDs.AIR_PAIR_CHARACTERISTIC_ID)) {
			// Needs a user id written earlier in this connection, since connect clears
			// pendingOwner. It also needs the exact airpair text: extra bytes in the decrypted
			// block make it fail.
			if (pendingOwner == null || !airpair.equals(plain(value))) {
				state(STATE_ID_NOTMATCH);
			} else {
				// A basic tag takes the owner here. A Max tag's owner changes only through action
				// 0.
				if (!max || pendingOwner.equals(owner)) {
					owner = pendingOwner;
				}
				state(STATE_SUCCESSFUL);
			}
		} else if (uuid.equals(TagUUIDs.AIR_PAIR_CHARACTERISTIC_ACTION)) {
			// Action 0 needs a pending user and 1 drops it. Other values do nothing.
			if (value[0] == 0 && pendingOwner != null) {
				owner = pendingOwner;
				state(STATE_UPDATE_OWNED_BY_USER);
			} else if (value[0] == 1) {
				pendingOwner = null;
			}
		} else if (uuid.equals(TagUUIDs.AIR_PAIR_CHARACTERISTIC_RELEASE_KEY)) {
			// Only the current owner can release, after writing its user id in this connection.
			if (owner != null && owner.equals(pendingOwner)
					&& Arrays.equals(RELEASE_KEY, cipher(sessionKey).doDecrypt(value))) {
				owner = null;
				pendingOwner = null;
				state(STATE_RELEASE_SUCCESSFUL);
				// The state is notified before the link drops.
				disconnect();
			} else {
				state(STATE_RELEASE_FAIL);
			}
		}
	}

	private void state(int state) {
		// Goes out only when the app has enabled fbe2 notifications. Otherwise it is only kept for
		// reads.
		notifyValue(TagUUIDs.AIR_PAIR_SERVICE, TagUUIDs.AIR_PAIR_CHARACTERISTIC_STATE, new byte[] { (byte) state });
	}

	/** The text of an AES message encrypted with this connection's session key. */
	private String plain(byte[] value) {
		return new String(cipher(sessionKey).doDecrypt(value), UTF8);
	}

	private static SimpleCipher.Installer cipher(byte[] key) {
		// With no padding, every message must be whole 16-byte blocks. A 16-character airpair
		// fills exactly one.
		return new SimpleCipher.Installer(key).setTransformation("AES/ECB/NoPadding").setAlgorithm("AES").setIV(null);
	}

	/** Sits between the shadow GATT and the app's callback: the tag sees what the app does. */
	private final class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// On a disconnection, the manager entry and enabled notifications go before the
				// app's callback runs.
				linkDown();
			}
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
			app.onCharacteristicRead(g, c, value, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			// Copied before the app callback, which may set a new value on the same
			// characteristic.
			byte[] value = c.getValue().clone();
			writes.add(new Write(c, value));
			// The app hears its write succeeded before the tag's reaction (a state notification or
			// a drop) arrives.
			app.onCharacteristicWrite(g, c, status);
			written(c, value);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (d.getUuid().equals(TagUUIDs.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR)) {
				// Any other value, indications included, turns notifications off for the
				// characteristic.
				if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
					notifying.add(d.getCharacteristic());
				} else {
					notifying.remove(d.getCharacteristic());
				}
			}
			// notifying is updated first, so notifications work as soon as the app learns the
			// write finished.
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
			app.onReadRemoteRssi(g, value, status);
		}
	}

	/* building */

	private BluetoothGattService service(UUID uuid) {
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		services.add(service);
		return service;
	}

	private static void characteristic(BluetoothGattService service, UUID uuid, boolean notify) {
		// Every characteristic is readable and writable, with and without response.
		int properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
		if (notify) {
			properties |= BluetoothGattCharacteristic.PROPERTY_NOTIFY;
		}
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if (notify) {
			// Only notifying characteristics get the configuration descriptor the app writes to
			// enable them.
			c.addDescriptor(new BluetoothGattDescriptor(TagUUIDs.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		service.addCharacteristic(c);
	}

	private BluetoothGattCharacteristic find(UUID service, UUID characteristic) {
		for (BluetoothGattService s : services) {
			if (s.getUuid().equals(service)) {
				return s.getCharacteristic(characteristic);
			}
		}
		// Only the service is matched. A characteristic the service lacks comes back as null.
		throw new IllegalArgumentException("no service " + service);
	}

	private static byte[] hex(String text) {
		// Two hex characters make each byte, and an odd last character is never read. 32
		// characters give the 16-byte UUID.
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
