/*
 * Collects the GATT service, characteristic and descriptor UUIDs that the app looks up on a tag,
 * parsed once when the class loads. Every value uses the Bluetooth base UUID and differs only in
 * its 16-bit short form. The first groups use the 0xFBxx range, and the later ones hold standard
 * Bluetooth SIG assignments for link loss, immediate alert, Tx power, battery and device
 * information.
 */
package com.norrarix.tag.properties;

import java.util.UUID;

public class TagUUIDs {
	// AIR PAIR VALUES
	public static final UUID  AIR_PAIR_SERVICE = UUID.fromString("0000fbe0-0000-1000-8000-00805f9b34fb");
	/**
	 * Characteristics share their service's 0xFBEx range, with the service itself at 0xFBE0. The
	 * same layout holds for the other 0xFB groups.
	 */
	public static final UUID  AIR_PAIR_CHARACTERISTIC_ID = UUID.fromString("0000fbe1-0000-1000-8000-00805f9b34fb");
	public static final UUID  AIR_PAIR_CHARACTERISTIC_STATE = UUID.fromString("0000fbe2-0000-1000-8000-00805f9b34fb");
	public static final UUID  AIR_PAIR_CHARACTERISTIC_USER_ID = UUID.fromString("0000fbe3-0000-1000-8000-00805f9b34fb");
	public static final UUID  AIR_PAIR_CHARACTERISTIC_AES_MESSAGE = UUID.fromString("0000fbe4-0000-1000-8000-00805f9b34fb");
	public static final UUID  AIR_PAIR_CHARACTERISTIC_RELEASE_KEY = UUID.fromString("0000fbe5-0000-1000-8000-00805f9b34fb");
	public static final UUID  AIR_PAIR_CHARACTERISTIC_AES_KEY = UUID.fromString("0000fbe6-0000-1000-8000-00805f9b34fb");
	public static final UUID  AIR_PAIR_CHARACTERISTIC_ACTION = UUID.fromString("0000fbe7-0000-1000-8000-00805f9b34fb");
	
	// GET AIR PAIR VALUES
	public static final UUID  AIR_PAIR_INFO_SERVICE = UUID.fromString("0000fbc0-0000-1000-8000-00805f9b34fb");
	public static final UUID  AIR_PAIR_INFO_CHARACTERISTIC = UUID.fromString("0000fbc1-0000-1000-8000-00805f9b34fb");
	
	// AIR ANGEL VALUES
	public static final UUID  SERVICE_ANGEL = UUID.fromString("0000fbd0-0000-1000-8000-00805f9b34fb");
	public static final UUID  CHARACTERISTIC_ANGEL_ID = UUID.fromString("0000fbd1-0000-1000-8000-00805f9b34fb");
	public static final UUID  CHARACTERISTIC_ANGEL_NODE_ID = UUID.fromString("0000fbd2-0000-1000-8000-00805f9b34fb");
	public static final UUID  CHARACTERISTIC_ANGEL_AES_MESSAGE = UUID.fromString("0000fbd3-0000-1000-8000-00805f9b34fb");

	// RSSI
	public static final UUID  SIGNAL_STRENGTH_SERVICE = UUID.fromString("0000fba0-0000-1000-8000-00805f9b34fb");
	public static final UUID  SIGNAL_STRENGTH_CHARACTERISTIC_RSSI_LEVEL = UUID.fromString("0000fba1-0000-1000-8000-00805f9b34fb");
    
	 // TILT SENSOR VALUES
	public static final UUID  TILT_SERVICE =  UUID.fromString("0000fbb0-0000-1000-8000-00805f9b34fb");
	public static final UUID  TILT_CHARACTERISTIC_STATE =  UUID.fromString("0000fbb1-0000-1000-8000-00805f9b34fb");
	public static final UUID  TILT_CHARACTERISTIC_FIRST_MOVE =  UUID.fromString("0000fbb2-0000-1000-8000-00805f9b34fb");
	public static final UUID  TILT_CHARACTERISTIC_LAST_MOVE =  UUID.fromString("0000fbb3-0000-1000-8000-00805f9b34fb");
	public static final UUID  TILT_CHARACTERISTIC_RESET_MOVE =  UUID.fromString("0000fbb4-0000-1000-8000-00805f9b34fb");

	// LINKLOSS
	public static final UUID LINK_LOSS_SERVICE = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
	public static final UUID LINK_LOSS_CHARACTERISTIC_ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
	
	// IMMEDIATE ALERT
	public static final UUID IMMEDIATE_ALERT_SERVICE = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	/**
	 * The alert level UUID 0x2A06 appears under both link loss and immediate alert. A
	 * characteristic must therefore be looked up through its service, as getBTGattCharacteristic
	 * does, to reach the right one.
	 */
	public static final UUID IMMEDIATE_ALERT_CHARACTERISTIC_ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
	 
	//POWER LEVEL REFERANCE
	public static final UUID SERVICE_POWER_LEVEL = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC_TX_POWER_LEVEL = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");

	public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	/**
	 * BatteryLevel.readBattery looks up this service and characteristic pair to request a battery
	 * read.
	 */
	public static final UUID BATTERY_CHARACTERISTIC_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
     
	public static final UUID SERVICE_DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	/**
	 * All device information characteristics sit under the one service above, so each lookup needs
	 * both UUIDs.
	 */
	public static final UUID CHARACTERISTIC_DEVICE_SYSTEM_ID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC_DEVICE_INFO_MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC_DEVICE_INFO_SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC_DEVICE_INFO_FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC_DEVICE_INFO_HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC_DEVICE_INFO_SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC_DEVICE_INFO_MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    
	/**
	 * Characteristic.setNotification writes this descriptor to turn notifications on or off. Each
	 * notifying characteristic carries its own copy, so it is looked up per characteristic.
	 */
	public final static UUID CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
