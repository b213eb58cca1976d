/*
 * Routes Bluetooth LE event broadcasts to the tag object registered under the device address
 * carried in the intent. The receiver keeps no state of its own. It reads the address extra, asks
 * TagManager for the matching tag, and calls the tag method that fits the action, passing the
 * intent extras on where that method takes them.
 */
package com.norrarix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norrarix.utils.TagManager;

public class BluetoothLeBroadcast extends BroadcastReceiver
{
	public BluetoothLeBroadcast(){ ; }

	

	@Override
	public void onReceive(Context context, Intent intent)
	{

	    final String TAG = "BleBroadcast";

	    Log.i(TAG, "onReceive => " + intent.getAction());

        String tagAddress = intent.getStringExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS");
        
		// Events for addresses TagManager does not know are ignored, so a tag must be registered
		// before its connection events arrive.
		if (TagManager.getTag(tagAddress) != null)
		{
            try
            {
			        // Actions are matched by exact string. The reliable-write and descriptor-read
			        // actions match but do nothing, and any other action falls through silently.
			        if (intent.getAction().equals("com.norrarix.services.bluetoothle.ACTION_CONNECTION_STATE_CHANGED"))
                {
                    Log.i(TAG, "onServicesDiscovered broadcast mac => "
                            + TagManager.getTag(tagAddress).getAddress());
                    TagManager.getTag(tagAddress).connectionStateChanged(intent.getExtras());
                }
                else if (intent.getAction().equals("com.norrarix.services.bluetoothle.ACTION_SERVICE_DISCOVERY_FINISHED"))
                {
                    // The end of service discovery is what starts the pairing step on the tag; it
                    // needs no extras.
                    TagManager.getTag(tagAddress).startAirPair();
                }
                else if (intent.getAction().equals("com.norrarix.services.bluetoothle.ACTION_DESCRIPTOR_WRITTEN"))
                {
                    TagManager.getTag(tagAddress).descriptorWrote(intent.getExtras());
                }
                else if (intent.getAction().equals("com.norrarix.services.bluetoothle.ACTION_CHARACTERISTIC_READ"))
                {
                    TagManager.getTag(tagAddress).characteristicRead(intent.getExtras());
                }
                else if (intent.getAction().equals("com.norrarix.services.bluetoothle.ACTION_CHARACTERISTIC_WRITTEN"))
                {
                    TagManager.getTag(tagAddress).characteristicWrote(intent.getExtras());
                }
                else if (intent.getAction().equals("com.norrarix.services.bluetoothle.ACTION_CHARACTERISTIC_CHANGED"))
                {
                    TagManager.getTag(tagAddress).characteristicChanged(intent.getExtras());
                }
                else if (intent.getAction().equals("com.norrarix.services.bluetoothle.ACTION_RELIABLE_WRITE_COMPLETED"))
                {
                }
                else if (intent.getAction().equals("com.norrarix.services.bluetoothle.ACTION_REMOTE_RSSI_READ"))
                {
                    TagManager.getTag(tagAddress).readRssi(intent.getExtras());
                }
                else if (intent.getAction().equals("com.norrarix.services.bluetoothle.ACTION_DESCRIPTOR_READ"))
                {
                }
            }
            catch (Exception e)
            {
                // Any exception from a tag handler, including the NullPointerException from a null
                // action, is printed and swallowed here, so it does not escape onReceive.
                e.printStackTrace();
            }
		}
	}
}
