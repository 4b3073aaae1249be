/*
 * Listens for WiFi network state broadcasts and passes them on to NetworkConnectionManager. The
 * connecting states go to updateConnectionState, and every other state only refreshes the status
 * bar. Broadcasts with other actions are ignored.
 */
package com.garmevik.uAccess.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.garmevik.util.Logger;

class WifiStateReceiver extends BroadcastReceiver {
   final NetworkConnectionManager activity;

   WifiStateReceiver(NetworkConnectionManager activity) {
      super();
      this.activity = activity;
   }

   public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();

      if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
          NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
          // The detailed state is what tells CONNECTING and OBTAINING_IPADDR apart from CONNECTED
          // and the other states.
          NetworkInfo.DetailedState state = info.getDetailedState();

          Logger.info(NetworkConnectionManager.TAG, "    Network State: State Changed to ", 
             state.toString());

          // If in the process of connecting to an AccessPoint, refresh the
          // connecting widgets
          if(state == NetworkInfo.DetailedState.CONNECTING ||
             state == NetworkInfo.DetailedState.OBTAINING_IPADDR)
             activity.updateConnectionState(state);

          // If not in the process of connecting to an AccessPoint, then just
          // update the status bar.
          else
             activity.updateStatusBar();
      } 
   }
}
