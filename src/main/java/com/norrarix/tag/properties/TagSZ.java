/*
 * Keeps one tag's safe zones in memory, keyed by zone id and filled from database rows or
 * directly, and turns them into geofences. add keeps the first entry for an id, so update removes
 * the old entry before adding in order to replace it.
 */
package com.norrarix.tag.properties;

import android.database.Cursor;

import com.norrarix.resources.SafeZone;
import com.google.android.gms.location.Geofence;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TagSZ {
	private HashMap<String, SafeZone> zones;
	
	public TagSZ(){
		this.zones = new HashMap<String, SafeZone>();
	}
	
	public void addFromCursor(Cursor row){
		// Coordinates and radius are read as strings and then parsed, so a null or non-numeric
		// column throws instead of adding a zone.
		String szId = row.getString(
	    		row.getColumnIndex("app_safe_id"));
    	SafeZone sZone = new SafeZone();
    	sZone.setLatitude(
    			Double.valueOf(row.getString(
    					row.getColumnIndex("latitude"))));
    	sZone.setLongitude(
    			Double.valueOf(row.getString(
    					row.getColumnIndex("longitude"))));
    	sZone.setRadius(
    			Float.valueOf(row.getString(
    					row.getColumnIndex("radius"))));
    	sZone.setTagId(
    			row.getString(
    					row.getColumnIndex("tag_id")));
    	sZone.setId(szId);
    	
    	this.add(szId, sZone);	
	}
	
	public SafeZone get(String szId){
		if(this.zones.containsKey(szId)){
			return this.zones.get(szId);
		}
		
		 return null;
	}
	
	public void add(String szId, SafeZone sZone){
		if(!this.zones.containsKey(szId)){
			this.zones.put(szId, sZone);
		}
	}
	
	public void remove(String szId){
		if(this.zones.containsKey(szId)){
			this.zones.remove(szId);
		}
	}

	public void clear(){
		this.zones.clear();
	}
	public void update(String szId, SafeZone sZone){
		this.remove(szId);
		this.add(szId, sZone);
	}
	
	/**
	 * Appends to the given list rather than replacing it, adding one geofence per zone in HashMap
	 * order, which is not fixed.
	 */
	public void zonesToGeofence(List<Geofence> geofenceList){
		if(this.zones.size() > 0){
			Iterator<String> szIterator = this.zones.keySet().iterator();
			
			while(szIterator.hasNext()){
				String szId = szIterator.next();
				
				geofenceList.add(toGeofence(this.zones.get(szId)));
			}
		}
	}
	
	public boolean isEmpty(){
		return this.zones.isEmpty();
	}
	
	public boolean has(String szId){
		return this.zones.containsKey(szId);
	}
	
	public boolean hasZoneWithTransition(int transition){
		if(this.zones.size() > 0){
			Iterator<String> szIterator = this.zones.keySet().iterator();
			
			while(szIterator.hasNext()){
				String szId = szIterator.next();
				
				// Matches a zone whose stored transition equals the given value exactly, and
				// returns on the first match.
				if(this.zones.get(szId).getTransition() == transition){
					return true;					
				}
			}
		}
		
		return false;
	}
	
	/**
	 * The request id is the zone id, so geofence events can be matched back through get. Every
	 * geofence watches both enter and exit and never expires, whatever transition the zone stores.
	 */
	public Geofence toGeofence(SafeZone sz){
        return new Geofence.Builder()
            .setRequestId(sz.getId())
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
            .setCircularRegion(
                    sz.getLatitude(),
                    sz.getLongitude(),
                    sz.getRadius()
            )
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .build();
    }
}
