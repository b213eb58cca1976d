/*
 * Handles incoming GCM pushes that arrive through a wakeful broadcast. onHandleIntent keeps only
 * regular messages with extras, sendNotification parses the "type" extra into the NotifType field,
 * and updateLists asks GcmNotification.getLatest for the newest entries of that type. The fetch
 * callback posts a system notification when the app is in the background and the type is not
 * silent, then broadcasts the fetched list inside the package. buildNotification and
 * getNotifMessage both read NotifType rather than taking it as an argument, so the callback must
 * restore it before calling them.
 */
package com.norrarix.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norrarix.R;
import com.norrarix.activities.Main;
import com.norrarix.receivers.GcmBroadcast;
import com.norrarix.resources.GcmNotification;
import com.norrarix.tablegateways.GcmNotifications;
import com.norrarix.tablegateways.Helps;
import com.norrarix.tablegateways.Tags;
import com.norrarix.utils.Application;
import com.norrarix.utils.Device;
import com.norrarix.utils.TagManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.Arrays;

public class NGcm extends IntentService {
    protected static final String TAG = "Services.NGcm";

    /**
     * Used both as the notification id and as the PendingIntent request code, so every push alert
     * replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 100;
    /**
     * Static, so it is shared by every instance of this service in the process. It is
     * pre-incremented for each alert, so the first alert shows 1, the next 2, until resetCounter
     * sets it back to 0.
     */
    private static int notificationCounter = 0;
    public static final String INTENT_KEY_NOTIFICATION_ID = "nid";
    public static final String INTENT_KEY_NOTIFICATION_TYPE = "type";

    // Notification types that never raise a system notification
    private static final Integer[] SILENT_NOTIFICATION = {GcmNotifications.TYPE_LOST};
    private static final Integer[] BUZZ_NOTIFICATION = {GcmNotifications.TYPE_SOS, GcmNotifications.TYPE_FOUND};

    private NotificationManager mNotificationManager;
    /**
     * Holds the type of the push being handled. A second push may overwrite it before the first
     * push's fetch callback runs, so each callback sets it back to its own push's type.
     */
    private int NotifType;

    public NGcm() {
        super("GcmNotification");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Send errors, deleted-message notices and pushes with empty extras fall through and are
        // dropped without a notification or a broadcast.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras);
            }
        }
        // Releases the wake lock taken by the receiver that started this service. It runs after
        // both the handled and the ignored case.
        GcmBroadcast.completeWakefulIntent(intent);
    }


    private void sendNotification(Bundle extras) {
        if (extras.getString(INTENT_KEY_NOTIFICATION_TYPE) != null) {
            // The type travels as a string and is parsed here, for example "3" becomes 3. A
            // non-numeric value throws NumberFormatException.
            NotifType = Integer.valueOf(extras.getString(INTENT_KEY_NOTIFICATION_TYPE));
            updateLists();
        }
    }

    private void updateLists() {
        // With no context or no account, no fetch is made and the push is dropped.
        if (Application.getContext() != null && Application.getAccount() != null) {
            final int type = NotifType;
            GcmNotification.OnFetchNotification asyncOnUpdateList = new GcmNotification.OnFetchNotification() {
                @Override
                public void onFetchSuccess(ArrayList<GcmNotification.LogValues> arrayList) {
                    NotifType = type;
                    // The first element of the fetched list is the one shown, so the list must
                    // hold at least one entry. In the foreground no alert is posted, but the
                    // broadcast below is still sent.
                    if (!Device.App.isInForeground() && !Arrays.asList(SILENT_NOTIFICATION).contains(NotifType))
                        buildNotification(arrayList.get(0));
                    // Sent whatever the foreground state or silence rule, so open screens can
                    // refresh from the list. setPackage limits delivery to this app's own
                    // receivers.
                    Intent intent = new Intent("com.norrarix.resources.ACTION_NOTIFICATION_RECEIVED");
                    intent.putExtra("com.norrarix.resources.EXTRA_NOTIFICATION_TYPE", NotifType);
                    intent.putExtra("com.norrarix.resources.EXTRA_NOTIFICATION_LIST", arrayList);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
            };

            GcmNotification.getLatest(NotifType, asyncOnUpdateList);
        }
    }

    private void buildNotification(GcmNotification.LogValues logVal) {
        // Every type except TYPE_FOUND passes straight through. A TYPE_FOUND alert is shown only
        // when the MAC address belongs to a known tag whose function is FUNCTION_WEBSEARCHME. This
        // guard is also what lets getNotifMessage call getTag without a presence check.
        if (NotifType != GcmNotifications.TYPE_FOUND || (TagManager.hasTag(logVal.getNData().mac_address) && Tags.FUNCTION_WEBSEARCHME == TagManager.getTag(logVal.getNData().mac_address).getFunctionId())) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Log.e(TAG, ">>" + NotifType);
            Intent intent = new Intent(this, Main.class);
            intent.setAction("com.norrarix.activities.main.ACTION_CHARACTERISTIC_CHANGED");
            intent.putExtra("com.norrarix.activities.main.EXTRA_NOTIFICATION_STARTWITH", Main.STARTWITH_GCM);
            intent.putExtra("com.norrarix.activities.main.EXTRA_NOTIFICATION_TYPE", NotifType);
            intent.putExtra("com.norrarix.services.bluetoothle.EXTRA_DEVICE_ADDRESS", logVal.getNData().mac_address);
            // If Main is already on top of the task, it receives this intent through onNewIntent
            // rather than a new instance being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The fixed request code 100 gives one PendingIntent; FLAG_UPDATE_CURRENT puts this
            // notification's extras in it.
            android.app.PendingIntent contentIntent =
                android.app.PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Application.addPendingIntent(intent);
            String title = Application.getStringResourceById(R.string.notification_title_alert);
            Notification.Builder mBuilder = new Notification.Builder(this)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_launcher)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setNumber(++notificationCounter)
                .setAutoCancel(true)
                .setContentText(getNotifMessage(logVal));

            // Replaces the vibrate-and-lights defaults set in the chain above, so the alert also
            // plays the default sound.
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.getNotification());
        }
    }

    /**
     * Picks the message text by NotifType, and for help requests and responses also by the action,
     * then fills in a name. Any type not listed returns null, and the alert is posted with no
     * text.
     */
    private String getNotifMessage(GcmNotification.LogValues logVal) {
        String message = null;

        switch (NotifType) {
            case GcmNotifications.TYPE_REQUEST:
            case GcmNotifications.TYPE_RESPONSE:
                String peerName = null;
                switch (logVal.getNData().action) {
                    case Helps.ACTION_INSERT:
                    case Helps.ACTION_RESEND:
                        // INSERT, RESEND and REMOVE name the tname party, while ACCEPT, REJECT and
                        // CANCEL name the hname party.
                        peerName = logVal.getNData().tname;
                        message = Application.getStringResourceById(R.string.notification_message_helperReguest);
                        break;
                    case Helps.ACTION_ACCEPT:
                        peerName = logVal.getNData().hname;
                        message = Application.getStringResourceById(R.string.notification_message_helperAccept);
                        break;
                    case Helps.ACTION_REJECT:
                        peerName = logVal.getNData().hname;
                        message = Application.getStringResourceById(R.string.notification_message_helperReject);
                        break;
                    case Helps.ACTION_CANCEL:
                        peerName = logVal.getNData().hname;
                        message = Application.getStringResourceById(R.string.notification_message_helperCancel);
                        break;
                    case Helps.ACTION_REMOVE:
                        peerName = logVal.getNData().tname;
                        message = Application.getStringResourceById(R.string.notification_message_helperDismiss);
                        break;
                }
                // An action value not listed above leaves message null, as for an unlisted type.
                if (message != null)
                    message = String.format(message, peerName);
                break;
            case GcmNotifications.TYPE_SOS:
                message = Application.getStringResourceById(R.string.notification_message_sos);
                // The SOS string takes two arguments in order: the sender's tname, then the
                // message body.
                message = String.format(message, logVal.getNData().tname, logVal.getNData().message);
                break;
            case GcmNotifications.TYPE_FOUND:
                message = String.format(Application.getStringResourceById(R.string.notification_message_tagFound), TagManager.getTag(logVal.getNData().mac_address).getName());
                break;
        }
        return message;
    }

    /**
     * After a reset, the next alert is numbered 1.
     */
    public static void resetCounter() {
        notificationCounter = 0;
    }
}
