/*
 * Dialog button handler that, whichever button is pressed, asks the connection manager to connect
 * to the one access point given at construction.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

import com.garmevik.uAccess.AccessPointInfo;

class AccessPointActionListener implements DialogInterface.OnClickListener {

	final NetworkConnectionManager manager;
	final AccessPointInfo accessPoint;
	
	AccessPointActionListener(NetworkConnectionManager manager, AccessPointInfo accessPoint) {
		this.manager = manager;
		this.accessPoint = accessPoint;
	}
	
	public void onClick(DialogInterface dialog, int id) {		
		manager.connectTo(accessPoint);			
	} 		
}
