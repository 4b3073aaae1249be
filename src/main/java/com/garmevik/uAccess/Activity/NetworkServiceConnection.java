/*
 * Binds NetworkConnectionManager to the background service and gets scanning ready. On connection
 * it stores the IPC client, suspends the service's WiFi control, makes sure WiFi is on and starts
 * a cache update. It then copies the service's AP table into the activity and, if no scan loop is
 * running yet, posts the first ScanRunnable. Disconnection only clears the client.
 */
package com.garmevik.uAccess.Activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.garmevik.uAccess.ipc.ServiceUtilityStub;
import com.garmevik.util.Logger;

class NetworkServiceConnection implements ServiceConnection {
   final NetworkConnectionManager activity;

   NetworkServiceConnection(NetworkConnectionManager activity) {
      this.activity = activity;
   }

   public void onServiceConnected(ComponentName className, IBinder service) {

      Logger.info(NetworkConnectionManager.TAG,
                  "(",
         Long.toString(Thread.currentThread().getId()),
         "): Connection to uAccess Service has been established.");

      // Stored first so ScanRunnable can query the service's connection state even if later calls
      // here fail.
      activity.mService = ServiceUtilityStub.asInterface(service);

      try {

         Logger.info(NetworkConnectionManager.TAG, "Preventing service from disabling WiFi.");
         activity.mService.suspendWifiControl();

         activity.ensureWifiEnabled();
         activity.mService.startCacheUpdate();

         Logger.info(NetworkConnectionManager.TAG, "Retreiving cached UAccess AP List");
         // Locks this connection object, so it only excludes other code that synchronizes on the
         // same instance.
         synchronized(this) {
            activity.uAccessCache = activity.mService.getApTable();

            int size = activity.uAccessCache != null ? activity.uAccessCache.size() : 0;
   
            Logger.info(NetworkConnectionManager.TAG, "Retrieved ",
                Integer.toString(size),
                " cached UAccess APs from service.");
         }

         // The active flag keeps a reconnect from starting a second scan loop, since ScanRunnable
         // and ScanResultReceiver repost the runnable themselves.
         if(!activity.active) {
            activity.handler.post(activity.scanRunnable);
            activity.active = true;
         }
      }
      catch (RemoteException re) {
         Logger.info(NetworkConnectionManager.TAG, "Remote Exception Occurred!!");
      }
      catch (Exception e) {
         // Logged without the exception. If the failure comes before the post, the scan loop is
         // not started.
         Logger.info(NetworkConnectionManager.TAG, "Problem binding to service");
      }
   }

   public void onServiceDisconnected(ComponentName className) {
      Logger.info(NetworkConnectionManager.TAG, "Service Disconnected.");
      activity.mService = null;
   }

}
