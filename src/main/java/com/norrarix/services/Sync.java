/*
 * Bound service that hands the framework the sync adapter binder of one Syncer shared by all
 * instances. onCreate sets the application context if it is missing and creates that Syncer once,
 * under a lock.
 */
package com.norrarix.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norrarix.utils.Application;
import com.norrarix.utils.Syncer;

public class Sync extends Service {
    private static final Object syncerLock = new Object();

    private static Syncer syncer = null;

    @Override
    public void onCreate() {
        if (Application.getContext() == null) Application.setContext(this);

        synchronized (syncerLock) {
            if (syncer == null) syncer = new Syncer(Application.getContext(), true, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncer.getSyncAdapterBinder();
    }
}
