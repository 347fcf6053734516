/*
 * Binds to DataService and lets threads block until the binding delivers it. bindService starts
 * the bind, and onServiceConnected stores the service from its LocalBinder and wakes waiters.
 * getDataService waits on this object's monitor while no service is stored.
 */
package com.tortetro.zimly.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ConnectionHelper implements ServiceConnection {
    private DataService mDataService;

    @Override
    public synchronized void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        mDataService = ((DataService.LocalBinder) iBinder).getService();
        // Wakes every thread waiting in getDataService.
        notifyAll();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }

    public boolean bindService(Context context) {
        Intent intent = new Intent(context, DataService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; false means the system could
        // not bind.
        return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context context) {
        context.unbindService(this);
        // Dropping the reference makes later getDataService calls wait again.
        mDataService = null;
    }

    /**
     * Android delivers onServiceConnected on the main thread, so calling this there before the
     * connection arrives blocks that thread. An interrupted wait returns whatever the field holds,
     * possibly null.
     */
    public synchronized DataService getDataService() {
        if (mDataService == null) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        return mDataService;
    }
}
