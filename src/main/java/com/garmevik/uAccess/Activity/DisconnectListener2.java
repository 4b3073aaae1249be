package com.garmevik.uAccess.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.garmevik.uAccess.AccessPointInfo;

class DisconnectListener2 implements DialogInterface.OnClickListener {

   final NetworkConnectionManager activity;
   final boolean disconnectNetwork;
   final Context context;
   final AccessPointInfo apInfo;
   final boolean temporaryDisconnect;

   DisconnectListener2(NetworkConnectionManager activity,
                   boolean disconnectNetwork,
                   Context context,
                   AccessPointInfo apInfo,
                   boolean temporaryDisconnect) {
      this.activity = activity;
      this.disconnectNetwork = disconnectNetwork;
      this.context = context;
      this.apInfo = apInfo;
      this.temporaryDisconnect = temporaryDisconnect;
   }

   public void onClick(DialogInterface dialog, int which) {
      if(disconnectNetwork)
         activity.dataStore.storeAccessPoint(context, apInfo, true);

      if(temporaryDisconnect) {
         activity.wifiManager.disconnectCurrent();
         Toast.makeText(activity.getApplicationContext(), apInfo.getSsid() + " has been disconnected!", Toast.LENGTH_SHORT).show();
      }
   }
}
