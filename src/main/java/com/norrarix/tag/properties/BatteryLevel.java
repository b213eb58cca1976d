/*
 * Keeps the last raw battery reading for one tag and sorts it into 20-point steps. readBattery
 * only asks the tag to read the standard battery level characteristic. setLastBtrRead takes a
 * value in, stores it and adds it to the shared extras. It then logs the value with a UTC time to
 * the tag's table when an update executer exists, and broadcasts it.
 */
package com.norrarix.tag.properties;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentValues;

import com.norrarix.utils.Device;
import com.norrarix.utils.TagLe;

public class BatteryLevel extends Default{
	public static int BATTERY_100 = 100;
	public static int BATTERY_80 = 80;
	public static int BATTERY_60 = 60;
	public static int BATTERY_40 = 40;
	public static int BATTERY_20 = 20;
	public static int BATTERY_0 = 0;
	
	public static int BATTERY_RANGE_100 = 79;
	public static int BATTERY_RANGE_80 = 70;
	public static int BATTERY_RANGE_60 = 55;
	public static int BATTERY_RANGE_40 = 40;
	public static int BATTERY_RANGE_20 = 30;
	
	/**
	 * Starts at 100, so getBatteryPercentage reports 100 until the first reading arrives.
	 */
	private int lastBtrLevel = BATTERY_100;

	public BatteryLevel(TagLe tagle) {
		super(tagle);
	}
	
	public void setBtrLevel(int btrLevel){
		this.lastBtrLevel = btrLevel;
	}
	
	public void setLastBtrRead(int btrLevel){
		this.setBtrLevel(btrLevel);
		
		// The same key is overwritten on each reading, so a broadcast carries only the latest
		// value.
		this.extras.putInt("com.norrarix.utils.TagLe.EXTRA_BTR_LEVEL", btrLevel);
		
		// Battery log
		if(cTagLe.getDbTableUpdateExecuter() != null){
			ContentValues data = new ContentValues();
			
			data.put("batterylvl", btrLevel);
			data.put("batteryreaddate", Device.Utils.getUTCEpoch());
			
			cTagLe.getDbTableUpdateExecuter().execute(data);
		}
		
		this.sendBroadcast();
	}
	
	public int getBatteryPercentage(){
		// Thresholds are checked from the highest down and each lower bound is inclusive: 79 gives
		// 100, 75 gives 80, 40 gives 40 and 29 gives 0.
		if(this.lastBtrLevel >= BatteryLevel.BATTERY_RANGE_100){
			return BatteryLevel.BATTERY_100;
		} else if(this.lastBtrLevel >= BatteryLevel.BATTERY_RANGE_80){
			return BatteryLevel.BATTERY_80;
		} else if(this.lastBtrLevel >= BatteryLevel.BATTERY_RANGE_60){
            return BatteryLevel.BATTERY_60;
        } else if(this.lastBtrLevel >= BatteryLevel.BATTERY_RANGE_40){
            return BatteryLevel.BATTERY_40;
        } else if(this.lastBtrLevel >= BatteryLevel.BATTERY_RANGE_20){
            return BatteryLevel.BATTERY_20;
        } else{
			return BatteryLevel.BATTERY_0;
		}
	}
	
	public void readBattery() {
	    BluetoothGattCharacteristic btrCharacteristic =  
	    	this.cTagLe.getBTGattCharacteristic(TagUUIDs.BATTERY_SERVICE, TagUUIDs.BATTERY_CHARACTERISTIC_LEVEL);
	    
	    // Returns without reading when the tag has no battery service or no battery level
	    // characteristic.
	    if(btrCharacteristic != null){
		    this.cTagLe.readCharacteristic(btrCharacteristic);
	    }
	}
}
