/*
 * Handles a dialog button for one access point, doing up to two independent actions chosen at
 * construction. Blocking stores the point through the activity's data store with true as the last
 * argument, where UnblockAccessPointListener passes false. Disconnecting drops the current Wi-Fi
 * link and shows a short toast naming the SSID. With both flags false, the click does nothing.
 */
package com.garmevik.uAccess.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.garmevik.uAccess.AccessPointInfo;

class BlockOrDisconnectListener implements DialogInterface.OnClickListener {

   final NetworkConnectionManager activity;
   final boolean block;
   final Context context;
   final AccessPointInfo apInfo;
   final boolean disconnect;

   BlockOrDisconnectListener(NetworkConnectionManager activity,
                   boolean block,
                   Context context,
                   AccessPointInfo apInfo,
                   boolean disconnect) {
      this.activity = activity;
      this.block = block;
      this.context = context;
      this.apInfo = apInfo;
      this.disconnect = disconnect;
   }

   public void onClick(DialogInterface dialog, int which) {
      // Blocking runs before disconnecting, so the point is stored before the link drops.
      if(block)
         activity.dataStore.storeAccessPoint(context, apInfo, true);

      if(disconnect) {
         activity.wifiManager.disconnectCurrent();
         Toast.makeText(activity.getApplicationContext(), apInfo.getSsid() + " has been disconnected!", Toast.LENGTH_SHORT).show();
      }
   }
}
