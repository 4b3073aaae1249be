/*
 * Unblocks one access point when its dialog button is pressed. It stores the point with false as
 * the last argument, the opposite of BlockOrDisconnectListener, and then notifies the manager.
 */
package com.garmevik.uAccess.Activity;

import android.content.Context;
import android.content.DialogInterface;

import com.garmevik.uAccess.AccessPointInfo;

class UnblockAccessPointListener implements android.content.DialogInterface.OnClickListener {
	final NetworkConnectionManager manager;
	final Context context;
	final AccessPointInfo accessPoint;
	
	UnblockAccessPointListener(NetworkConnectionManager manager, Context context, AccessPointInfo accessPoint) {
		this.manager = manager;
		this.context = context;
		this.accessPoint = accessPoint;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		manager.dataStore.storeAccessPoint(context, accessPoint, false);
		manager.notifyDeviceUnblocked();
	}
}
