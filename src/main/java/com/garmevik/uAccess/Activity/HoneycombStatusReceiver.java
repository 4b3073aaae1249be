/*
 * Broadcast receiver that chooses a handler on the Honeycomb screen by the intent's action string
 * and passes the context and intent through unchanged. It covers the app's own status, run state,
 * terms block and connect state actions. It also covers the platform's RSSI, connectivity and
 * network state changes. Any other action is ignored.
 */
package com.garmevik.uAccess.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

class HoneycombStatusReceiver extends BroadcastReceiver {
	final Honeycomb honeycomb;

	HoneycombStatusReceiver(Honeycomb honeycomb) {
		super();
		this.honeycomb = honeycomb;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.garmevik.uAccess.SERVICE_STATUS_UPDATE")) {
			honeycomb.onStatusUpdate(context, intent);
		} else if (intent.getAction().equals("com.garmevik.uAccess.SSID_UPDATE")) {
			// SSID updates are ignored here
		} else if (intent.getAction().equals("com.garmevik.uAccess.SERVICE_RUN_STATE_UPDATE")) {
			// A run-state update reaches two handlers, onServiceRunState first and then
			// onRunStateBroadcast.
			honeycomb.onServiceRunState(context, intent);
			honeycomb.onRunStateBroadcast(context, intent);
		} else if (intent.getAction().equals("com.garmevik.uAccess.TOS_BLOCK_UPDATE")) {
			honeycomb.onTosBlockBroadcast(context, intent);
		} else if (intent.getAction().equals("com.garmevik.uAccess.CONNECT_STATE_UPDATE")) {
			honeycomb.onConnectStateBroadcast(context, intent);
		} else if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
			honeycomb.onRssiBroadcast(context, intent);
		} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			honeycomb.onConnectivityBroadcast(context, intent);
		} else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			honeycomb.onNetworkStateBroadcast(context, intent);
		}
	}

}
