/*
 * Base for tag properties: it holds the tag and one Bundle of extras that subclasses fill.
 * sendBroadcast sends the tag-inform action with the tag's address plus every extra set on this
 * instance so far, because the Bundle is never cleared.
 */
package com.norrarix.tag.properties;

import android.content.Intent;
import android.os.Bundle;

import com.norrarix.utils.Application;
import com.norrarix.utils.TagLe;

public class Default {
	protected TagLe cTagLe;
	protected Bundle extras;
	
	public Default(TagLe tagle){
		this.extras = new Bundle();
		this.cTagLe = tagle;
	}
	
	public void sendBroadcast(){
		Intent intent = new Intent("com.norrarix.utils.TagLe.ACTION_TAG_INFORM");
		
		intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS", this.cTagLe.getAddress());
		intent.putExtras(this.extras);
		
		Application.getContext().sendBroadcast(intent);
	}
}
