/*
 * Callback the upload service invokes when it finishes: it closes the progress dialog, then, only
 * if the upload result is positive, posts message 1 so the handler refreshes the counts.
 * RemoteException is passed back to the caller; any other exception is logged so it does not
 * escape the callback.
 */
package com.garmevik.uAccess.Activity;

import android.os.RemoteException;

import com.garmevik.datatypes.AchievementListenerStub;
import com.garmevik.util.Logger;

class ApCollectorResultListener extends AchievementListenerStub
{
    final ApCollector collector;

    ApCollectorResultListener(ApCollector collector)
    {
        this.collector = collector;
    }

    @Override
    public void notifyAchievement() throws RemoteException
    {
        try
        {
            collector.progressDialog.dismiss();

            Logger.info("ApCollector", "Service Notified Activity");

            if (collector.uploadService.getUploadResult().getResult() > 0)
                collector.handler.sendEmptyMessage(1);
        }
        catch (RemoteException remoteException)
        {
            throw remoteException;
        }
        catch (Exception exception)
        {
            Logger.error("ApCollector", "Uncaught exception occurred. ", exception);
        }
    }
}
