/*
 * Holds the chosen range setting for one tag, starting at DISTANCE_FAR, which makes Proximity skip
 * its range watch. setCoverage stores the value and saves it to the tag's table when an update
 * executer exists.
 */
package com.norrarix.tag.properties;

import android.content.ContentValues;
import android.util.Log;

import com.norrarix.tablegateways.Tags;
import com.norrarix.utils.TagLe;

public class DistanceCoverage extends Default{
	private int cDistanceCoverage = Tags.DISTANCE_FAR;
	
	public DistanceCoverage(TagLe tagle) {
		super(tagle);
	}
	
	public void setCoverage(int setValue){
		this.cDistanceCoverage = setValue;
		
		Log.i("DC", ">>" + this.cDistanceCoverage);
		
		// Set db field to the coverage
		if(cTagLe.getDbTableUpdateExecuter() != null){
			ContentValues data = new ContentValues();
			
			data.put("belonging_range_set", setValue);
			
			cTagLe.getDbTableUpdateExecuter().execute(data);
		}
	}
	
	public int getCoverage(){
		return this.cDistanceCoverage;
	}	
}
