/*
 * Base tag function that holds the function ID, a Bundle of extras and the tag. It broadcasts the
 * tag's state with those extras and plays the configured alarm unless that is silenced. Subclasses
 * are chosen by ID in getFunctionObjectByFunctionId, and clear resets both the stored and the
 * in-memory function to none.
 */
package com.norrarix.tag.functions;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.norrarix.R;
import com.norrarix.tablegateways.Tags;
import com.norrarix.utils.Application;
import com.norrarix.utils.AudioPlayer;
import com.norrarix.utils.TagLe;
import com.norrarix.utils.VibrateExecuter;

public class Basic {
	protected int functionID = Tags.FUNCTION_NONE;
	protected Bundle extras;
	protected TagLe cTagLe = null;
	
	public Basic (TagLe tagLe)
	{
		extras = new Bundle();
		cTagLe = tagLe;
	}

	public void setId(int id)
	{
		functionID = id;
	}

	public int getId()
	{
		return functionID;
	}

	public void sendBroadcast() {
		final Intent intent = new Intent("com.norrarix.utils.TagLe.ACTION_TAG_INFORM");
		intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS", cTagLe.getAddress());
		intent.putExtras(extras);
		Application.getContext().sendBroadcast(intent);
		// The alarm is skipped only when EXTRA_MODE is present and true; a missing key or a false
		// value plays it.
		if(!extras.containsKey("com.norrarix.utils.TagLe.EXTRA_MODE") || !extras.getBoolean("com.norrarix.utils.TagLe.EXTRA_MODE", false))
		{
			playAlarm();
		}
	}

	public static void playAlarm()
	{
		// The stored alarmTone and alarmDuration indexes select entries of the resource arrays; an
		// index beyond an array throws, and a duration entry that isn't an integer string throws
		// NumberFormatException. Vibration reuses the same duration.
		AudioPlayer.play(
				Application.getResourceIdentifierByName(
						Application.getContext().getResources().getStringArray(R.array.alarmToneRawFiles)[Application.getDefaultSharedPref().getInt("alarmTone", 0)]
				, "raw")
				, Integer.valueOf(Application.getContext().getResources().getStringArray(R.array.alarmDurationTimer)[Application.getDefaultSharedPref().getInt(
				"alarmDuration", 0)])
		);
		if(Application.getDefaultSharedPref().getInt("alarmType", 0) == 1)
		{
			VibrateExecuter.exec(
					Integer.valueOf(Application.getContext().getResources().getStringArray(R.array.alarmDurationTimer)[Application.getDefaultSharedPref().getInt("alarmDuration", 0)])
			);
		}
	}

	/**
	 * This static method is for getting an instance of the function according to the function's ID
	 * @param functionID
	 * @param tagLe
	 */
	public static Basic getFunctionObjectByFunctionId(int functionID, TagLe tagLe)
	{
		Basic tagLeFunc;
		
		switch (functionID)
		{
			case Tags.FUNCTION_PROMPTME: tagLeFunc =  new PromptMe(tagLe);
			break;
			case Tags.FUNCTION_FINDME: tagLeFunc =  new FindMe(tagLe);
			break;
			case Tags.FUNCTION_DONTMOVEME: tagLeFunc =  new DoNotMoveMe(tagLe);
			break;
			// Unknown IDs get a plain Basic, which still carries the requested ID through setId.
			default: tagLeFunc =  new Basic(tagLe);
		}
		
		tagLeFunc.setId(functionID);
		return tagLeFunc;
	}
	
	public void clear()
	{
		ContentValues values = new ContentValues();
		
		// Reset to the default function
		values.put("tag_function", Integer.valueOf(Tags.FUNCTION_NONE));
		values.put("is_active", Integer.valueOf(Tags.STATUS_ACTIVE));
		
		// Without an update executer, only the in-memory function is reset.
		if (cTagLe.getDbTableUpdateExecuter() != null) // DB update has been allowed
		{
			cTagLe.getDbTableUpdateExecuter().execute(values);
		}

		cTagLe.setFunction(Tags.FUNCTION_NONE);
	}
	
	public void notifyConnectionState(int newState)
	{
		// extras is reused for the object's lifetime, so the state and any EXTRA_MODE flag stay
		// set for later broadcasts from this object.
		extras.putInt("com.norrarix.utils.TagLe.EXTRA_CONNECTION_STATE", newState);

		// In mode 1, disconnected (0) or out-of-range (13) states are flagged so no alarm is played
		if(cTagLe.getMode() == Tags.MODE_SILENT && (newState == TagLe.STATE_DISCONNECTED || newState == TagLe.STATE_FAR))
		{
			extras.putBoolean("com.norrarix.utils.TagLe.EXTRA_MODE", true);
		}

		sendBroadcast();
	}
}
