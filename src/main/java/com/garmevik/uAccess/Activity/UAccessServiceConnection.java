package com.garmevik.uAccess.Activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garmevik.uAccess.ipc.ServiceUtilityStub;
import com.garmevik.util.Logger;

class UAccessServiceConnection implements ServiceConnection {
	final Honeycomb honeycomb;

	UAccessServiceConnection(Honeycomb honeycomb)  {
		this.honeycomb = honeycomb;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// This is called when the connection with the service has been established, 
		// giving us the service object we can use to interact with the service.  
		Logger.info("HoneyComb", "Connection to uAccess Service has been established.");

		// The proxy is replaced on every connect.
		honeycomb.serviceProxy = ServiceUtilityStub.asInterface(service);

		// After authentication, request authenticated access and push the preferences once
		if (honeycomb.changeToAuthenticated) {
			honeycomb.requestAuthenticatedAccess();
			honeycomb.pushPreferencesToService();
			honeycomb.changeToAuthenticated = false;
			Logger.info("HoneyComb", "Notified Server");
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.info("HoneyComb", "Service Disconnected.");
		honeycomb.serviceProxy = null;
	}
}
