/*
 * Receives block-state broadcasts and, when the device is reported unblocked for a reason other
 * than a disconnect, passes the connected AP info to a live workflow thread.
 */
package com.garmevik.uAccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garmevik.util.Logger;

class UnblockedReceiver extends BroadcastReceiver {
    final uAccessService service;

    UnblockedReceiver(uAccessService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Receive block/unblock messages
        boolean currentTosBlockState = intent.getBooleanExtra("com.garmevik.uAccess.CurrentTosBlockState", true);
        // A missing block-state extra defaults to blocked and a missing disconnect flag defaults
        // to false, so a broadcast with neither extra does nothing.
        boolean clearTosBlockDueToDisconnect = intent.getBooleanExtra(("com.garmevik.uAccess.ClearBlockDueToDisconnect"),false);

        // If the current state is unblocked...notify the workflow thread
        if ((currentTosBlockState == false) && (clearTosBlockDueToDisconnect == false))
        {
            // Null if the broadcast carries no AP info; it is forwarded as it is.
            APCollectorInfo connectedApInfo = intent.getParcelableExtra("com.garmevik.uAccess.CurrentConnectedApInfo");

            Logger.info("uAccessSvc", "*** Received UNBLOCKED Notification ***");
            // A null thread is skipped, and so is one that exists but has finished running.
            if ((service.workflowThread != null) && (service.workflowThread.isAlive() == true))
            {
                service.workflowThread.onConnectionAvailable(connectedApInfo);
            }
        }
    }
}
