/*
 * Starts or stops activity recognition updates, which are delivered to the ARReporter service
 * through a PendingIntent. The static getStarted and stop act on one shared instance: they record
 * the wanted request type and connect the GoogleApiClient. onConnected then sends the matching
 * request or removal and disconnects, so the client is connected only for that one call.
 * mInProgress prevents a second connect while one is pending. A suspended connection nulls the
 * client, so the next static call builds a fresh instance.
 */
package com.norrarix.listeners;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norrarix.services.ARReporter;
import com.norrarix.utils.Application;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

public class AR implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

	/* Static Fields */

	protected static final String TAG = "Listeners.AR";
	public final static String EXTRAS_CONFIDENCE = "com.norrarix.services.AR.EXTRAS_CONFIDENCE";
	public final static String EXTRAS_ACTIVITYTYPE = "com.norrarix.services.AR.EXTRAS_ACTIVITYTYPE";
	public final static String EXTRAS_ACTIVITYNAME = "com.norrarix.services.AR.EXTRAS_ACTIVITYNAME";
	public static final String INTENT_ACTION_AR="com.norrarix.services.AR.INTENT_ACTION_AR";

	/**
	 * Read by onConnected when the connection arrives, so the value set last before connecting
	 * decides whether updates are requested or removed.
	 */
	public enum REQUEST_TYPE {START, STOP}

	public static final int MILLISECONDS_PER_SECOND = 1000;
	public static final int DETECTION_INTERVAL_SECONDS = 60;
	/**
	 * 1000 * 60 = 60000 ms, the interval passed to requestActivityUpdates.
	 */
	public static final int DETECTION_INTERVAL_MILLISECONDS = 
			MILLISECONDS_PER_SECOND * DETECTION_INTERVAL_SECONDS;

	/* Instance Fields */

	private static AR instance;
	// keep the status of the location client
	private boolean mInProgress = false;
	// client for Activity Recognition
	private GoogleApiClient mActivityRecognitionClient;
	// pending intent for Activity Recognition Client
	private PendingIntent mActivityRecognitionPendingIntent;
	// request type for Activity Recognition Client
	private REQUEST_TYPE mRequestType;

	/**
	 * The client registers this object for both connection callbacks, so onConnected and
	 * onConnectionFailed drive the request.
	 */
	public AR(){
		mActivityRecognitionClient = new GoogleApiClient.Builder(Application.getContext()).
				addApi(ActivityRecognition.API).
				addConnectionCallbacks(this).
				addOnConnectionFailedListener(this).
				build();
		Intent intent = new Intent(Application.getContext(), ARReporter.class);
		// The Intent and request code 0 are the same in every instance, so Android treats the
		// resulting PendingIntents as equal. A rebuilt instance can therefore remove updates that
		// an earlier instance requested.
		mActivityRecognitionPendingIntent = PendingIntent.getService(Application.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static void getStarted(){
		// A null client means onConnectionSuspended ran, and that client cannot connect again, so
		// a fresh instance replaces it.
		if (instance == null || instance.mActivityRecognitionClient == null)
			instance = new AR();
		instance.startUpdates();
	}
	
	public static void stop(){
		// Nothing is stopped if no instance exists in this process yet.
		if (instance != null){
			Log.i(TAG,"AR: stop");
			if (instance.mActivityRecognitionClient == null)
				instance = new AR();
			instance.stopUpdates();
		}
	}

	public void startUpdates(){
		mRequestType = REQUEST_TYPE.START;
		// While a connect is pending, only the request type changes. For example, a stop called
		// before onConnected fires turns the pending start into a removal.
		if(!mInProgress){
			mInProgress = true;
			mActivityRecognitionClient.connect();
		}
	}

	public void stopUpdates(){
		mRequestType = REQUEST_TYPE.STOP;
		// As in startUpdates, onConnected sends the removal request.
		if(!mInProgress){
			Log.i(TAG,"AR: stopUpdates");
			mInProgress = true;
			mActivityRecognitionClient.connect();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Clearing the flag lets the next startUpdates or stopUpdates try connecting again. The
		// failed request is not retried automatically.
		mInProgress = false;
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		switch(mRequestType){
		case START:
			Log.i(TAG,"AR: START");
			ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
					mActivityRecognitionClient,
					DETECTION_INTERVAL_MILLISECONDS,
					mActivityRecognitionPendingIntent);
			break;
		case STOP:
			ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
					mActivityRecognitionClient,
					mActivityRecognitionPendingIntent);
			break;
		}
		// The flag is cleared before disconnecting so that a later call reconnects. It runs for
		// both request types.
		mInProgress = false;
		mActivityRecognitionClient.disconnect();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		mInProgress = false;
		// After suspension the client is null, so getStarted and stop build a new instance.
		mActivityRecognitionClient = null;
	}
}
