/*
 * Checks the current Wi-Fi connection once, at construction; when the link is connected, fully
 * associated and tied to a configured network, its SSID and BSSID are kept as access point info.
 * Callers then ask hasAccessPointInfo. checkConnectionAllowed reads and clears a first-run flag in
 * the control table. showUnmanagedConnectionDialog tells the user the connection was not started
 * by the app.
 */
package com.garmevik.uAccess;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.ScanMode;
import com.garmevik.database2.ControlTable;
import com.garmevik.database2.UAccessDatabase;

public class WifiConnectionChecker {

	
	Context context;
    private AccessPointInfo accessPointInfo;
    int networkId;
    boolean checked;
	
	public WifiConnectionChecker(Context context) {

		String threadName = Thread.currentThread().getName();
		this.context = context;

		this.accessPointInfo = null;
		this.networkId = -1;
		this.checked = false;

		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        
        // Without either system service the checker stays empty and hasAccessPointInfo returns
        // false.
        if (connManager == null || wifiManager == null) {
        	return;
        }
        
		NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		// Requires a connected Wi-Fi NetworkInfo and supplicant state COMPLETED, the end of
		// association and authentication; a network id of -1 means no configured network, and then
		// nothing is recorded.
		if (info != null && wifiInfo != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
			SupplicantState state = wifiInfo.getSupplicantState();

			if (state == SupplicantState.COMPLETED){

				int networkId = wifiInfo.getNetworkId();

				if (networkId != -1) {
					String ssid = wifiInfo.getSSID();
					String bssid = wifiInfo.getBSSID();
					
					MacAddress bssidObject = MacAddress.parseOrEmpty(bssid);

					this.accessPointInfo = new AccessPointInfoBuilder(bssidObject, ssid).setAccessMode(ScanMode.Scan).build();
				}
			}
		}
	}

	/**
	 * True only if the control table is supported and reports a first run, in which case the flag
	 * is cleared before returning.
	 */
	public boolean checkConnectionAllowed() {

		boolean allowed = false;

		if (ControlTable.isSupported()) {

			UAccessDatabase database = new UAccessDatabase(context);
			database.openWritable();

			try {
				ControlTable controlTable = new ControlTable(database);

				if ((allowed = controlTable.isFirstRun())) {
					controlTable.clearFirstRun();
				}
			} finally {
				// Closed in finally so the database is released even if a table call throws.
				database.close();
			}
		}

		return allowed;
	}

	public boolean hasAccessPointInfo() {
		return accessPointInfo != null;
	}

	public void showUnmanagedConnectionDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        String ssidName = null;

        if (accessPointInfo != null) {
            ssidName = accessPointInfo.getSsid();
        }

		// A fixed title is used when there is no access point info or its SSID is null or empty.
		alertDialog.setTitle((ssidName != null && ssidName.length() > 0) ? ssidName : "Unknown Access Point");

		StringBuilder message = new StringBuilder();
		message.append("You are currently connected to a WiFi Access Point but the connection was not initiated by the uAccess application.");
		message.append("\n\n");
		message.append("If you wish to have uAccess connect to this access point automatically in the future, ");
		message.append("you will need to select the \"Scan / Connect\" feature and connect to this access point manually one time. ");
		message.append("\n\n");
		message.append("uAccess will then be able to automatically connect to this access point in the future.");

		alertDialog.setMessage(message.toString());
		alertDialog.setPositiveButton("OK", new DismissClickListener(this));
        alertDialog.show();
	}
}
