/*
 * One step of the scan loop for NetworkConnectionManager. It waits for WiFi to be on, rechecking
 * every 500 ms, and backs off 1000 ms while the service reports it is connecting to an AP.
 * Otherwise it registers the scan-result receiver, shows the spinner, records the start time and
 * starts a scan whose results ScanResultReceiver handles.
 */
package com.garmevik.uAccess.Activity;

import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.RemoteException;

import com.garmevik.util.Logger;

class ScanRunnable implements Runnable {

   final NetworkConnectionManager activity;

   ScanRunnable(NetworkConnectionManager activity) {
      this.activity = activity;
   }

   public void run() {
      // make sure WiFi is enabled
      if (activity.wifiManager.isWifiDisabled()) {
         activity.ensureWifiEnabled();
         Logger.info(NetworkConnectionManager.TAG, "** Waiting for Wifi to be enabled. Delaying scan...");
         activity.handler.postDelayed(activity.scanRunnable, 500L);
         return;
      }//if (activity.wifiManager.isWifiDisabled())

      IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
      // Defaults to true, so with no service bound the scan goes ahead.
      boolean notConnecting = true;
      //Check if the service is trying to connect to another AP, if it is then delay the scan for the next scan attempt.
      try {
         if (activity.mService != null && activity.mService.isNotConnectingToAp() == false) {
            notConnecting = false;
         }
      } 
      catch (RemoteException ex) {
         // A failed remote call counts as not connecting, so scanning continues.
         notConnecting = true;
      }

      if (notConnecting == false) {
         Logger.info(NetworkConnectionManager.TAG, "** Unable to scan. Service is trying to connect to another AP. Delaying scan...");
         activity.handler.postDelayed(activity.scanRunnable, 1000L);
      } 
      else {
         // Registered before startScan so the completion broadcast is not missed;
         // ScanResultReceiver unregisters it again.
         activity.registerReceiver(activity.scanResultReceiver, intentFilter);
         Logger.info(NetworkConnectionManager.TAG, "Starting Scan");
         activity.setProgressBarIndeterminateVisibility(true);
         // ScanResultReceiver subtracts this from the time the results arrive to log the elapsed
         // scan time.
         activity.lastUpdate = System.currentTimeMillis();
         activity.wifiManager.startScan();
      }
   }
}
