/*
 * Binding callbacks for the preferences screen: a connect stores a ServiceUtilityStub proxy built
 * from the binder and a disconnect clears it, each logged under threadName.
 */
package com.garmevik.uAccess.Activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garmevik.uAccess.ipc.ServiceUtilityStub;
import com.garmevik.util.Logger;

/**
 * Keeps EditPreferences.serviceProxy in step with the binding. Writes are guarded by
 * EditPreferences.lock.
 */
class PreferencesServiceConnection implements ServiceConnection
{
    final EditPreferences preferences;
    String threadName;

    PreferencesServiceConnection(EditPreferences preferences)
    {
        this.preferences = preferences;
        // Captured once here, so both callbacks log under the name of the thread that built this
        // object, not the thread they run on.
        threadName = Thread.currentThread().getName();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        Logger.info(threadName, "Connection to uAccess Service has been established.");

        synchronized (EditPreferences.lock)
        {
            preferences.serviceProxy = ServiceUtilityStub.asInterface(service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        Logger.info(threadName, "Service Disconnected.");
        
        synchronized (EditPreferences.lock)
        {
            // Cleared on a lost connection so no later call goes to a dead binding.
            preferences.serviceProxy = null;
        }
    }
}
