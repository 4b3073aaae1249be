/*
 * Binding callbacks for the advanced-settings screen: a connect turns the binder into a
 * ServiceUtilityStub proxy for later calls, and a disconnect clears it.
 */
package com.garmevik.uAccess.Activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garmevik.uAccess.ipc.ServiceUtilityStub;
import com.garmevik.util.Logger;

/**
 * Keeps EditAdvancedSettings.serviceProxy in step with the binding. Every write holds
 * EditAdvancedSettings.lock, so lock holders see either the stub or null.
 */
class AdvancedSettingsServiceConnection implements ServiceConnection
{
    final EditAdvancedSettings settings;

    AdvancedSettingsServiceConnection(EditAdvancedSettings settings)
    {
        this.settings = settings;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        Logger.info("EditAdvancedSettings", "Connection to uAccess Service has been established.");

        synchronized (EditAdvancedSettings.lock)
        {
            // asInterface wraps the raw binder so the screen can call the service's methods
            // through it.
            settings.serviceProxy = ServiceUtilityStub.asInterface(service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        // Android calls this when the service's process is lost, not on unbind, so the proxy is
        // cleared to stop calls on a dead binding.
        Logger.info("EditAdvancedSettings", "Service Disconnected.");

        synchronized (EditAdvancedSettings.lock)
        {
            settings.serviceProxy = null;
        }
    }
}
