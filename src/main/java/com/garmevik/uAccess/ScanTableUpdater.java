/*
 * Rebuilds a WifiAccessPointManager's table of visible access points after each scan; other
 * broadcast actions are ignored. Every ScanResult becomes an AccessPointInfo with only its MAC
 * address, SSID, signal level and capabilities, keyed by that MacAddress. The owner's
 * onScanResultsAvailable runs after every scan broadcast, even one with no results.
 */
package com.garmevik.uAccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.util.Logger;

import java.util.List;

/**
 * On each scan-results broadcast, rebuilds the owner's table and wakes one thread waiting on
 * scanLock.
 */
class ScanTableUpdater extends BroadcastReceiver{
    final WifiAccessPointManager owner;

    ScanTableUpdater(WifiAccessPointManager owner)
    {
        this.owner = owner;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            // The table is replaced, not cleared, so a reader still holding the old table is
            // unaffected. When results are null, the owner is left with an empty table.
            owner.apTable = new APTable();
            // Get current list of (visible) access pointsList
            List<ScanResult> scanResults = owner.wifiManager.getScanResults();

            if (scanResults != null) {
                // Use loop to convert to tabulated hashed values for quick lookup.
                for (ScanResult scanResult : scanResults) {
                    String capabilities = scanResult.capabilities;
                    // An empty capabilities string is stored as openSecurity, so later checks see
                    // an explicit value.
                    if (capabilities.equals(""))
                        capabilities = WifiAccessPointManager.openSecurity;

                    // The same MacAddress object feeds the builder and serves as the map key, so
                    // lookups must use an equal MacAddress.
                    MacAddress mac = MacAddress.parse(scanResult.BSSID);
                    AccessPointInfoBuilder infoBuilder = new AccessPointInfoBuilder(mac, scanResult.SSID);
                    // level is the RSSI in dBm and is stored as it is. Only RSSI and capabilities
                    // are set, so the other fields keep the builder defaults, such as access mode
                    // Scan and no location.
                    AccessPointInfo apInfo = infoBuilder.setRssi(scanResult.level).setCapabilities(capabilities).build();
                    // Keyed by BSSID. A duplicate BSSID in one scan overwrites the earlier entry.
                    owner.apTable.put(mac, apInfo);
                }

            } else {
                Logger.error(owner.threadName, "Scan Results are NULL!");
            }

            // Notify the client that fresh data is available. Runs even when results were null,
            // so a waiting thread is still released; the flag keeps a notify that comes before
            // the wait from being lost.
            owner.onScanResultsAvailable();
        }
    }
}
