/*
 * Handles the end of one WiFi scan for NetworkConnectionManager. It logs how long the scan took
 * since ScanRunnable set lastUpdate, hides the progress spinner and unregisters itself. It then
 * passes the results to an UpdateListViewTask; with no results it schedules another scan in five
 * seconds.
 */
package com.garmevik.uAccess.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.garmevik.util.Logger;

import java.util.List;

class ScanResultReceiver extends BroadcastReceiver {

   final NetworkConnectionManager activity;
   
   ScanResultReceiver(NetworkConnectionManager activity) {
      super();
      this.activity = activity;
   }

   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {

         long ms = System.currentTimeMillis();
         long delay = ms - activity.lastUpdate;

         Logger.info(NetworkConnectionManager.TAG, 
            "    Scan Complete. Elapsed Time: ",
            Long.toString(delay),
            " ms.");
         activity.setProgressBarIndeterminateVisibility(false);

         try {
            // ScanRunnable registers this receiver before every scan, so unregistering here keeps
            // one registration per scan. A missing registration is only logged.
            activity.unregisterReceiver(activity.scanResultReceiver);            
         } 
         catch (IllegalArgumentException e) {
            Logger.error(NetworkConnectionManager.TAG, "No mScanReceiver to unregister");
         }

         List results = activity.wifiManager.getScanResults();

         if (results != null) {
            // The activity's created flag is passed through as the task's boolean argument; the
            // kept task is stored in scanTask.
            if (activity.created) { 
               activity.scanTask = new UpdateListViewTask(activity, true).execute(results);
            } 
            else {
               activity.scanTask = new UpdateListViewTask(activity, false).execute(results);
            }
         } 
         else {
            // Any pending scan is removed first so only one retry is queued.
            activity.handler.removeCallbacks(activity.scanRunnable);
            activity.handler.postDelayed(activity.scanRunnable, 5000L);
         }
      }
   }
}
