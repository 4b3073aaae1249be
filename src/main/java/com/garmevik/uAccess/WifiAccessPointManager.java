/*
 * Wraps the Android WifiManager for this app: it switches the radio on or off, runs access point
 * scans, and adds, updates, enables, disables or removes saved network entries. A scan registers
 * scanReceiver, which is built around this manager, and calls startScan. It then blocks on
 * scanLock until onScanResultsAvailable sets scanComplete and notifies, and returns whatever
 * apTable holds at that point. A clone of each non-null scan table replaces the static
 * cachedAPTable. Saved-network changes and connection reads are serialized on networkLock.
 * removeUAccessNetworks and forgetBssid consult the uAccess database to decide which WifiManager
 * entries belong to uAccess.
 */
package com.garmevik.uAccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.garmevik.database2.UAccessDatabase;
import com.garmevik.database2.AccessPointTable;
import com.garmevik.database2.ControlTable;
import com.garmevik.util.Logger;
import com.garmevik.exceptions.InvalidValueException;
import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.ConnectAttempt;
import com.garmevik.datatypes.ScanMode;
import com.garmevik.datatypes.CacheRemoval;
import com.garmevik.datatypes.SecurityMode;

import java.util.List;
import java.util.ListIterator;

/**
 * Three separate monitors are used: scanLock for the scan handshake, tableLock for replacing the
 * cached table, and networkLock for WifiManager configuration edits; none of them is held while
 * another is taken.
 */
public class WifiAccessPointManager
{
    //-------------------
    //  Externals access constants
    //-------------------
    public static String openSecurity = "[open]";       // Security value for open (no security) networks

    /**
     * Set to the creating thread's name, and overwritten by connectTo with its caller's name, so
     * log lines from every later method carry the name of whichever thread last called connectTo.
     */
    String                threadName          = Thread.currentThread().getName();

    //-------------------
    //  Member variables
    //-------------------
    private Context       appContext          = null;
    /**
     * Looked up once in the constructor from WIFI_SERVICE; some methods check it for null before
     * use and others call it directly.
     */
    WifiManager           wifiManager         = null;           // Global android object
    /**
     * Static, so all instances share one cached table; it holds a clone of the most recent
     * non-null scan result and is only replaced, under tableLock, in scan.
     */
    private static APTable  cachedAPTable   = null;
    /**
     * Package-private monitor for the scan handshake; performScan waits on it and
     * onScanResultsAvailable notifies it.
     */
    Object                scanLock            = new Object();
    /**
     * Guards only the replacement of cachedAPTable.
     */
    private Object        tableLock           = new Object();
    /**
     * Package-private result table of the current scan; performScan nulls it before starting and
     * returns whatever it holds once the wait ends, so the table must be in place before
     * onScanResultsAvailable is called for performScan to see it.
     */
    APTable               apTable             = null;
    /**
     * Serializes forgetNetwork, disableNetwork, connectTo and getCurrentConnection so
     * configuration edits and saveConfiguration calls from different threads do not interleave.
     */
    private Object        networkLock         = new Object();
    /**
     * Written under scanLock by onScanResultsAvailable and resetScanComplete; performScan checks
     * it before waiting so a result that arrives before the wait starts is not missed, and clears
     * it after a completed scan.
     */
    private boolean       scanComplete        = false;

    /**
     * One receiver instance is reused: performScan registers it at the start of each scan and
     * unregisters it in a finally block, so it is registered only while a scan is pending.
     */
    private BroadcastReceiver scanReceiver   = new ScanTableUpdater(this);


    /**
     * Needs a Context that can resolve WIFI_SERVICE, read system settings, register receivers and
     * open the uAccess database.
     */
    public WifiAccessPointManager (Context app_context)
    {
        // Kept for settings lookups, receiver registration and database access in later calls.
        appContext  = app_context;

        // Get an instance of Wifi manager (Global android object)
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Static helper usable without an instance; returns null when the context yields no
     * WifiManager instead of throwing.
     */
    public static WifiInfo getConnectionInfo(Context context)
    {
        WifiManager wifi_manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifi_manager != null ? wifi_manager.getConnectionInfo() : null;
    }

    /**
     * Always forces the radio on first, so it returns null both when the radio cannot be enabled
     * and when the scan produced no table.
     */
    public APTable scanAccessPoints()
    {
        return scan(true);
    }

    /**
     * Reports only the enabled flag; the enabling and disabling transition states also count as
     * disabled here.
     */
    public boolean isWifiDisabled()
    {
        return !wifiManager.isWifiEnabled();
    }

    /**
     * Returns false only when airplane mode is on and its radio list includes Wi-Fi, for example
     * airplane mode 1 with radios "cell,bluetooth,wifi" gives false, while "cell,bluetooth" gives
     * true.
     */
    public boolean isWifiAllowed()
    {
        try
        {
            // getInt throws SettingNotFoundException when the setting is absent, which the catch
            // below maps to "allowed".
            int airplaneMode = Settings.System.getInt(appContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
            // Any value other than exactly 1 is read as airplane mode off.
            if (airplaneMode != 1)
                return true;

            // Airplane mode is on here. If wifi is among the radios it turns off, wifi is not allowed.
            String available_radios = Settings.System.getString(appContext.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS);
            // Plain substring test on the radio list string, so the Wi-Fi radio name only has to
            // appear somewhere in it.
            if (available_radios.contains(Settings.Global.RADIO_WIFI) == true)
                return false;
            else
                return true;

        }
        catch (Settings.SettingNotFoundException e)     // If exception, status is treated as Airplane mode was off.
        {
            return true;
        }
    }

    /**
     * Returns the result of setWifiEnabled, or false without touching the radio when enabling is
     * not allowed. With wait_for_complete it polls every 10 ms with no upper bound, so the caller
     * stays blocked until the radio reports exactly the requested state.
     */
    public boolean setWifiState(boolean state, boolean wait_for_complete)
    {
        // Only enabling is gated on airplane mode; a disable request always goes through to
        // WifiManager.
        if (state == true  &&  !isWifiAllowed())
            return false;

        // Captured before the request so an enable of an already-on radio is logged as such and is
        // not recorded as an enable duration.
        boolean was_enabled = wifiManager.isWifiEnabled();
        // Elapsed time is measured from before setWifiEnabled, so it includes the time of that
        // call as well as the polling.
        long start_time  = System.currentTimeMillis();
        boolean status = wifiManager.setWifiEnabled(state);
        long elapsed;
        // Only a failed enable is logged; a rejected disable returns false silently.
        if (status == false  &&  state == true)
            Logger.warn(threadName, "<Failed to enable WiFi!>");

        // No waiting happens when the request was rejected, so a false return never blocks.
        if (status == true  &&  wait_for_complete == true)
        {
            if (state == true)                  // Action was Enable?
            {
                do
                {
                    try
                    {
                        // An interrupt is swallowed and polling continues, so interrupting the
                        // thread does not end the wait.
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e) {}
                }
                while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED);

                elapsed = System.currentTimeMillis() - start_time;
                if (was_enabled)
                    Logger.debug(threadName, "<WiFi Enable took ", Long.toString(elapsed), " ms. (Already Enabled)>");
                else
                {
                    // Records the duration only for a real off-to-on transition and only when
                    // ControlTable reports support, e.g. a 420 ms enable from off is stored, while
                    // the same call on an already-on radio is only logged.
                    if (ControlTable.isSupported() == true)
                        recordEnableTime(elapsed);
                    Logger.debug(threadName, "<WiFi Enable took ", Long.toString(elapsed), " ms.>");
                }
            }
            else        // Action was Disable
            {
                do
                {
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e) {}
                }
                while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED);

                elapsed = System.currentTimeMillis() - start_time;
                // A disable of a radio that was already off still waits but logs nothing.
                if (was_enabled)
                    Logger.debug(threadName, "<WiFi Disable took ", Long.toString(elapsed), " ms.>");
            }
        }

        return status;
    }

    /**
     * Opens its own writable database for each recorded value and closes it in finally, so the
     * handle is released even if the insert throws.
     */
    private void recordEnableTime(long enable_duration_ms)
    {
        UAccessDatabase ap_db = new UAccessDatabase(appContext);
        ap_db.openWritable();
        try
        {
            new ControlTable(ap_db).addWifiEnable(enable_duration_ms);
        }
        finally
        {
            ap_db.close();
        }
    }

    //------------------------------------------------------------------------------------------------------
    //  NAME: scan
    //
    //  DESCRIPTION: Turns on the WiFi Adapter, if required, and perform an access point scan.
    //------------------------------------------------------------------------------------------------------
    private APTable scan(boolean force_wifi_enable)
    {
        try
        {
            // Enable the WiFi adapter if required.
            if (force_wifi_enable && isWifiDisabled())
            {
                // Waits for the radio to report enabled so startScan is not issued to a radio
                // still coming up; if enabling fails, no scan runs and null is returned.
                if (setWifiState(true, true) == false)       // Attempt to enable it.
                    return null;
            }
            // performScan already stores its result in apTable; assigning here keeps the field and
            // the return value identical.
            apTable = performScan();

            // A failed or interrupted scan leaves the previous cached table untouched.
            if (apTable != null)
            {
                synchronized(tableLock)                         // Atomically update the cached AP table.
                {
                    // A clone is cached so the next performScan, which nulls and refills apTable,
                    // cannot change the cached copy.
                    cachedAPTable = (APTable) apTable.clone();  // Make a copy of the table for caching.
                }
            }
        }
        finally
        {
        }

        return apTable;
    }

    //------------------------------------------------------------------------------------------------------
    //  NAME: performScan
    //
    //  DESCRIPTION: This method will initiate an AP scan and return a table with all AP's found during the
    //               scan.  A receiver is registered to receive and handle the Scan Completion event.
    //
    //-------------------------------------------------------------------------------------------------------
    private APTable performScan()
    {
        // An aborted scan that got no results broadcast returns null, not the last scan's table.
        apTable = null;
        // Register a broadcast receiver to get scan results.
        appContext.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // The finally below unregisters the receiver on every exit, including the early return
        // when startScan fails.
        try
        {
            // Request WiFi Manager to perform an active scan.
            if (wifiManager.startScan() == false)
            {
                Logger.warn(threadName, "WiFi Manager Failed to start the AP Scan!");
                // Returns before waiting, so a refused scan never blocks; apTable was already
                // nulled, so callers see no stale results.
                return null;
            }

            // Wait for the scan results to be available.
            synchronized(scanLock)
            {
                // The flag check and the wait happen under the same lock that
                // onScanResultsAvailable takes, so a notify cannot slip in between the check and
                // the wait.
                try
                {
                    // A single wait with no loop: an interrupt or any other wakeup ends it even if
                    // scanComplete is still false, and apTable is then returned as it stands.
                    if (!scanComplete)
                        scanLock.wait();
                }
                catch (InterruptedException e)
                {
                    // Interrupted while waiting; scanComplete stays as it is.
                }
            }
        }
        finally
        {
            // Unregistering here means results broadcast after the wait ends are no longer
            // delivered to this manager until the next scan registers again.
            appContext.unregisterReceiver(scanReceiver);     // Scan completed, so unregister the scan receiver.
        }

        // A completed scan resets the flag and keeps the table the receiver filled.
        if (scanComplete)
        {
            // Clearing the flag makes the next performScan wait for a fresh broadcast instead of
            // returning at once.
            scanComplete = false;
        }
        // Null when startScan failed, or when the wait ended without the table being set.
        return apTable;
    }

    //------------------------------------------------------------------------------------------------------
    //  NAME: onScanResultsAvailable
    //
    //  DESCRIPTION: Implements a callback that ScanTableUpdater will call after receiving Scan Results.
    //------------------------------------------------------------------------------------------------------
    public void onScanResultsAvailable()
    {
        // Takes scanLock so the flag write and the notify pair with the check-then-wait in
        // performScan.
        synchronized(scanLock)
        {
            scanComplete  = true;
            // notify wakes one waiter only; one performScan waits per scan.
            scanLock.notify();
        }
    }

    //------------------------------------------------------------------------------------------------------
    //  NAME: resetScanComplete
    //
    //  DESCRIPTION: Forces this object back to a pre-scan state.
    //------------------------------------------------------------------------------------------------------
    public void resetScanComplete()
    {
        // Clears a completion that arrived with no scan waiting, so the next performScan blocks
        // for its own results instead of consuming the stale flag.
        synchronized(scanLock)
        {
            scanComplete  = false;
        }
    }

    //------------------------------------------------------------------------------------------------------
    //  NAME: forgetNetwork
    //
    //  DESCRIPTION: Try and forget that we've connected to the indicated network.
    //------------------------------------------------------------------------------------------------------
    public boolean forgetNetwork(int networkId)           //  Return value indicates whether or not network was successfully forgotten.
    {
        // Stays false for negative IDs such as the -1 of a failed addNetwork or of a disconnected
        // WifiInfo.
        boolean result = false;

        synchronized(networkLock)
        {
            if (networkId >= 0)
            {
                wifiManager.removeNetwork(networkId);
                // The result reflects only saveConfiguration; the return value of removeNetwork is
                // not checked.
                result = wifiManager.saveConfiguration();
            }
        }

        return result;
    }

    //------------------------------------------------------------------------------------------------------
    //  NAME: disableNetwork
    //
    //  DESCRIPTION: Tries to disable the indicated network from WifiManager.
    //               Returns value indicates whether or not the network was successfully disabled.
    //------------------------------------------------------------------------------------------------------
    public boolean disableNetwork(int netid)
    {
        // Stays false for negative IDs, so a disconnected network ID of -1 is a no-op.
        boolean      result = false;

        synchronized(networkLock)
        {
            if (netid >= 0)
            {
                wifiManager.disableNetwork(netid);
                // As in forgetNetwork, only the save result is returned; disableNetwork's own
                // result is ignored.
                result = wifiManager.saveConfiguration();
            }
        }

        return result;
    }

    //-----------------------------------------------------------
    //  NAME: findExistingConfig
    //
    //  DESCRIPTION: Try to find an existing config in the
    //               Wi-Fi stack for the specified network.
    //-----------------------------------------------------------
    private WifiConfiguration  findExistingConfig(String bssidString, String ssidString)
    {
        // Searches in three tiers, from most to least specific: BSSID plus SSID, then BSSID alone,
        // then SSID with no BSSID. For BSSID aa:bb:cc:dd:ee:ff and SSID Cafe, an entry with that
        // BSSID but SSID Lobby is chosen before an entry named Cafe without a BSSID.
        WifiConfiguration newConfig = null;

        // May be null, for example while the radio is off; each helper below returns null for a
        // null list.
        List<WifiConfiguration>  currentConfigs = wifiManager.getConfiguredNetworks();
        newConfig = findConfigByBssidAndSsid(currentConfigs, bssidString, ssidString);

        if (newConfig != null)
        {
            Logger.info(threadName, "          Found existing WiFi Manager entry for this SSID:[", newConfig.SSID, "] and BSSID:[", newConfig.BSSID, "] NetID=", Integer.toString(newConfig.networkId));
        }
        else
        {
            newConfig = findConfigByBssid(currentConfigs, bssidString);

            if (newConfig != null)
                Logger.info(threadName, "          Found existing WiFi Manager entry for this BSSID:[", newConfig.BSSID, "] with different SSID:[", newConfig.SSID, "] (expected [", ssidString, "]) NetID=", Integer.toString(newConfig.networkId));
            else
            {
                newConfig = findConfigBySsid(currentConfigs, ssidString);

                if (newConfig != null)
                    Logger.info(threadName, "          Found existing WiFi Manager entry for this SSID:[", newConfig.SSID, "] w/No BSSID. NetID=", Integer.toString(newConfig.networkId));
            }
        }

        return newConfig;
    }

    //-----------------------------------------------------------
    //  NAME: findConfigByBssidAndSsid
    //
    //  DESCRIPTION: Iterate through the configuration list,
    //               and return the one that matches BSSID and SSID.
    //-----------------------------------------------------------
    private WifiConfiguration findConfigByBssidAndSsid(List configs, String bssidString, String ssidString)
    {
        // Returns the first entry whose BSSID and quoted SSID both match, or null when any input
        // is null or nothing matches.
        WifiConfiguration config = null;

        if (configs != null  &&  bssidString != null  &&  ssidString != null)
        {
            // WifiConfiguration stores SSIDs in double quotes, so Cafe is compared as "Cafe" with
            // the quotes included.
            String quotedSsid = "\"" + ssidString + "\"";
            ListIterator  iconfigs = configs.listIterator();

            if (iconfigs != null)
            {
                while (iconfigs.hasNext())
                {
                    WifiConfiguration  thisConfig = (WifiConfiguration) iconfigs.next();
                    // Entries lacking either field are skipped rather than compared.
                    if (thisConfig != null  &&  thisConfig.BSSID != null  &&  thisConfig.SSID != null)
                    {
                        // Both comparisons ignore case, so a BSSID in upper-case hex matches the
                        // same address in lower case.
                        if (thisConfig.BSSID.equalsIgnoreCase(bssidString)  &&  thisConfig.SSID.equalsIgnoreCase(quotedSsid))
                        {
                            config = thisConfig;
                            break;
                        }
                    }
                }
            }
        }
        return config;
    }

    //-----------------------------------------------------------
    //  NAME: findConfigByBssid
    //
    //  DESCRIPTION: Iterate through the configuration list,
    //               and return the one that matches BSSID only.
    //-----------------------------------------------------------
    private WifiConfiguration findConfigByBssid(List configs, String bssidString)
    {
        // Returns the first entry whose BSSID matches regardless of its SSID, or null.
        WifiConfiguration config = null;

        if (configs != null  &&  bssidString != null)
        {
            ListIterator  iconfigs = configs.listIterator();

            if (iconfigs != null)
            {
                while (iconfigs.hasNext())
                {
                    WifiConfiguration  thisConfig = (WifiConfiguration) iconfigs.next();
                    if (thisConfig != null  &&  thisConfig.BSSID != null)
                    {
                        if (thisConfig.BSSID.equalsIgnoreCase(bssidString))
                        {
                            config = thisConfig;
                            break;
                        }
                    }
                }
            }
        }
        return config;
    }

    //-----------------------------------------------------------
    //  NAME: findConfigBySsid
    //
    //  DESCRIPTION: Iterate through the configuration list,
    //               and return the one that matches SSID and has
    //               an empty (or zero length) BSSID.
    //-----------------------------------------------------------
    private WifiConfiguration  findConfigBySsid(List configs, String ssidString)
    {
        // Returns the first entry with the quoted SSID and no BSSID, or null.
        WifiConfiguration config = null;

        if (configs != null  &&  ssidString != null)
        {
            String quotedSsid  = "\"" + ssidString + "\"";
            ListIterator  iconfigs = configs.listIterator();

            if (iconfigs != null)
            {
                while (iconfigs.hasNext())
                {
                    WifiConfiguration  thisConfig = (WifiConfiguration) iconfigs.next();
                    if (thisConfig != null  &&  thisConfig.SSID != null)
                    {
                        if (thisConfig.SSID.equalsIgnoreCase(quotedSsid))
                        {
                            // Entries bound to some BSSID are skipped, so this tier never reuses
                            // an entry tied to a different access point.
                            if (thisConfig.BSSID == null  ||  thisConfig.BSSID.length() == 0)
                            {
                                config = thisConfig;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return config;
    }

    //-----------------------------------------------------------
    //  NAME: applySecurity
    //
    //  DESCRIPTION: Try to add the specified security mode
    //               to the specified wifi configuration.
    //-----------------------------------------------------------
    private void applySecurity(WifiConfiguration newConfig, String bssidString, String securityType, String password)
    {
        // The mode is picked by substring. WPA is tested first, so a string naming both WPA and
        // WEP gets WPA. Anything naming neither, including "[open]", is configured as open.
        if (securityType.contains("WPA"))
        {
            Logger.debug(threadName, "          Connection to [", bssidString, "] will use: ", "WPA", " security");

            // Pre-shared-key WPA, accepting both TKIP and CCMP for pairwise and group ciphers.
            newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            newConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

            // Wrapping the passphrase in quotes marks it as an ASCII passphrase rather than a hex
            // key, per the WifiConfiguration convention.
            newConfig.preSharedKey  = "\"" + password + "\"";
            newConfig.status = WifiConfiguration.Status.ENABLED;
        }
        else
            if (securityType.contains("WEP"))
            {
                Logger.debug(threadName, "          Connection to [", bssidString, "] will use: ", "WEP", " security");

                // WEP uses key management NONE; the static key is supplied through wepKeys below.
                newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                newConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                newConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                newConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                newConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

                // The key goes in slot 0, quoted so it is read as ASCII.
                newConfig.wepKeys[0]    = "\"" + password + "\"";
                // The transmit key index must point at the slot that was filled.
                newConfig.wepTxKeyIndex = 0;
                newConfig.status        = WifiConfiguration.Status.ENABLED;
            }
            else      // No security (plain text)
            {
                Logger.debug(threadName, "          Connection to [", bssidString, "] will use: ", "OPEN", " security");

                // Only allowedAuthAlgorithms is cleared in this branch; every other bitset only
                // has bits added, so an existing entry passed in keeps any bits it already had
                // from an earlier configuration.
                newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                newConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                newConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                newConfig.allowedAuthAlgorithms.clear();
                newConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                newConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                newConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                newConfig.status    = WifiConfiguration.Status.ENABLED;
            }

    }

    //-----------------------------------------------------------
    //  NAME: connectTo()
    //
    //  DESCRIPTION: Tries to connect to the indicated network.
    //               Returns value indicates whether or not the connect action was successfully initiated.
    //-----------------------------------------------------------
    public ConnectAttempt connectTo(AccessPointInfo ap) throws InvalidValueException
    {
        // netId stays -1 and isEnabled stays false if any step inside the lock throws. Those
        // exceptions are logged and swallowed; only InvalidValueException for missing fields
        // reaches the caller. was_added reports whether a new WifiManager entry was created rather
        // than an existing one updated.
        int netId        = -1;
        // Set only when a new WifiManager entry was created, so callers know whether the entry did
        // not exist before.
        boolean was_added = false;
        boolean isEnabled = false;
        // Refreshes the shared threadName so this call's log lines, and those of later calls, name
        // the current thread.
        threadName = Thread.currentThread().getName();

        //----------------------------------------------------
        //  Extract and validate the AP information
        //----------------------------------------------------
        String ssidString     = ap.getSsid();
        // A missing MAC address becomes null here, which the check below turns into an
        // InvalidValueException.
        String bssidString    = ap.getMacAddress() != null ? ap.getMacAddress().toString() : null;
        String securityType   = ap.getCapabilities();
        String password       = ap.getPassphrase();

        if (ssidString == null)
            throw new InvalidValueException(ap, "ssid", ssidString);

        if (bssidString == null)
            throw new InvalidValueException(ap, "bssid", bssidString);

        if (securityType == null)
            throw new InvalidValueException(ap, "security", securityType);

        // Only the exact string "[open]" waives the passphrase; for example "[WPA2-PSK]" with a
        // null passphrase throws, while "[open]" with a null passphrase proceeds to an open
        // configuration.
        if (!securityType.equals(openSecurity)  &&  password == null)     // If security is [open], password is n/a.
            throw new InvalidValueException(ap, "passPhrase", password, "passPhrase cannot be null if security is not null.");

        // Held across lookup, add or update, enable and save, so no other configuration edit can
        // run between finding an entry and saving it.
        synchronized (networkLock)
        {
            try
            {
                // A reused entry may have matched only by BSSID or only by SSID; it is updated in
                // place instead of adding a duplicate.
                WifiConfiguration     newConfig = findExistingConfig(bssidString, ssidString);
                boolean               needUpdate = false;
                if (newConfig != null)
                    needUpdate = true;
                else
                    newConfig  = new WifiConfiguration();

                // Overwrites both fields even on a reused entry, so an SSID-only match becomes
                // bound to this BSSID and a BSSID-only match takes the new SSID.
                newConfig.BSSID = bssidString;
                newConfig.SSID  = "\"" + ssidString + "\"";

                applySecurity(newConfig, bssidString, securityType, password);

                if (needUpdate)
                {
                    Logger.debug(threadName, "          Updating Existing SSID in WiFi Manager: ", ssidString, "   NetID:", Integer.toString(newConfig.networkId));
                    // updateNetwork returns the entry's network ID, or -1 on failure, which then
                    // flows into enableNetwork and the returned ConnectAttempt.
                    netId = wifiManager.updateNetwork(newConfig);
                }
                else
                {
                    netId = wifiManager.addNetwork(newConfig);
                    was_added = true;
                    Logger.debug(threadName, "          Adding New SSID/BSSID to WiFi Manager: ", ssidString, "   NetID:", Integer.toString(netId));
                }

                WifiInfo wifi_info = wifiManager.getConnectionInfo();
                // Only logged; the connect attempt proceeds in this state anyway.
                if (wifi_info.getSupplicantState() == SupplicantState.DORMANT)
                    Logger.error(threadName, "          Supplicant is in DORMANT State. Connect will fail. Attempting to reassociate previous connection.");

                // The true flag asks WifiManager to disable all other saved networks so it
                // associates with this one.
                isEnabled = wifiManager.enableNetwork(netId, true);
                // The save result is not checked; isEnabled alone reports success.
                wifiManager.saveConfiguration();

                Logger.info(threadName, "          Initiating connection to BSSID:[", bssidString, "]  Enable:", Boolean.toString(isEnabled), " netId:[", Integer.toString(netId), "]");
            }
            catch (Exception e)
            {
                // Any runtime failure in the steps above ends here, leaving whatever netId and
                // isEnabled held at that point.
                Logger.error(threadName, "          Exception attempting to connect to network.");
            }
        }

        // isEnabled true means the connect was started, not that the link is up; isConnected
        // reports that later.
        return new ConnectAttempt(isEnabled, netId, was_added);
    }

    //-----------------------------------------------------------
    //  NAME: getCurrentConnection()
    //
    //  DESCRIPTION: Wrapper around WifiManager.getConnectionInfo()
    //               call that protects us against a race.
    //-----------------------------------------------------------
    public WifiInfo getCurrentConnection()
    {
        WifiInfo info = null;
        synchronized (networkLock)
        {
            // Returns null rather than throwing when no WifiManager was obtained.
            if (wifiManager != null)
                info = wifiManager.getConnectionInfo();
        }
        return info;
    }

    //-----------------------------------------------------------
    //  NAME: getCurrentAccessPoint()
    //
    //  DESCRIPTION: Returns the BSSID and SSID of the current AP
    //               connection.  Both may be null if currently
    //               disconnected.
    //-----------------------------------------------------------
    public AccessPointInfo getCurrentAccessPoint()
    {
        WifiInfo    wifi_info   = getCurrentConnection();
        MacAddress bssid       = null;
        Integer      rssi       = null;
        String       ssid       = null;

        // Without connection info, bssid, ssid and rssi all stay null.
        if (wifi_info != null)
        {
            String bssidStr  = wifi_info.getBSSID();
            // A null BSSID string, as when not associated, leaves bssid null instead of being
            // parsed.
            bssid = bssidStr != null ? MacAddress.parse(bssidStr) : null;
            ssid  = wifi_info.getSSID();
            // Boxed from the int returned by getRssi; it stays null only when there was no
            // connection info at all.
            rssi  = wifi_info.getRssi();
            int   net_id = wifi_info.getNetworkId();

            Logger.debug(threadName, "              Currently connected to AP with Net ID=", Integer.toString(net_id));
        }

        // Always returns an object, built from possibly null bssid and ssid, so callers test its
        // fields rather than the reference.
        AccessPointInfo ap = new AccessPointInfoBuilder(bssid, ssid).build();
        // RSSI is set after building because the builder takes only BSSID and SSID.
        ap.setRssi(rssi);
        return ap;
    }

    //-----------------------------------------------------------
    //  NAME: isConnected()
    //-----------------------------------------------------------
    public boolean isConnected()
    {
        boolean               is_connected = false;
        WifiInfo              info         = getCurrentConnection();
        SupplicantState       supp_state;

        // Network ID -1 means no saved network is associated, so the supplicant state is not
        // consulted.
        if (info != null  &&  info.getNetworkId() != -1)
        {
            supp_state = info.getSupplicantState();

            // Counts in-progress states such as authenticating or obtaining an address as
            // connected, so this can be true before an IP address is assigned.
            if (isConnectedState(supp_state))
            {
                is_connected = true;
                // The link speed is read only for the log line.
                String speed = Integer.toString(info.getLinkSpeed());
                Logger.info(Thread.currentThread().getName(), "*** Connected To [", info.getSSID(), "] at ", speed, "Mbps ***");
            }
        }

        return is_connected;
    }

    //----------------------------------------------------------------
    // Maps the supplicant state to a NetworkInfo.DetailedState and
    // treats authenticating, connecting, obtaining an IP address and
    // connected as connected states.
    //----------------------------------------------------------------
    private boolean isConnectedState(SupplicantState state)
    {
        // Converts the supplicant state to a NetworkInfo.DetailedState; only the four
        // in-progress-or-done states return true.
        switch (WifiInfo.getDetailedStateOf(state))
        {
            case IDLE:
            case SCANNING:
                    return false;
            case AUTHENTICATING:
            case CONNECTING:
            case OBTAINING_IPADDR:
            case CONNECTED:
                    return true;
            case DISCONNECTED:
            case DISCONNECTING:
            case FAILED:
            case SUSPENDED:
                    return false;
        }

        // Any detailed state not listed above also counts as not connected.
        return false;
    }

    //-----------------------------------------------------------
    //  NAME: getScanResults()
    //-----------------------------------------------------------
    public List getScanResults()
    {
        // Returns WifiManager's last stored results directly; it does not start a scan or touch
        // apTable.
        return wifiManager.getScanResults();
    }

    //-----------------------------------------------------------
    //  NAME: startScan()
    //-----------------------------------------------------------
    public boolean startScan()
    {
        // Starts a scan without registering scanReceiver or waiting, so performScan and
        // onScanResultsAvailable are not involved.
        return wifiManager.startScan();
    }

    //-----------------------------------------------------------
    //  NAME: disableOtherNetworks()
    //
    //  DESCRIPTION: Disables every network in the preferred list
    //               except the one we're currently connected to.
    //-----------------------------------------------------------
    public void disableOtherNetworks()
    {
        Logger.info(threadName, "Disabling all configured networks except the currently connected network.");
        // Loop through configured endpoints and disable all but our connected endpoint (both give us the network id)
        if (wifiManager != null)
        {
            // When nothing is associated this ID is -1, which no saved entry carries, so every
            // entry gets disabled.
            int currentNetId = wifiManager.getConnectionInfo().getNetworkId();
            List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
            // The list is null while the radio is off.
            if (configList != null && configList.size() > 0) {
                ListIterator<WifiConfiguration> i = configList.listIterator();
                if (i != null) {
                    while (i.hasNext()) {
                        WifiConfiguration wc = i.next();
                        if (wc != null) {
                            if (wc.networkId != currentNetId) {
                                Logger.debug(threadName, "  Disabling WifiConfig (w/BSSID) SSID [", wc.SSID, "])");
                                // Disables without removing, so the entries stay saved and
                                // enableAllNetworks can turn them back on.
                                wifiManager.disableNetwork(wc.networkId);
                            }
                        }
                    }
                }
            }
            // Saves even when the list was null or empty, which then writes an unchanged
            // configuration.
            wifiManager.saveConfiguration();
        } else {
            // Reached only when no WifiManager was obtained, not when the list is empty.
            Logger.warn(threadName, "  No configured networks??");
        }
    }

    //-----------------------------------------------------------
    //  NAME: removeUAccessNetworks()
    //
    //  DESCRIPTION: Removes all uAccess networks from the preferred network list.
    //-----------------------------------------------------------
    public int removeUAccessNetworks()
    {
        Logger.info(threadName, "Removing All UAccess Networks From WiFi Manager");

        // The radio is enabled and waited for first because the configured list is not available
        // while the radio is off.
        if (setWifiState(true, true))
        {
            //---------------------------------------------------
            //  Load cached APs in order to determine their type.
            //---------------------------------------------------
            List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
            if (configList != null)
            {
                UAccessDatabase ap_db = new UAccessDatabase(appContext);
                // Opened read-only: only the cached AP table is read, and all removals go to
                // WifiManager.
                ap_db.openReadable();
                try
                {
                    AccessPointTable ap_table_access = new AccessPointTable(ap_db);
                    // Loads cached APs regardless of security mode, giving a table keyed by MAC
                    // address for the lookups below.
                    APTable ua_ap_table = ap_table_access.loadCachedApsDefault(SecurityMode.DontCare, false);

                    // Loop through the Wifi Manager list of configured networks
                    if (ua_ap_table != null)
                    {
                        for (WifiConfiguration wc : configList) {
                            String bssidStr = wc.BSSID;
                            int netId = wc.networkId;

                            // Seventeen characters is the colon-separated MAC form, six two-digit
                            // hex pairs plus five colons, e.g. aa:bb:cc:dd:ee:ff; anything else is
                            // treated as having no BSSID.
                            if (bssidStr != null && bssidStr.length() == 17) {
                                MacAddress mac_bssid = MacAddress.parse(bssidStr);
                                // Entries whose BSSID is absent from the uAccess table are left in
                                // place.
                                AccessPointInfo uaccess_ap = ua_ap_table.get(mac_bssid);
                                if (uaccess_ap != null) {
                                    // Removal needs both a cached record for this BSSID and an
                                    // access mode reporting uAccess.
                                    if (uaccess_ap.getAccessMode().isUAccess()) {
                                        wifiManager.removeNetwork(netId);
                                        Logger.debug(threadName, "Removed network #", Integer.toString(netId), " SSID:[", wc.SSID, "] BSSID:[", mac_bssid.toString(), "]. Type is uAccess.");
                                    } else
                                        Logger.debug(threadName, "Leaving network #", Integer.toString(netId), " SSID:[", wc.SSID, "]. Type not uAccess:[", uaccess_ap.getAccessMode().toString(), "]");
                                } else
                                    Logger.info(threadName, "Leaving network #", Integer.toString(netId), " SSID:[", wc.SSID, "] Never connected to by uAccess.");
                            } else {
                                String ssidStr = wc.SSID;
                                if (ssidStr == null) {
                                }
                                Logger.info(threadName, "Leaving network #", Integer.toString(netId), " SSID:[", wc.SSID, "] No BSSID so never connected to by uAccess.");
                            }
                        }
                        // Saved only when the database table loaded, so removals above are always
                        // followed by a save.
                        wifiManager.saveConfiguration();
                    }
                }
                finally
                {
                    // Closed in finally so the database is released even if parsing or a lookup
                    // throws.
                    ap_db.close();
                }
            }
        }
        else
            Logger.warn(threadName, "WiFi Radio could not be enabled, so UAccess APs were not removed from the WifiManager cache.");

        // Returns 0 whether or not anything was removed or the radio could be enabled.
        return 0;
    }

    //-----------------------------------------------------------
    //  NAME: enableAllNetworks()
    //
    //  DESCRIPTION: Reenables all disabled networks in the preferred list.
    //-----------------------------------------------------------
    public void enableAllNetworks()
    {
        // Loop through configured endpoints and enable them.
        if (wifiManager != null)
        {
            // The radio must be on because the configured list is not available while it is off.
            if (wifiManager.isWifiEnabled())
            {
                List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
                if (configList.size() > 0)
                {
                    ListIterator<WifiConfiguration> i = configList.listIterator();
                    if (i != null)
                    {
                        while (i.hasNext())
                        {
                            WifiConfiguration wc = i.next();
                            if (wc != null)
                                wifiManager.enableNetwork(wc.networkId, false);
                        }
                    }
                }
                // Saves once after all entries are enabled.
                wifiManager.saveConfiguration();
            }
            else
                Logger.warn(threadName, "The WiFi Radio is currently disabled, so WifiManager networks cannot be enabled.");
        }
    }

    //-----------------------------------------------------------
    //  NAME: getConfigByNetId()
    //
    //  DESCRIPTION: Searches for and returns the Configuration
    //               object which matches the NetId.
    //-----------------------------------------------------------
    public WifiConfiguration getConfigByNetId(int netId)
    {
        WifiConfiguration config = null;

        if (wifiManager != null)
        {
            List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
            if (configList != null && configList.size() > 0) {
                ListIterator<WifiConfiguration> i = configList.listIterator();
                if (i != null) {
                    // The loop stops at the first entry with the ID; null is returned when the
                    // list is null, empty or has no match.
                    while (config == null && i.hasNext()) {
                        WifiConfiguration wc = i.next();
                        if (wc != null) {
                            if (wc.networkId == netId)
                                config = wc;
                        }
                    }
                }
            }
        }

        return config;
    }

    //-----------------------------------------------------------
    //  NAME: logCacheStatus()
    //-----------------------------------------------------------
    public void logCacheStatus()
    {
        if (wifiManager != null)
        {
            List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
            if (configList != null && configList.size() > 0)
            {
                Logger.debug(threadName, "------------- WiFi Manager Network Cache Status -------------");
                ListIterator<WifiConfiguration> i = configList.listIterator();
                if (i != null)
                {
                    // Counts only non-null entries, so the numbering stays consecutive even if the
                    // list holds nulls.
                    int    entry = 0;
                    while (i.hasNext())
                    {
                        WifiConfiguration wc = i.next();
                        if (wc != null)
                        {
                            ++entry;
                            // Status.strings is indexed by the status code, so an entry with
                            // status ENABLED prints that status name.
                            Logger.debug(threadName, "WifiMgr cache Entry #", Integer.toString(entry), ":  ID:", Integer.toString(wc.networkId), "  SSID:[", wc.SSID, "]   Status:", WifiConfiguration.Status.strings[wc.status]);
                        }
                    }
                }
                Logger.debug(threadName, "-------------------------------------------------------------");
            }
            else
                Logger.debug(threadName, "WifiMgr has No cached networks.");
        }
    }

    //-----------------------------------------------------------
    //  NAME: forgetBssid()
    //
    //  DESCRIPTION: Forget the BSSID that was connected, if requested.
    //-----------------------------------------------------------
    public void forgetBssid(String bssid_string, String ssid_string, CacheRemoval remove_action, ScanMode cache_state)
    {
        Logger.info(threadName, "Forgetting the BSSID that was connected: ", bssid_string);

        // Database removal happens only for the two cache-removal actions; the WifiManager entry
        // is handled separately below.
        if (remove_action == CacheRemoval.Remove_From_Cache  ||  remove_action == CacheRemoval.Remove_From_Cache_And_Disconnect)
        {
            UAccessDatabase ap_db = new UAccessDatabase(appContext);
            AccessPointTable ap_table_access = new AccessPointTable(ap_db);

            Logger.info(threadName, "Remove From Cache Network BSSID:", bssid_string);
            // Opened writable because removeEntry deletes the row for this BSSID.
            ap_db.openWritable();
            // -1 means the BSSID has no row in the uAccess table, which is logged as an error and
            // skips deletion.
            int id = ap_table_access.getLocalIdForBssid(bssid_string);
            if (id != -1) {
                if (ap_table_access.removeEntry((long) id) == true) {
                    Logger.info(threadName, "Successfully deleted BSSID: ", bssid_string, " from uAccess DB");
                }
            } else
                Logger.error(threadName, "Could not find BSSID: ", bssid_string, " in uAccess DB for forget operation");
            ap_db.close();
        }

        // The WifiManager entry is forgotten only for cached scan mode, independently of the
        // database removal above.
        if (cache_state.equals(ScanMode.Cached))
        {
            // Uses the same three-tier search as connectTo, so an entry matched only by BSSID or
            // only by SSID can be the one forgotten.
            WifiConfiguration config = findExistingConfig(bssid_string, ssid_string);

            if (config == null)
                Logger.warn(threadName, "Handle case where getConfiguredNetwork() returns null!");
            else
                forgetNetwork(config.networkId);
        }

        // Disconnects last, after both the database and WifiManager entries have been dealt with.
        if (remove_action == CacheRemoval.Remove_From_Cache_And_Disconnect)
            disconnectCurrent();
    }

    //-----------------------------------------------------------
    //  NAME: disconnectCurrent()
    //
    //  DESCRIPTION:  Disconnects from the current network.
    //-----------------------------------------------------------
    public void disconnectCurrent()
    {
        // Uses the locked connection-info wrapper so the read does not overlap a configuration
        // change.
        WifiInfo current_connect = getCurrentConnection();
        int network_id           = current_connect.getNetworkId();

        if (network_id != -1)
        {
            Logger.info(threadName, " Disconnecting Network ID:", Integer.toString(network_id));
            // Disables the current network's entry rather than removing it, so it stays saved but
            // will not be joined until re-enabled.
            disableNetwork(network_id);
        }
        else
            Logger.info(threadName, "No need to disconnect - already disconnected)");
    }



}
