/*
 * Reacts to notification-received broadcasts in one of two modes fixed at construction. In visual
 * mode it shows a toast for helper request and response types. In silent mode it handles lost-type
 * notifications: it writes each entry to the DTags table and updates the silent flag of the
 * matching in-memory tag. Any other mode value, or a type not listed for the mode, does nothing.
 */
package com.norrarix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.norrarix.R;
import com.norrarix.resources.GcmNotification;
import com.norrarix.tablegateways.DTags;
import com.norrarix.tablegateways.GcmNotifications;
import com.norrarix.utils.DLeTag;
import com.norrarix.utils.DLeTagManager;

import java.util.ArrayList;

public class NotificationBroadcast extends BroadcastReceiver
{
    private int actionMode;

    public static final int MODE_VISUAL = 1;
    public static final int MODE_SILENT = 2;

    public NotificationBroadcast(int mode)
    {
        actionMode = mode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Zero means no string resource was chosen. It stays zero for unlisted types, so no toast
        // is shown.
        int message = 0;

        if (intent.getAction().equals("com.norrarix.resources.ACTION_NOTIFICATION_RECEIVED"))
        {
            if (actionMode == MODE_VISUAL)
            {
                switch (intent.getIntExtra("com.norrarix.resources.EXTRA_NOTIFICATION_TYPE", 0))
                {
                    case GcmNotifications.TYPE_REQUEST:
                        message = R.string.toast_notification_helperRequest;
                        break;

                    case GcmNotifications.TYPE_RESPONSE:
                        message = R.string.toast_notification_helperResponse;
                        break;
                }

                if (message != 0)
                {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
            else if (actionMode == MODE_SILENT)
            {
                switch (intent.getIntExtra("com.norrarix.resources.EXTRA_NOTIFICATION_TYPE", 0))
                {
                    case GcmNotifications.TYPE_LOST:
                        // This type needs the list extra. A missing list gives null, and the loop
                        // below then throws.
                        ArrayList<GcmNotification.LogValues> notificationLogs =
                                (ArrayList<GcmNotification.LogValues>) intent.getSerializableExtra("com.norrarix.resources.EXTRA_NOTIFICATION_LIST");

                        DTags dTags = new DTags();

                        for(GcmNotification.LogValues log : notificationLogs)
                        {
                            Log.i("NotificationBroadcast", log.getNData().airpair);
                            dTags.updateSilent(log.getNData());
                            // Tags are matched by airpair. Entries with no matching tag still
                            // update the table.
                            DLeTag dTag = DLeTagManager.getByAirpair(log.getNData().airpair);
                            if (dTag != null)
                            {
                                // Any status other than monitoring marks the tag silent; a
                                // monitoring status sets the flag to false.
                                boolean silentStatus = (log.getNData().status == DLeTag.STATUS_MONITORING) ? false : true;
                                Log.i("NotificationBroadcast", dTag.getAddress());
                                dTag.setIsSilent(silentStatus);
                                // With no saved location, the next location pass for this tag, if
                                // it is already reported, writes an update regardless of time or
                                // distance.
                                dTag.setLastLocation(null);
                            }
                        }

                        break;
                }
            }
        }
    }

}
