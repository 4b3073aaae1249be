/*
 * Collects access point BSSIDs from the latest Wi-Fi scan into the list held by a
 * LocationFixThread. onReceive ignores the intent's action and reads the results from WifiManager,
 * so it relies on being registered only for scan broadcasts.
 */
package com.garmevik.uAccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Adds every non-null BSSID from each scan broadcast to the thread's list. Repeated scans add
 * duplicates.
 */
class ScanBssidCollector extends BroadcastReceiver {

	final LocationFixThread thread;
	
	ScanBssidCollector ( LocationFixThread thread ) {
		super();
		this.thread = thread;
	}
	
	@Override
	public void onReceive( Context context, Intent intent ) {
	
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> scanResults = wifiMgr.getScanResults();
		if ( scanResults != null ) {
			for ( ScanResult result : scanResults ) {
				if ( result.BSSID != null ) {
					thread.scanBssids.add( result.BSSID );
				}
			}
		}
	}
}
