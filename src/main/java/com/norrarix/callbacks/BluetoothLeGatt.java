/*
 * Turns Android GATT callback events into app-wide broadcast Intents, so other components can
 * follow a BLE connection without holding this callback. Each handled event logs, then builds an
 * Intent that carries the remote device address plus the extras that event has: service,
 * characteristic or descriptor UUIDs, status, connection state or RSSI. The intents carry
 * identifiers only, never characteristic or descriptor values. Every broadcast goes through the
 * Context given to the constructor. Connection-state events pass through a per-instance filter
 * held in cLastConnectionState, and descriptor reads are only logged.
 */
package com.norrarix.callbacks;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

@SuppressLint("NewApi")
public class BluetoothLeGatt extends BluetoothGattCallback {
    private static final String TAG = BluetoothLeGatt.class.getSimpleName();
    /**
     * Used only in the onServicesDiscovered log line; it is never compared with the address of the
     * device that reported the event.
     */
    private String mac;
    /**
     * Context used for every sendBroadcast in this class, so it must be non-null before the first
     * callback arrives.
     */
    private Context context;
    /**
     * Starts at -1, which matches none of the Android connection states (0 to 3), so the first
     * state change always broadcasts; it is per instance, so each GATT connection needs its own
     * callback object for the filter to be correct.
     */
    private int cLastConnectionState = -1;

    public BluetoothLeGatt (Context cnxt, String mac){
        this.context = cnxt;
        this.mac = mac;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic cCharacteristic) {
        // Fired for notifications or indications; unlike read and write, this callback has no
        // status, so the intent has no status extra.
        Log.i(TAG, "onCharacteristicChanged => " + cCharacteristic.getUuid().toString());
        Intent intent = new Intent("com.norrarix.services.bluetoothle.ACTION_CHARACTERISTIC_CHANGED");
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS", gatt.getDevice().getAddress());
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_SERVICE_UUID",
                cCharacteristic.getService().getUuid().toString());
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_CHARACTERISTIC_UUID",
                cCharacteristic.getUuid().toString());
        context.sendBroadcast(intent);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic cCharacteristic, int status) {
        // Status is forwarded unchanged so receivers can tell a failed read (anything other than
        // BluetoothGatt.GATT_SUCCESS, 0) from a good one.
        Log.i(TAG, "onCharacteristicRead =>" + cCharacteristic.getUuid().toString());
        Intent intent = new Intent("com.norrarix.services.bluetoothle.ACTION_CHARACTERISTIC_READ");
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS", gatt.getDevice().getAddress());
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_SERVICE_UUID",
                cCharacteristic.getService().getUuid().toString());
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_CHARACTERISTIC_UUID",
                cCharacteristic.getUuid().toString());
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_STATUS", status);
        context.sendBroadcast(intent);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic cCharacteristic, int status) {
        // Mirrors onCharacteristicRead but with its own action string, so receivers can tell
        // written from read by action alone.
        Log.i(TAG, "onCharacteristicWrite => " + cCharacteristic.getUuid().toString());
        Intent intent = new Intent("com.norrarix.services.bluetoothle.ACTION_CHARACTERISTIC_WRITTEN");
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS", gatt.getDevice().getAddress());
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_SERVICE_UUID",
                cCharacteristic.getService().getUuid().toString());
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_CHARACTERISTIC_UUID",
                cCharacteristic.getUuid().toString());
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_STATUS", status);
        context.sendBroadcast(intent);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {
        // Only newState is compared: CONNECTED (2), then CONNECTED again, then DISCONNECTED (0)
        // gives two broadcasts. A repeat of the same state with a different status is dropped as
        // well.
        Log.i(TAG, "onConnectionStateChange => new state:" + newState);
        Log.i(TAG, "onConnectionStateChange => ma:" + gatt.getDevice().getAddress());

        // Callback sends both newConnect and disconnect update.
        // Only send broadcast for new update.
        if (newState != cLastConnectionState) {
            // Update the connection state
            cLastConnectionState = newState;
            // Notify the application of the state change.
            Intent intent = new Intent(
                    "com.norrarix.services.bluetoothle.ACTION_CONNECTION_STATE_CHANGED");
            intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS", gatt
                    .getDevice().getAddress());
            intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_STATUS", status);
            intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_STATE", newState);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt,
                                 BluetoothGattDescriptor cDescriptor, int status) {
        // No broadcast is sent here, so listeners get no event for descriptor reads.
        Log.i(TAG, "onDescriptorRead => status:" + status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor cDescriptor, int status) {
        Log.i(TAG, "onDescriptorWrite => status:" + status);
        // The service UUID is reached through descriptor, then characteristic, then service,
        // giving the full path to the descriptor that was written.
        Intent intent = new Intent("com.norrarix.services.bluetoothle.ACTION_DESCRIPTOR_WRITTEN");
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS", gatt.getDevice().getAddress());
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_SERVICE_UUID",
                cDescriptor.getCharacteristic().getService().getUuid().toString());
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_CHARACTERISTIC_UUID",
                cDescriptor.getCharacteristic().getUuid().toString());
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_DESCRIPTOR_UUID",
                cDescriptor.getUuid().toString());
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_STATUS", status);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Log.i(TAG, "onReadRemoteRssi => status:" + status);
        Log.i(TAG, "onReadRemoteRssi => mac:" + gatt.getDevice().getAddress());

        // The measured RSSI travels with the status; receivers should check the status before
        // trusting the value.
        Intent intent = new Intent("com.norrarix.services.bluetoothle.ACTION_REMOTE_RSSI_READ");
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS", gatt
                .getDevice().getAddress());
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_STATUS", status);
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_RSSI", rssi);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        Log.i(TAG, "onReliableWriteCompleted => status:" + status);
        // Only the device address and status are sent, because this callback identifies no
        // characteristic.
        Intent intent = new Intent(
                "com.norrarix.services.bluetoothle.ACTION_RELIABLE_WRITE_COMPLETED");
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS", gatt
                .getDevice().getAddress());
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_STATUS", status);
        context.sendBroadcast(intent);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i(TAG, "onServicesDiscovered => status:" + status);
        Log.i(TAG, "onServicesDiscovered => mac:" + gatt.getDevice().getAddress());
        Log.i(TAG, "onServicesDiscovered => local mac:" + mac);

        // Sent once per discovery result, whether it succeeded or not; the status extra tells
        // which.
        Intent intent = new Intent(
                "com.norrarix.services.bluetoothle.ACTION_SERVICE_DISCOVERY_FINISHED");
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS", gatt
                .getDevice().getAddress());
        intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_STATUS", status);
        context.sendBroadcast(intent);
    }


}
