/*
 * Binds MyLocationPresenter to the background service. On connection it wraps the binder in the
 * IPC interface, stores it on the presenter and pulls the cached access-point table once. On
 * disconnection it clears the client reference. Failures while fetching are logged and leave
 * apTable unassigned by this call.
 */
package com.garmevik.uAccess.Activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.garmevik.uAccess.ipc.ServiceUtilityStub;
import com.garmevik.util.Logger;

class MyLocationServiceConnection implements ServiceConnection {                            
   final MyLocationPresenter activity;

   MyLocationServiceConnection(MyLocationPresenter activity) {
      this.activity = activity;
   }

   public void onServiceConnected(ComponentName className, IBinder service) {
      Logger.info("MyLocationPresenter",
              "Connection to uAccess Service has been established.");
      // Stored before the fetch so the presenter keeps a client even if getApTable throws.
      activity.apCacheClient = ServiceUtilityStub.asInterface(service);
      try {
         Logger.info("MyLocationPresenter", "Preventing service from disabling WiFi.");
         activity.apTable = activity.apCacheClient.getApTable();
         // A null table is logged as 0 entries rather than failing on size().
         Logger.info("MyLocationPresenter", 
         "Retrieved ",
         Integer.toString(activity.apTable != null ? activity.apTable.size() : 0),
         " cached UAccess APs from service.");
      } 
      catch (RemoteException re) {
         Logger.info("MyLocationPresenter", "Remote Exception Occurred!!");
      }
      catch (Exception e) {
         Logger.warn("MyLocationPresenter", "Problem getting the cached UAccess APs from the service", e);
      }
   }

   public void onServiceDisconnected(ComponentName className) {
      Logger.info("MyLocationPresenter", "Service Disconnected.");
      activity.apCacheClient = null;
   }
}
