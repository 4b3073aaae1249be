/*
 * Logs how many access points the latest Wi-Fi scan found each time it receives a broadcast. It is
 * created for a uAccessService but changes no state.
 */
package com.garmevik.uAccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.garmevik.util.Logger;

import java.util.List;

class ScanCountLogger extends BroadcastReceiver {
    final uAccessService service;

    ScanCountLogger(uAccessService service) {
        this.service = service;
    }

    /**
     * Only logs how many APs are visible, counting a null list as zero. No action is checked, so
     * it depends on being registered for scan results only.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Results come from WifiManager because the scan broadcast carries no result list.
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Get current list of (visible) access pointsList
        List<ScanResult> scanResults = wifiMgr.getScanResults();

        int numAPs = 0;
        if (scanResults != null) {
            numAPs = scanResults.size();
        }

        Logger.debug("uAccessSvcMain","Service detected WiFi Scan completion!  APs Detected:",Integer.toString(numAPs));
    }
}
