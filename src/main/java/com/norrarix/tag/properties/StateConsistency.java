/*
 * Tracks when a tag's state last changed, plus at most one pending TimerTask on a single Timer.
 * Recording a new state time cancels that task. hasConsistency becomes true once at least longtime
 * units of getLocalEpoch have passed.
 */
package com.norrarix.tag.properties;

import com.norrarix.utils.Device;
import com.norrarix.utils.TagLe;

import java.util.Timer;
import java.util.TimerTask;

public class StateConsistency extends Default{
	protected Timer cTimer;
	protected long cTimestamp;
	protected TimerTask cTimerTask;
	
	public StateConsistency(TagLe tagle){
		super(tagle);
		
		this.cTimer = new Timer();
	}
	
	public void setStateTimestamp(){
		this.cTimestamp = Device.Utils.getLocalEpoch();
		this.cancelTimerTask();
	}
	
	public boolean hasConsistency(int longtime){
		return (Device.Utils.getLocalEpoch() - this.cTimestamp >= longtime);
	}
	
	public void schedule(TimerTask tTask, long delay){
		this.cTimerTask = tTask;
		
		this.cTimer.schedule(this.cTimerTask, delay);
	}
	
	public void cancelTimerTask(){
		if(this.cTimerTask != null){
			this.cTimerTask.cancel();
			this.cTimerTask = null;
		}
	}
}
