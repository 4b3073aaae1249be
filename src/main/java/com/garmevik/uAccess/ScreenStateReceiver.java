package com.garmevik.uAccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenStateReceiver extends BroadcastReceiver {
    final uAccessService service;

    ScreenStateReceiver(uAccessService service){
        this.service = service;
    }

    /**
     * Routes screen, battery and user-present broadcasts to the connection gate and ignores other
     * actions. A null action would throw here. Battery changes pass the context and intent so
     * their extras can be read.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            service.connectionGate.onScreenOff();
        }
        else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            service.connectionGate.onScreenOn();
        }
        else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            service.connectionGate.onPowerChanged(context, intent);
        }
        else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            service.connectionGate.onUnlock();
        }
    }
}
