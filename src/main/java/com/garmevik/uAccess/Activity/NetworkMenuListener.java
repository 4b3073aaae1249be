/*
 * Handles a choice from the per-network context menu in NetworkConnectionManager. The position
 * picked is only part of the meaning. The code compares the label text in menuOptions[1] and
 * menuOptions[2] to learn which variant of the menu was shown, then routes to details, connect,
 * disconnect, block, unblock or forget on the activity. Menu labels must be built with exactly the
 * strings compared here. The array needs at least three entries whenever position 1 or higher can
 * be picked.
 */
package com.garmevik.uAccess.Activity;

import android.content.Context;
import android.content.DialogInterface;

import com.garmevik.datatypes.CacheRemoval;
import com.garmevik.uAccess.AccessPointInfo;
import com.garmevik.util.Logger;

class NetworkMenuListener implements DialogInterface.OnClickListener {
   final NetworkConnectionManager activity;
   final Context context;
   /**
    * Network the menu was opened for; its SSID, MAC address and access mode are passed on when
    * forgetting.
    */
   final AccessPointInfo apInfo;
   /**
    * Labels of the menu as shown, compared by exact text to decide what each position does.
    */
   final String[] menuOptions;

   NetworkMenuListener(NetworkConnectionManager activity,
      Context context,
      AccessPointInfo apInfo,
      String[] menuOptions) {

      this.activity    = activity;
      this.context     = context;
      this.apInfo      = apInfo;
      this.menuOptions = menuOptions;
   }

   public void onClick(DialogInterface dialog, int which) {

      // Positions above 3, and any label text not matched below, fall through with no action.
      switch(which) {
         // View Network Info
         case 0:
            activity.showDetailsDialog(context,
               apInfo);
            break;
         // Connect/Disconnect/Unblock Network
         case 1:
            // If the menu options specify to connect
            if(menuOptions[1].equals("Connect to Network"))
               activity.connectTo(apInfo);
            // If the menu options specify to disconnect
            else if(menuOptions[1].equals("Disconnect"))
               activity.confirmDisconnectOrBlock(context,
                  apInfo,
                  false,
                  true);
            // If the menu options specify to unblock
            else if(menuOptions[1].equals("Unblock Network")) {
               Logger.info(NetworkConnectionManager.TAG, "Unblock network: ", apInfo.getSsid());

               // The unblock is saved through the data store before the activity is notified.
               activity.dataStore.storeAccessPoint(context, apInfo, false);
               activity.notifyDeviceUnblocked();
            }
            break;
         // Position 2 is Block when that label is shown, otherwise Forget. Forget only removes
         // from the cache when position 1 reads Connect or Unblock, and also disconnects when it
         // reads Disconnect.
         case 2:
            // If the menu options specify to block
            if(menuOptions[2].equals("Block Network")) {
               
               // The flag pairs follow the labels. Disconnect alone passes false,true; Block on a
               // network offering Connect passes true,false; Block on one offering Disconnect
               // passes true,true.
               Logger.info(NetworkConnectionManager.TAG, 
                  "BLOCK THIS NETWORK: ",
                  apInfo.getSsid());

               // If the menu options specify to connect
               if(menuOptions[1].equals("Connect to Network"))
                  activity.confirmDisconnectOrBlock(context,
                  apInfo,
                  true,
                  false);
               // If the menu options specify to disconnect
               else if(menuOptions[1].equals("Disconnect"))
                  activity.confirmDisconnectOrBlock(context,
                  apInfo,
                  true,
                  true);
            }
            // If the menu options specify to forget network
            else
               // If the menu options specify to connect or unblock (not connected)
               if(menuOptions[1].equals("Connect to Network") || menuOptions[1].equals("Unblock Network"))
                  activity.confirmForget(context,
                  apInfo.getSsid(),
                  apInfo.getMacAddress().toString(),
                  CacheRemoval.Remove_From_Cache,
                  apInfo.getAccessMode());
               // If the menu options specify to disconnect
               else if(menuOptions[1].equals("Disconnect"))
                  activity.confirmForget(context,
                  apInfo.getSsid(),
                  apInfo.getMacAddress().toString(),
                  CacheRemoval.Remove_From_Cache_And_Disconnect,
                  apInfo.getAccessMode());
            break;
         // Position 3 is treated as Forget. Only the Connect and Disconnect labels are handled, so
         // a menu with Unblock at position 1 gets no action here.
         case 3:
            // If the menu options specify to connect
            if(menuOptions[1].equals("Connect to Network"))
               activity.confirmForget(context,
               apInfo.getSsid(),
               apInfo.getMacAddress().toString(),
               CacheRemoval.Remove_From_Cache,
               apInfo.getAccessMode());
            // If the menu options specify to disconnect
            else if(menuOptions[1].equals("Disconnect"))
               activity.confirmForget(context,
               apInfo.getSsid(),
               apInfo.getMacAddress().toString(),
               CacheRemoval.Remove_From_Cache_And_Disconnect,
               apInfo.getAccessMode());
            break;
      }
   }

}
