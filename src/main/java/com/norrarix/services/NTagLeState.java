/*
 * Turns tag state broadcasts into system notifications, but only while the app is in the
 * background. onHandleIntent passes the extras to sendNotification and then releases the wake lock
 * held by TagLeBroadcast. sendNotification looks up the tag by the address in the extras and picks
 * a message from the tilt, connection or safe zone extra, checked in that order. It then posts an
 * alert that opens Main with the original extras.
 */
package com.norrarix.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norrarix.R;
import com.norrarix.activities.Main;
import com.norrarix.receivers.TagLeBroadcast;
import com.norrarix.tablegateways.Tags;
import com.norrarix.utils.Application;
import com.norrarix.utils.Device;
import com.norrarix.utils.TagLe;
import com.norrarix.utils.TagManager;
import com.google.android.gms.location.Geofence;

public class NTagLeState extends IntentService {
    /**
     * The base id. Each alert adds the tag id to it, so tags get separate notifications while a
     * new alert for the same tag replaces its old one.
     */
    private static final int  NOTIFICATION_ID = 140;
    private NotificationManager mNotificationManager;
    Notification.Builder builder;

    public NTagLeState() {
        super("TagLeNotification");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        sendNotification(intent.getExtras());
        // Runs after every outcome of sendNotification, including its early return for silent
        // tags.
        TagLeBroadcast.completeWakefulIntent(intent);
    }

    private void sendNotification(Bundle bundle) {
        String message = null;
        if(!Device.App.isInForeground()) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String tagAddress = bundle.getString("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS");
            // The tag must be known and already carry an id, which is narrowed to int. For
            // example, tag id 7 gives notification id 147.
            if (TagManager.hasTag(tagAddress) && TagManager.getTag(tagAddress).hasId()) {
                final String tagName = TagManager.getTag(tagAddress).getName();
                final int tagId = (int) TagManager.getTag(tagAddress).getId();

                // If a bundle holds several state keys, tilt wins, then connection, then safe
                // zone.
                if (bundle.containsKey("com.norrarix.utils.TagLe.EXTRA_TILT_STATE")) {
                    message = String.format(Application.getStringResourceById(R.string.notification_message_tagMoved), tagName);
                } else if (bundle.containsKey("com.norrarix.utils.TagLe.EXTRA_CONNECTION_STATE")) {
                    // getInt returns -1 when the key holds no int. A value matching none of the
                    // listed states falls to the final branch and also gets the connected text.
                    if (bundle.getInt("com.norrarix.utils.TagLe.EXTRA_CONNECTION_STATE", -1) == BluetoothProfile.STATE_DISCONNECTED) {
                        // no disconnect notification for tags in mode 1
                        if (TagManager.getTag(tagAddress).getMode() == Tags.MODE_SILENT) {
                            // Returns without posting, but the wake lock is still released by
                            // onHandleIntent.
                            return;
                        }
                        message = String.format(Application.getStringResourceById(R.string.notification_message_tagDisconnected), tagName);
                    } else if (bundle.getInt("com.norrarix.utils.TagLe.EXTRA_CONNECTION_STATE", -1) == TagLe.STATE_DISCOVERED) {
                        message = String.format(Application.getStringResourceById(R.string.notification_message_tagDiscovered), tagName);
                    } else if (bundle.getInt("com.norrarix.utils.TagLe.EXTRA_CONNECTION_STATE", -1) == TagLe.STATE_PAIRED) {
                        message = String.format(Application.getStringResourceById(R.string.notification_message_tagConnected), tagName);
                    }
                    else
                    {
                        message = String.format(Application.getStringResourceById(R.string.notification_message_tagConnected), tagName);
                    }
                }
                else if (bundle.containsKey("com.norrarix.utils.TagLe.EXTRA_SAFEZONE_TRANSITION")) {
                    // Only leaving a safe zone produces text. An enter transition leaves message
                    // null, so nothing is posted.
                    if (bundle.getInt("com.norrarix.utils.TagLe.EXTRA_SAFEZONE_TRANSITION", -1) == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        message = String.format(Application.getStringResourceById(
                            R.string.notification_message_szTransition), tagName
                        );
                    }
                }

                if (message != null) {
                    String title = Application.getStringResourceById(R.string.notification_title_alert);
                    Intent mApp = new Intent(this, Main.class);
                    mApp.putExtra("com.norrarix.activities.main.EXTRA_NOTIFICATION_STARTWITH", Main.STARTWITH_TAG);
                    mApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Copies the incoming extras, device address and state key included, so Main
                    // can see which tag and event triggered the alert.
                    mApp.putExtras(bundle);

                    // Every tag uses request code 140 with FLAG_UPDATE_CURRENT, and extras do not
                    // count toward intent matching. So all tag alerts share one PendingIntent
                    // carrying the extras of the most recent alert.
                    android.app.PendingIntent contentIntent = android.app.PendingIntent.getActivity(this,
                        NOTIFICATION_ID, mApp, android.app.PendingIntent.FLAG_UPDATE_CURRENT
                    );
                    Application.addPendingIntent(mApp);

                    Notification.Builder mBuilder = new Notification.Builder(this)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(true)
                        .setContentText(message)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                    mBuilder.setContentIntent(contentIntent);

                    mNotificationManager.notify(NOTIFICATION_ID + tagId, mBuilder.getNotification());
                }
            }
        }
    }
}
