package com.garmevik.uAccess.Activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.garmevik.uAccess.ipc.ServiceUtilityStub;
import com.garmevik.util.Logger;

/**
 * When bound, registers the upload listener, shows progress and resumes the upload.
 */
class ApCollectorServiceConnection implements ServiceConnection
{
    final ApCollector collector;

    ApCollectorServiceConnection(ApCollector collector)
    {
        this.collector = collector;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        Logger.info("ApCollector", "Connection to uAccess Service has been established.");

        collector.uploadService = ServiceUtilityStub.asInterface(service);

        try
        {
            // The listener is registered before uploadCollectedAps(), so the completion notice, which closes
            // the dialog, cannot come first. A failed registration is only logged, and the upload
            // still starts.
            collector.uploadService.registerCallback(collector.serviceListener);
        }
        catch (RemoteException remoteException)
        {
            Logger.error("ApCollector", "Failed to add listener", remoteException);
        }

        // The dialog must exist before uploadCollectedAps(), because the listener dismisses it.
        collector.progressDialog = ProgressDialog.show(collector, "Uploading...", "Submitting APs", true);
        collector.progressDialog.setCancelable(true);

        try
        {
            collector.uploadService.uploadCollectedAps();
        }
        catch (RemoteException remoteException)
        {
            Logger.error("ApCollector", "Error connecting to service");
            // If uploadCollectedAps() fails, the dialog is closed at once instead of waiting for a notice.
            collector.progressDialog.cancel();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        Logger.info("ApCollector", "Service Disconnected.");

        // Any later use of uploadService must check for null.
        collector.uploadService = null;
    }
}
