/*
 * Confirm button for forgetting a network. It builds a WifiAccessPointManager on the given
 * context, asks it to forget the BSSID with the chosen removal action and scan source, then shows
 * a toast with the display name. All arguments are captured when the dialog is built.
 */
package com.garmevik.uAccess.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.garmevik.datatypes.CacheRemoval;
import com.garmevik.datatypes.ScanMode;
import com.garmevik.uAccess.WifiAccessPointManager;

class RemoveCachedNetworkListener implements DialogInterface.OnClickListener {
    final NetworkConnectionManager activity;
    final Context context;
    final String bssid;
    final String displayName;
    /**
     * Decides whether forgetting only drops the cache entry or also disconnects;
     * NetworkMenuListener picks between the two values it passes to confirmForget.
     */
    final CacheRemoval removeAction;
    final ScanMode networkSource;

    RemoveCachedNetworkListener(NetworkConnectionManager activity, Context context, String bssid, String displayName,
            CacheRemoval removeAction, ScanMode networkSource) {
        this.activity = activity;
        this.context = context;
        this.bssid = bssid;
        this.displayName = displayName;
        this.removeAction = removeAction;
        this.networkSource = networkSource;
    }

    public void onClick(DialogInterface dialog, int which) {

        // Remove cached network
        WifiAccessPointManager accessPointManager = new WifiAccessPointManager(context);
        accessPointManager.forgetBssid(bssid, displayName, removeAction, networkSource);
        // No result from forgetBssid is checked, so the toast shows whenever the call returns.
        Toast.makeText(activity.getApplicationContext(), displayName + " has been removed!", Toast.LENGTH_SHORT).show();

    }
}
