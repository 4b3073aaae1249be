/*
 * Broadcast receiver that stops the service's workflow on any broadcast it gets. It logs before
 * the stop and again after stopWorkflow returns.
 */
package com.garmevik.uAccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garmevik.util.Logger;

class PowerdownReceiver extends BroadcastReceiver {
    final uAccessService service;

    PowerdownReceiver(uAccessService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("uAccessSvc", "*** Received Powerdown Notification ***");
        service.stopWorkflow();
        Logger.info("uAccessSvc", "*** Powerdown Sequence Complete ***");
    }
}
