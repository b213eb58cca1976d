/*
 * When the tag is connected at construction, turns on notifications for the air-pair state
 * characteristic; if the tag is not connected or the characteristic is absent, it does nothing.
 */
package com.norrarix.tag.functions;

import android.bluetooth.BluetoothGattCharacteristic;

import com.norrarix.tag.properties.TagUUIDs;
import com.norrarix.utils.TagLe;

public class AirPairMe extends Basic {
	public AirPairMe(TagLe tagLe){
		super(tagLe);
		
		if(cTagLe.isConnected())
		{
			BluetoothGattCharacteristic characteristic = cTagLe.getCharacteristic().getBTGattCharacteristic(TagUUIDs.AIR_PAIR_SERVICE, TagUUIDs.AIR_PAIR_CHARACTERISTIC_STATE);
			if(characteristic != null)
			{
				cTagLe.getCharacteristic().setNotification(characteristic, true);
			}
		}
	}
}
