/*
 * Foreground service that listens for activity recognition broadcasts and forwards some of them as
 * SOS location update requests. onCreate registers the receiver, goes foreground with a persistent
 * alert and starts the throttle clock. onDestroy unregisters the receiver. An update is forwarded
 * when more than 60 seconds have passed since the last forward, or when the counter is a multiple
 * of five. Every update is counted either way.
 */
package com.norrarix.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.norrarix.R;
import com.norrarix.activities.Main;
import com.norrarix.utils.Device;

public class SosController extends Service {
    protected static final String TAG = "Services.SosController";

    private static final int REQUEST_FIRST_CHUNCK_IN_SECONDS = 60; // -> Seconds after the last request during which requests are throttled.
    private static final int REQUEST_REST_CHUNCK_SKIPNUMBER = 5; // -> Within that time only every fifth activity update triggers a request.
    /**
     * Both throttle fields are read and written only by the receiver below, after onCreate sets
     * them.
     */
    private long lastRequestTime;
    private int requestCounter;

    private static final int NOTIFICATION_ID = 150;
    public static final String INTENT_KEY_NOTIFICATION_TYPE = "type";

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityIntentFilter();
        // The persistent alert uses id 150. START_STICKY below asks the system to recreate the
        // service if it is killed.
        startForeground(NOTIFICATION_ID, getNotification());

        // Starting the clock at creation blocks the time rule for the first minute. The counter at
        // 0 still lets the very first update through.
        lastRequestTime = Device.Utils.getUTCEpoch();
        requestCounter = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(activityBroadcastListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private Notification getNotification() {
        Intent intent = new Intent(this, Main.class);
        intent.setAction("com.norrarix.activities.main.ACTION_CHARACTERISTIC_CHANGED");
        intent.putExtra("com.norrarix.activities.main.EXTRA_NOTIFICATION_STARTWITH", Main.STARTWITH_SOS);
        intent.putExtra("com.norrarix.activities.main.EXTRA_NOTIFICATION_ACTION", 0);
        intent.putExtra("com.norrarix.activities.main.EXTRA_NOTIFICATION_TYPE", 0);

        // Flags 0 means an existing PendingIntent with request code 150 is reused with its extras
        // unchanged.
        android.app.PendingIntent contentIntent =
            android.app.PendingIntent.getActivity(this, NOTIFICATION_ID, intent, 0);

        Notification.Builder mBuilder = new Notification.Builder(this)
            .setContentTitle(getString(R.string.notification_title_alert))
            .setSmallIcon(R.drawable.ic_launcher)
            .setAutoCancel(true)
            .setContentText(getString(R.string.notification_message_sosController));
        mBuilder.setContentIntent(contentIntent);

        return mBuilder.getNotification();
    }


    /************************************** Receiving activity recognition broadcasts **************************************/
    private void registerActivityIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norrarix.services.AR.INTENT_ACTION_AR");
        registerReceiver(activityBroadcastListener, intentFilter);
    }

    private BroadcastReceiver activityBroadcastListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int mostProbableActivity = intent.getIntExtra("com.norrarix.services.AR.EXTRAS_ACTIVITYTYPE", 0);
            Log.i(TAG, "ActivityType:" + mostProbableActivity);

            // Worked example with updates every 10 seconds: counter 0 forwards and resets the
            // clock. Counters 1 to 4 are dropped, since only 40 seconds have passed. Counter 5
            // forwards again through the modulo rule.
            if( (lastRequestTime + REQUEST_FIRST_CHUNCK_IN_SECONDS < Device.Utils.getUTCEpoch() || requestCounter%REQUEST_REST_CHUNCK_SKIPNUMBER==0 ) )
            {
                // Reuses the received intent, so its activity type extra travels along with the
                // new action and SOS flag. setPackage keeps the broadcast inside this app.
                intent.setAction("com.norrarix.services.locationwatch.ACTION_LOCATION_UPDATE");
                intent.putExtra("com.norrarix.services.locationwatch.EXTRA_UPDATEFOR_SOS", 1);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                lastRequestTime = Device.Utils.getUTCEpoch();
                requestCounter++;
            }
            else {
                requestCounter++;
            }
        }
    };

}
