/*
 * Turns RSSI samples from one tag into signal bars and a debounced in-range state. Each
 * setLastRssi call runs watchRssiRange. That method counts consecutive readings on one side of a
 * sensitivity threshold and flips the tag's state after MAX_WATCH of them in a row, running the
 * reminder action when the tag goes out of range.
 */
package com.norrarix.tag.properties;

import com.norrarix.tablegateways.Tags;
import com.norrarix.tag.functions.RemindMe;
import com.norrarix.utils.Application;
import com.norrarix.utils.TagLe;

public class Proximity extends Default{
	public static int RSSI_FIVEBAR  = 5;
    public static int RSSI_FOURBAR	= 4;
    public static int RSSI_THREEBAR = 3;
    public static int RSSI_TWOBAR	= 2;
    public static int RSSI_ONEBAR	= 1;
    public static int RSSI_NOBAR	= 0;

    public static int RSSI_BASIC_RANGE_FIVEBAR = -64;
    public static int RSSI_BASIC_RANGE_FOURBAR_H = -64;
    public static int RSSI_BASIC_RANGE_FOURBAR_L = -70;
    public static int RSSI_BASIC_RANGE_THREEBAR_H = -70;
    public static int RSSI_BASIC_RANGE_THREEBAR_L = -80;
    public static int RSSI_BASIC_RANGE_TWOBAR_H = -80;
    public static int RSSI_BASIC_RANGE_TWOBAR_L = -85;
    public static int RSSI_BASIC_RANGE_ONEBAR = -85;
    
    public static int RSSI_IN_RANGE = -65;
    
    public static int INDEX_IN_RANGE = 0;
    public static int INDEX_OUT_RANGE = 1;
    
    private int lastRssi;
    
    /*
     * Range watch
     */
    
    public int RSSI_OUT_RANGE = -80;
    public int MAX_WATCH = 3;
    /**
     * Index 0 counts consecutive in-range readings and index 1 counts consecutive out-of-range
     * ones. A reading on one side zeroes the other side's count.
     */
    public int[] RANGE_WATCH = {0,0};

    public Proximity(TagLe tagle) {
		super(tagle);
	}
    
	public void setLastRssi(int lastRssi){
		this.lastRssi = lastRssi;
		
		this.watchRssiRange();
	}
	
	public int getBarFromBasicRssiRange(){
		// Bands are tested from the top down, so shared edges go to the higher bar: -64 gives
		// five, -67 and -70 give four, -80 gives three, -82 gives two and -90 gives one.
		if(this.lastRssi >= Proximity.RSSI_BASIC_RANGE_FIVEBAR){
            return Proximity.RSSI_FIVEBAR;
        } else if(this.lastRssi >= Proximity.RSSI_BASIC_RANGE_FOURBAR_L &&
        		this.lastRssi <= Proximity.RSSI_BASIC_RANGE_FOURBAR_H){
        	return Proximity.RSSI_FOURBAR;
        } else if(this.lastRssi >= Proximity.RSSI_BASIC_RANGE_THREEBAR_L &&
        		this.lastRssi <= Proximity.RSSI_BASIC_RANGE_THREEBAR_H){
        	return Proximity.RSSI_THREEBAR;
        } else if(this.lastRssi >= Proximity.RSSI_BASIC_RANGE_TWOBAR_L &&
        		this.lastRssi <= Proximity.RSSI_BASIC_RANGE_TWOBAR_H){
        	return Proximity.RSSI_TWOBAR;
        } else if(this.lastRssi <= Proximity.RSSI_BASIC_RANGE_ONEBAR){
            return Proximity.RSSI_ONEBAR;
        }
		
		 return Proximity.RSSI_NOBAR;
	}
	
	/**
     * check RSSI signal strength Distance Coverage wise
     * and update the tag's in-range state after MAX_WATCH consecutive readings
     * */
    public void watchRssiRange(){
    	// With coverage at DISTANCE_FAR the counters are left as they are rather than reset.
    	if(cTagLe.getDistance().getCoverage() == Tags.DISTANCE_FAR){
    		return;
    	}
    	
    	if(Application.getDefaultSharedPref() != null){
	    	// The threshold is read per tag from the key made of the address plus "sensitivity",
	    	// defaulting to -95. Without shared preferences the previous value stays, which is -80
	    	// at first.
	    	RSSI_OUT_RANGE = Application.getDefaultSharedPref().getInt(
	    			cTagLe.getAddress() + "sensitivity", -95);
    	}
    	
    	if(lastRssi <= RSSI_OUT_RANGE){
    		/* watch the out range*/
            RANGE_WATCH[Proximity.INDEX_OUT_RANGE]++;
            RANGE_WATCH[Proximity.INDEX_IN_RANGE] = 0; 
        }else {
            /* watch the in range*/
            RANGE_WATCH[Proximity.INDEX_IN_RANGE]++;
            RANGE_WATCH[Proximity.INDEX_OUT_RANGE] = 0;
        }
    	
    	
    	// Equality rather than >= makes the change fire once per streak. With a -95 threshold,
    	// readings of -97, -98 and -99 take the out count to 3 and mark the tag out of range, and
    	// further low readings do nothing more.
    	if(RANGE_WATCH[Proximity.INDEX_OUT_RANGE] == MAX_WATCH && cTagLe.isInRange()){
    		cTagLe.setInRange(false);
    		RemindMe.takeOutRangeAction(cTagLe);
    	} else if(RANGE_WATCH[Proximity.INDEX_IN_RANGE] == MAX_WATCH && !cTagLe.isInRange()){
    		cTagLe.setInRange(true);
    	}
    }    
}
