/*
 * Base activity that shares app-wide listeners across screens. On each resume it records itself as
 * the Application context. It registers a sync receiver and a notification receiver on one intent
 * filter, plus a content observer on the app log URI, and onPause removes all three. Subclasses
 * that override onResume or onPause must call super to keep this pairing. Sync broadcasts go to
 * syncerReceiver, which calls the selectTab hook when a download completes and shows an alert that
 * finishes the activity for a failed, errored or exception download.
 */
package com.norrarix.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import com.norrarix.R;
import com.norrarix.dialogs.IAlert;
import com.norrarix.providers.AppLog;
import com.norrarix.receivers.NotificationBroadcast;
import com.norrarix.resources.User;
import com.norrarix.services.BeaconScanner;
import com.norrarix.services.BluetoothLe;
import com.norrarix.services.LocationWatch;
import com.norrarix.utils.AppLogHandler;
import com.norrarix.utils.Application;

public class FoboActivity extends Activity {
	
	public static final String DEVICE_REG_ID = "registration_id";
	
	/**
	 * Service classes grouped for starting; the Bluetooth group is the boot group without
	 * LocationWatch.
	 */
	public static final Class<?>[] BOOT_SERVICES = new Class<?>[] { LocationWatch.class, BluetoothLe.class, BeaconScanner.class };
	public static final Class<?>[] BT_SERVICES = new Class<?>[] { BluetoothLe.class, BeaconScanner.class };
	
	AppLogHandler.AppLogProviderObserver appLogProviderObserver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.setContext(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Application.setContext(this);
        registerAppWideIntentFilter();
        // A new observer is made on each resume because onPause unregisters the previous one.
        appLogProviderObserver = new AppLogHandler.AppLogProviderObserver(null);
        this.getContentResolver().registerContentObserver(AppLog.Contract.CONTENT_URI, true, appLogProviderObserver);
        // Refreshes the token when an account exists but its stored name is empty.
        if( (Application.getAccount() != null) && Application.getAccountName().isEmpty() ) {
        	User.doRefreshToken();
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.unregisterReceiver(this.appWideBroadcastListener);
		this.unregisterReceiver(notificationBroadcastListener);
		getContentResolver().unregisterContentObserver(appLogProviderObserver);
	}
	
	private BroadcastReceiver appWideBroadcastListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// Both actions reach this receiver through the shared filter, but it acts only on the
        	// syncer action.
        	if( intent.getAction().equals("com.norrarix.utils.ACTION_SYNCER") ) {
        		syncerReceiver(context, intent);
        		
        	}
        }
	};
	
	private BroadcastReceiver notificationBroadcastListener = new NotificationBroadcast( NotificationBroadcast.MODE_VISUAL );
    
    private void registerAppWideIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norrarix.utils.ACTION_SYNCER");
        filter.addAction( "com.norrarix.resources.ACTION_NOTIFICATION_RECEIVED" );
        registerReceiver(this.appWideBroadcastListener, filter);
        // Both receivers use the same filter, so each gets both the syncer and notification
        // actions.
        registerReceiver(this.notificationBroadcastListener, filter);
    }
	
    protected void fireSyncer( Bundle extras ) {
    	// Asks the system to sync the current account against the "com.norrarix.provider"
    	// authority with the given extras.
    	ContentResolver.requestSync(Application.getAccount(), "com.norrarix.provider", extras);
    }
    
    protected void syncerReceiver(Context context, Intent intent) {
    	int message = 0;
    	// Start, disabled, failed and completed sync states need no action here.
    	if( intent.hasExtra( "SYNC_STARTED" ) || intent.hasExtra( "SYNC_DISABLED" )
    			|| intent.hasExtra( "SYNC_FAILED" ) || intent.hasExtra( "SYNC_COMPLETED" ) ) {
    		// nothing to do for these sync states
    	} else if( intent.hasExtra( "SYNC_DLCOMPLETED" ) ) {
    		selectTab();
    	} else {
    		// Alert title and message are picked from whichever download-failure extra the intent
    		// carries.
    		int title = 0;
    		if( intent.hasExtra("com.norrarix.utils.Syncer.EXTRA_DOWNLOAD_FAILED") ) { 
    			title = R.string.alert_title_fail;
    			message = R.string.alert_internetNeeded;
    		} else if( intent.hasExtra("com.norrarix.utils.Syncer.EXTRA_DOWNLOAD_ERROR") ) {
    			title = R.string.alert_title_error;
    			message = R.string.alert_error;
    		} else if( intent.hasExtra("com.norrarix.utils.Syncer.EXTRA_DOWNLOAD_EXCEPTION") ) {
    			title = R.string.alert_title_exception;
    			message = R.string.alert_exception;
    		}
    		// Closing the alert finishes the activity, and the method returns without reaching the
    		// toast.
    		IAlert.show(title, message, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
    		return;
    	}
    	if( message != 0 ) {
    		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Empty hook that subclasses override to react to a completed download sync.
     */
    protected void selectTab() {
    	
    }
}
