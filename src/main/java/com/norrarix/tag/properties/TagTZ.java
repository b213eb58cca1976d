/*
 * Keeps one tag's time windows keyed by window id, each linked to a safe zone id, so callers can
 * ask whether a zone has windows and whether now falls in one. Rows from the database are mapped
 * through add, which keeps the first entry for an id, while update always replaces it.
 */
package com.norrarix.tag.properties;

import android.database.Cursor;

import com.norrarix.resources.TimeZone;
import com.norrarix.utils.Device;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class TagTZ {
	private HashMap<String, TimeZone> zones;
	
	public TagTZ(){
		this.zones = new HashMap<String, TimeZone>();
	}
	
	public void add(Cursor row){
		String tzId = row.getString(
	    		row.getColumnIndex("app_timezone_id"));
		
		TimeZone tZone = new TimeZone();
		
		tZone.setStartTime(
				row.getString(row.getColumnIndex(
						"start_time")));
		tZone.setEndTime(
				row.getString(row.getColumnIndex(
						"end_time")));
		tZone.setTagId(
				row.getString(row.getColumnIndex(
						"app_tag_id")));
		tZone.setSzId(
				row.getString(row.getColumnIndex(
						"app_safe_id")));
		tZone.setId(tzId);

    	this.add(tzId, tZone);	
	}
	
	public void add(String tzId, TimeZone tZone){
		if(!this.zones.containsKey(tzId)){
			this.zones.put(tzId, tZone);
		}
	}
	
	public void remove(String tzId){
		if(this.zones.containsKey(tzId)){
			this.zones.remove(tzId);
		}
	}
	
	public void removeBySZ(String szId){
		Iterator<String> tzIterator = this.zones.keySet().iterator();
		
		while(tzIterator.hasNext()){
			String tzId = tzIterator.next();
			
			TimeZone cmpTz = this.zones.get(tzId);
			
			if(cmpTz.getSzId().equals(szId)){
				// Removing through the iterator is what allows entries to be deleted during the
				// walk; calling zones.remove here would throw ConcurrentModificationException.
				tzIterator.remove();
			}
		}
	}

	public void clear(){
		this.zones.clear();
	}
	public boolean isEmpty(){
		return this.zones.isEmpty();
	}
	
	public boolean isSZMatched(String szId){
		// True when any window belongs to the zone, regardless of the time.
		Iterator<String> tzIterator = this.zones.keySet().iterator();
		
		while(tzIterator.hasNext()){
			String tzId = tzIterator.next();
			
			if(this.zones.get(tzId).getSzId().equals(szId)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Only the windows of the safe zone szId count. Both ends are exclusive, so a time exactly at
	 * the start or end does not match.
	 */
	public boolean isNowMached(String szId){
		// Now is taken once, so every window is compared against the same instant. A zone with
		// several windows matches if any one of them contains it.
		Date now = Device.Utils.getCurrentTime().getTime();
		
		Iterator<String> tzIterator = this.zones.keySet().iterator();
		
		while(tzIterator.hasNext()){
			String tzId = tzIterator.next();
			
			Date startDate = this.zones.get(tzId).getStartTime().getTime();
			Date endDate = this.zones.get(tzId).getEndTime().getTime();
			
			if(this.zones.get(tzId).getSzId().equals(szId) && now.after(startDate) && now.before(endDate)){
				return true;
			}
		}
		
		return false;
	}
	
	public void update(String tzId, TimeZone zone){
		// Unlike add, this overwrites an existing entry for the id.
		if(this.zones.containsKey(tzId)){
			this.zones.remove(tzId);
		}
		
		this.zones.put(tzId, zone);
	}

}
