/*
 * Dialog button handler that logs the press and then tells the manager's wifiManager to disconnect
 * the current network.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

import com.garmevik.util.Logger;

class DisconnectListener implements DialogInterface.OnClickListener {
	final NetworkConnectionManager manager;
	
	DisconnectListener(NetworkConnectionManager manager) {
		this.manager = manager;
	}
	
	public void onClick(DialogInterface dialog, int id) {
		Logger.info(NetworkConnectionManager.TAG,"Pressed Disconnect Action...");
		manager.wifiManager.disconnectCurrent();
	} 
}
