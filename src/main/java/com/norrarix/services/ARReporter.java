/*
 * Turns activity-recognition results delivered by intent into an app broadcast. Only the single
 * most probable detected activity is used. Its confidence, its numeric type and a lowercase name
 * derived from the type are attached under the app's own extra keys. Intents that carry no
 * recognition result are ignored, and nothing is broadcast for them.
 */
package com.norrarix.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ARReporter extends IntentService {

	public ARReporter() {

		super("ActivityRecognition");
	}
	
	public ARReporter(String name){
		super(name);
		
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// The service can receive intents without a recognition payload, and extractResult is only
		// meaningful after this check.
		if (ActivityRecognitionResult.hasResult(intent)) {
			ActivityRecognitionResult activityRecognitionResult = ActivityRecognitionResult
					.extractResult(intent);
			DetectedActivity result = activityRecognitionResult
					.getMostProbableActivity();

			int confidence = result.getConfidence();
			int type = result.getType();
			String name = getNameFromType(type);

			// Receivers registered for this action read the three extras below by their exact key
			// strings, so renaming a key breaks those receivers.
			Intent activityIntent = new Intent("com.norrarix.services.AR.INTENT_ACTION_AR");

			activityIntent.putExtra("com.norrarix.services.AR.EXTRAS_CONFIDENCE", confidence);
			activityIntent.putExtra("com.norrarix.services.AR.EXTRAS_ACTIVITYNAME", name);
			activityIntent.putExtra("com.norrarix.services.AR.EXTRAS_ACTIVITYTYPE", type);

			Log.i("ARReporter", "EXTRAS_ACTIVITYNAME: " + name);

			sendBroadcast(activityIntent);
		}
	}
	/**
	 * Maps a DetectedActivity type code to the name that is broadcast. Any code not listed here,
	 * like UNKNOWN itself, becomes "unknown", so receivers that need the exact value must read the
	 * type extra.
	 */
	private String getNameFromType(int activityType) {
		String activityName;
		switch (activityType) {
		case DetectedActivity.IN_VEHICLE:
			activityName = "in_vehicle";
			break;
		case DetectedActivity.ON_BICYCLE:
			activityName = "on_bicycle";
			break;
		case DetectedActivity.ON_FOOT:
			activityName = "on_foot";
			break;
		case DetectedActivity.STILL:
			activityName = "still";
			break;
		case DetectedActivity.UNKNOWN:
			activityName = "unknown";
			break;
		case DetectedActivity.TILTING:
			activityName = "tilting";
			break;
		default:
			activityName = "unknown";
			break;
		}
		return activityName;
	}
}
