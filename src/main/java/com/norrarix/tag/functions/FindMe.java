/*
 * Makes the tag beep by writing to the immediate alert level, alternating between BEEP_0 and
 * BEEP_1 on successive calls.
 */
package com.norrarix.tag.functions;

import android.bluetooth.BluetoothGattCharacteristic;

import com.norrarix.tag.properties.TagUUIDs;
import com.norrarix.utils.TagLe;

import java.lang.reflect.Field;

public class FindMe extends Basic {
	public static final String PREFIX_BEEP = "BEEP_";
	public static final byte[] BEEP_0 = new byte[]{0x01};
	public static final byte[] BEEP_1 = new byte[]{0x02};
	
	private int beepSwitch = 0;
	
	public FindMe(TagLe tagLe)
	{
		super(tagLe);
	}
	
	public void setBeep()
	{
		String beepField = PREFIX_BEEP+beepSwitch;
		
		try 
		{
			BluetoothGattCharacteristic characteristic = cTagLe.getBTGattCharacteristic(TagUUIDs.IMMEDIATE_ALERT_SERVICE, TagUUIDs.IMMEDIATE_ALERT_CHARACTERISTIC_ALERT_LEVEL);
			if(characteristic == null)
			{
				return;
			}

			// The field is looked up by name, so renaming BEEP_0 or BEEP_1 breaks it. An exception
			// is only printed and the switch still flips, but a missing characteristic returns
			// before flipping.
			Field field = getClass().getDeclaredField(beepField);
			cTagLe.writeCharacteristic(characteristic, (byte[]) field.get(this));
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		beepSwitch = 1 - beepSwitch;
	}
}
