/*
 * Holds the state of one tag, keyed by its address: an airpair value, silent and reported flags,
 * and the last time and location, all behind chained setters.
 */
package com.norrarix.utils;

import android.location.Location;

import com.norrarix.resources.DTag;

public class DLeTag {

	/**
	 * Both flags start true, and load in DLeTagManager then sets them from the stored rows.
	 */
	private boolean 		isSilent = true;
	private boolean 		isReported = true;
	private long 			cLastTime;
	private Location 		cLastLocation;
	private String 			cAddress;
	private String 			cAirpair;
	public static final int STATUS_SILENT	= 0;
	public static final int STATUS_MONITORING = 1;

	public DLeTag(String address) {
		super();
		this.cAddress 	= address;
	}
	
	public String getAddress() {
		return cAddress;
	}

	public String getAirpair() {
		return cAirpair;
	}

	public DLeTag setAirpair(String cLeTagAirpair) {
		this.cAirpair = cLeTagAirpair;
		return this;
	}

	public Location getLastLocation() {
		return cLastLocation;
	}
	
	public long getLastTime() {
		return cLastTime;
	}
	
	public boolean isTimeOver() {
		// A tag whose last time was never set counts from 0, so this is true as soon as the epoch
		// exceeds the report interval.
		return Device.Utils.getUTCEpoch() > this.getLastTime() + DTag.REPORT_INTERVAL_TIME;
	}

	public DLeTag setLastTime(long lastTime) {
		this.cLastTime = lastTime;
		return this;
	}
	
	public DLeTag setLastLocation(Location lastLocation) {
		this.cLastLocation = lastLocation;
		return this;
	}
	
	public boolean isSilent() {
		return isSilent;
	}
	
	public DLeTag setIsSilent(boolean isSilent) {
		this.isSilent = isSilent;
		return this;
	}

	public boolean isReported() {
		return isReported;
	}

	public DLeTag setIsReported(boolean isReported) {
		this.isReported = isReported;
		return this;
	}
}
