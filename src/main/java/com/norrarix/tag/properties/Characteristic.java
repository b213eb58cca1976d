/*
 * Wraps GATT calls by UUID. Service lookups feed characteristic lookups, which feed descriptor
 * lookups, and reads, writes and notification setup act on the characteristics found. The equals
 * helper resolves UUIDs carried as strings in a Bundle before comparing.
 */
package com.norrarix.tag.properties;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;

import java.util.UUID;

/**
 * Thin wrapper over one GATT connection, which the constructor takes; every method dereferences
 * it.
 */
@SuppressLint("NewApi")
public class Characteristic {
	private BluetoothGatt cBluetoothGatt;
	
	public Characteristic(BluetoothGatt gatt) {
		this.cBluetoothGatt = gatt;
	}
	
	public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		// Enabling here only routes updates to this client. Writing the client characteristic
		// configuration descriptor afterwards is what tells the remote device to start or stop
		// sending notifications.
		this.cBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		
		BluetoothGattDescriptor descriptor =
	    		characteristic.getDescriptor(TagUUIDs.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);
	    
	    if (enabled) {
	        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	    }else {
	        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
	    }

		this.cBluetoothGatt.writeDescriptor(descriptor);
	}

	public void read(BluetoothGattCharacteristic characteristic) {
		this.cBluetoothGatt.readCharacteristic(characteristic);
	}
	
	/**
	 * Compare the characteristic UUID fields using the provided UUID
	 * @param characteristic bundle holding the service and characteristic UUIDs
	 * @param cmpUuid UUID to compare against
	 * @return true if the characteristic exists and has the given UUID
	 */
	public boolean equals(Bundle characteristic, UUID cmpUuid){
		// Bundle.getString returns null for a missing key, and UUID.fromString then throws instead
		// of this method returning false.
		BluetoothGattCharacteristic gattCharacteristic = this.getBTGattCharacteristic(
				UUID.fromString(characteristic.getString("com.norrarix.services.bluetoothle.EXTRA_SERVICE_UUID")),
				UUID.fromString(characteristic.getString("com.norrarix.services.bluetoothle.EXTRA_CHARACTERISTIC_UUID")));
		
		if(gattCharacteristic == null){
			return false;
		}
		
		// This is an overload taking a Bundle, so it is not used by collections or by
		// Object.equals callers.
		return gattCharacteristic.getUuid().equals(cmpUuid);
	}
	
	public void write(BluetoothGattCharacteristic characteristic, byte[] value) {
		characteristic.setValue(value);
	    // No-response writes get no acknowledgement from the device, and the boolean that
	    // writeCharacteristic returns is dropped, so callers learn nothing about delivery.
	    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
	    this.cBluetoothGatt.writeCharacteristic(characteristic);
	}
	
	/**
	 * Returns null when the service is absent. A present service with no such characteristic also
	 * yields null from getCharacteristic.
	 */
	public BluetoothGattCharacteristic getBTGattCharacteristic(UUID service, UUID characteristic){
		BluetoothGattService bleGattService = this.getBTGattService(service);
		
		if(bleGattService != null){
			return bleGattService.getCharacteristic(characteristic);
		}
		
		return null;
		
	}
	
	public BluetoothGattService getBTGattService(UUID service){
		BluetoothGattService bleGattService = this.cBluetoothGatt.getService(service);
		
		if(bleGattService != null){
			return this.cBluetoothGatt.getService(service);
		}
		
		return null;	
	}
	
	/**
	 * Returns whatever getDescriptor yields for the characteristic found under the service, or
	 * null when that characteristic has no such descriptor.
	 */
	public BluetoothGattDescriptor getBTGattDescriptor(UUID service, UUID characteristic, UUID descriptor){
		BluetoothGattDescriptor bleGattDescriptor =  
				this.getBTGattCharacteristic(service, characteristic).getDescriptor(descriptor);
		
		if(bleGattDescriptor != null){
			return bleGattDescriptor;
		}
		
		return null;
	}
}
