package com.norrarix.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.norrarix.utils.Application;
import com.norrarix.utils.TagLe;
import com.norrarix.utils.TagManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Receives geofence events and passes enter and exit transitions on to the tags linked to each
 * safe zone.
 */
public class SZTransitionsReporter extends IntentService {

    public SZTransitionsReporter() {
        super("SafeZoneNotification");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent gEvent = GeofencingEvent.fromIntent(intent);

        // Test that a valid transition was reported
        if (gEvent.hasError()) {
            // Errors are only logged. No tag is told.
            int errorCode = gEvent.getErrorCode();
            Log.e("SZTransitionsReporter", "Location Services error: " + Integer.toString(errorCode));
        } else {
            int transitionType = gEvent.getGeofenceTransition();
            // Dwell and other transitions are logged but not passed on.
            if ((transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) ||
                (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT)) {
                notifyTagForTransition(gEvent);
            }
            Log.d("SZTransitionsReceiver", "Transition: " + gEvent.getGeofenceTransition());
        }
    }


    /**
     * Passes the transition to the tags of all triggering safe zones.
     * @param gEvent A handy object containing details about the transition.
     */
    private void notifyTagForTransition(GeofencingEvent gEvent) {
        List<Geofence> triggerList = gEvent.getTriggeringGeofences();

        for (int i = 0; i < triggerList.size(); i++) {
            // The geofence request id is the safe zone id used to find its tag. Zones with no tag
            // are skipped.
            final String triggerSZId = triggerList.get(i).getRequestId();
            TagLe tagLe = TagManager.getTagBySZId(triggerSZId);
            if (tagLe != null) {
                tagLe.setTransition(gEvent.getGeofenceTransition(), triggerSZId);
            }
        }
    }


    public static PendingIntent getTransitionPendingIntent() {
        Intent intent = new Intent(Application.getContext(), SZTransitionsReporter.class);

        /*
         * FLAG_UPDATE_CURRENT specifies that if this PendingIntent already exists,
         * then keep it but replace its extra data with what is in this new intent.
         */
        return PendingIntent.getService(Application.getContext(), 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        );
    }
}
