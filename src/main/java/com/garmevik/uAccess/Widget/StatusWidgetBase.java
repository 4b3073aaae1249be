package com.garmevik.uAccess.Widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import com.garmevik.database2.StatusTable;
import com.garmevik.database2.UAccessDatabase;
import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.R;
import com.garmevik.util.CarrierNames;
import com.garmevik.util.Logger;

import java.util.Hashtable;

/**
 * Base implementation of the status widgets. Shows the service status, the network name,
 * the signal strength and a logo reflecting the service state.
 */
public  class StatusWidgetBase extends AppWidgetProvider
{
    // Current state of the widgets
    private static String serviceStatus = "";
    /**
     * These fields are static because the system creates a new provider instance for each
     * broadcast. They last only as long as the process and are shared by all widget subclasses.
     */
    private static String ssid = "";
    /**
     * -1 means no connection type is known; it is set again on loss of connectivity.
     */
    private static int connectionType = -1;
    private static String noServiceText = "No Service";

    // Array for mapping the signal-strength level
    private static int thresholdCount = 10;
    /**
     * Display level 0 to 10. It indexes signalIcons, so thresholdCount must stay one less than
     * signalIcons.length.
     */
    private static int signalLevel = 0;
    /**
     * Last Wi-Fi RSSI seen. It is reset to 0 when the connection changes, so the next reading is
     * processed even if it repeats the old value.
     */
    private static int lastRssi = 0;
    private static float[] rssiThresholds = null;
    /**
     * Lowest RSSI the current rssiThresholds table was built from; a different preference value
     * triggers a rebuild.
     */
    private static int lastThreshold = 0;

    // Current states for service and connectivity
    private static Boolean tosBlockState = null;
    /**
     * null means not yet known. updateViews reloads from the database while any of the three is
     * null, and the handlers always apply the first broadcast.
     */
    private static Boolean runState = null;
    private static Boolean connectState = null;

    // Array for mapping logo files
    private static int[] logoIcons = {
            R.drawable.uaccess_globe_logo_red,
            R.drawable.uaccess_globe_logo_black,
            R.drawable.uaccess_globe_logo,
            R.drawable.uaccess_globe_logo_yellow,
    };
    /**
     * Index into logoIcons set by computeLogoState: 0 not running, 1 running, 2 connected, 3
     * connected and TOS-blocked. The array order must match these values.
     */
    private static int logoState = 0;

    // Array for mapping signal-strength levels to icon files
    private static int[] signalIcons = {
	    R.drawable.ss0t,
	    R.drawable.ss1t,
	    R.drawable.ss2t,
	    R.drawable.ss3t,
	    R.drawable.ss4t,
	    R.drawable.ss5t,
	    R.drawable.ss6t,
	    R.drawable.ss7t,
	    R.drawable.ss8t,
	    R.drawable.ss9t,
	    R.drawable.ss10t,
    };

    /**
     * Static and overwritten by each subclass constructor, so all widget classes log under the tag
     * of the last one constructed.
     */
    protected static String logTag = "uAccessWidget";

    static
    {
        Logger.info(logTag, "**** uAccess Widget Initial Creation ****");
    }

    private Class widgetClass = null;
    private int layoutId;

    /**
    * Constructor. Stores the widget provider class and the layout used for its views.
    * @param widgetClass   The widget provider class.
    * @param layoutId      The layout resource used for the widget views.
    */
    protected StatusWidgetBase(Class widgetClass, int layoutId)
    {
        super();

        this.widgetClass = widgetClass;
        this.layoutId = layoutId;
    }

    /**
     * Looks up the carrier name for a cellular network operator code.
     * @param operator  The cellular network operator code.
     * @return          The carrier name, or "Cell Network" if none is known.
     */
    private static String cleanOperatorName(String operator)
    {
        String carriername = CarrierNames.carrierNameForCode(operator);
        // carrierNameForCode must not return null here; an empty name means the code is unknown.
        if (carriername.length() == 0)
            carriername = "Cell Network";
        return carriername;
    }

    // Cell network operator
    private static String networkOperator = "";

    /**
     * Called to update any instances of the widget.
     * @param context           The context to use.
     * @param appWidgetManager  The widget manager to use.
     * @param appWidgetIds      The identifiers of the widgets to update.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Logger.info(logTag, "onUpdate() called");

        // Reloads all state from the database, replacing values cached from earlier broadcasts,
        // before drawing.
        refreshServiceState(context);
        updateViews(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Called to process each broadcast received by the widget.
     * @param context   The context to use.
     * @param intent    The new intent.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The base class dispatches the standard widget actions to onUpdate, onDeleted and the
        // others before the custom actions below are checked.
        super.onReceive(context, intent);

        if (intent.getAction().equals("com.garmevik.uAccess.SERVICE_STATUS_UPDATE"))
        {
            handleStatusUpdate(context, intent);
        }
        else if (intent.getAction().equals("com.garmevik.uAccess.SSID_UPDATE"))
        {
            // SSID updates are ignored here.
        }
        else if (intent.getAction().equals("com.garmevik.uAccess.TOS_BLOCK_UPDATE"))
        {
            handleTosBlockUpdate(context, intent);
        }
        else if (intent.getAction().equals("com.garmevik.uAccess.SERVICE_RUN_STATE_UPDATE"))
        {
            handleRunStateUpdate(context, intent);
        }
        else if (intent.getAction().equals("com.garmevik.uAccess.CONNECT_STATE_UPDATE"))
        {
            handleConnectStateUpdate(context, intent);
        }
        else if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION))
        {
            handleRssiChanged(context, intent);
        }
        else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            handleConnectivityChange(context, intent);
        }
        else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        {
            handleWifiStateChange(context, intent);
        }
        else
        {
            // Every other action, including the standard widget actions already dispatched above,
            // redraws all widgets from the cached state.
            refreshWidgets(context);
        }
    }

    // ****************************************************************************************
    // The major lifecycle event handlers...
    // ****************************************************************************************
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);

        Logger.info(logTag, "onDeleted() called");
    }

    @Override
    public void onDisabled(Context context)
    {
        super.onDisabled(context);

        Logger.info(logTag, "onDisabled() called");
    }

    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);

        Logger.info(logTag, "onEnabled() called");
    }


    /**
     * Force the widgets to update using the current status.
     * @param context   The context to use.
     */
    protected void refreshWidgets(Context context)
    {
        // Determine if there are any widgets running that we want to update.
        ComponentName provider = new ComponentName(context, widgetClass);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // Finds only widgets of this subclass's provider; an empty array updates nothing.
        int[] appWidgetIds = mgr.getAppWidgetIds(provider);

        updateViews(context, mgr, appWidgetIds);
    }

    /**
    * Return the widget label appropriate for the current context. If we are connected to
    * a Wi-Fi network, use the SSID, otherwise, return the carrier name.
    * @param context   The context to use for the Wi-Fi manager.
    * @return  The current SSID when connected to a Wi-Fi network, otherwise the name of
    *          the Cell Carrier.
    */
    private String getCurrentSsid(Context context)
    {
        String retval = "";
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // A negative network ID means the device is not associated with a Wi-Fi network, so the
        // carrier name is shown instead.
        if (wifiInfo.getNetworkId() < 0)
            retval = getCellOperatorName(context);
        else
            retval = wifiInfo.getSSID();
        return retval;
    }

    /**
    * Determine the Cell Operator (aka Carrier) name.
    * @return  The Network Operator name as reported by the Android Telephony service,
    *          or the carrier name for the operator code if that name is empty.
    */
    private String getCellOperatorName(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        String disp = telephonyManager.getNetworkOperatorName();
        String code = telephonyManager.getNetworkOperator();
        // Remembers the latest operator code in the static networkOperator field.
        if (!networkOperator.equals(code))
        {
            networkOperator = code;
        }
        int phoneType = telephonyManager.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_CDMA)
        {
        }
        // When the telephony name is empty, falls back to the code-based lookup and then to "Cell
        // Network".
        if (disp.length() == 0)
            disp = cleanOperatorName(code);
        return disp;
    }

    /**
    * Called internally when a signal strength update has occurred. Unless the threshold
    * data changes based on AppPreferences, this method only creates the "rssiThreshold"
    * array the first time through. It then uses it for all successive calls.
    * @param context       The context to use.
    * @param lowestRssi    The lowest RSSI value that is considered valid.
    */
    private void updateThresholds(Context context, int lowestRssi)
    {
        // Calculate the threshold limits
        if (rssiThresholds == null)
            rssiThresholds = new float[thresholdCount];

        // Spreads thresholdCount values evenly from lowestRssi up to -50 dBm. With lowestRssi =
        // -90: delta = 40 / 9 ≈ 4.44, giving -90, -85.56, ..., -54.44, -50.
        float coverHigh = -50.0f;
        float coverLow = lowestRssi;
        float deltaTotal = coverHigh - coverLow;
        float delta = deltaTotal / (thresholdCount - 1);
        float threshold = coverLow;
        // The array is allocated once and refilled in place on each rebuild.
        for (int i = 0; i < thresholdCount; i++)
        {
            rssiThresholds[i] = threshold;
            threshold = threshold + delta;
        }
    }

    /**
    * Convert an RSSI value to a Signal-Strength Level value (the display level) in the range
    * 0 to 10.
    * @param rssi  The RSSI value to convert.
    * @return  The display level, an integer from 0 to 10.
    */
    private int rssiToLevel(int rssi)
    {
        int level = 0;
        if (rssiThresholds != null)
        {
            int i;
            for (i = 0; i < thresholdCount; i++)
            {
                // The thresholds ascend, so the level becomes the count of thresholds strictly
                // below rssi. With the -90 table, -90 gives 0, -70 gives 5, and anything above -50
                // gives 10.
                if (rssi > rssiThresholds[i])
                    level = i + 1;
            }
        }
        return level;
    }

    /**
    * Reads the disconnect threshold (in dBm) from the application preferences.
    * @param context   The context to use.
    * @return The disconnect threshold in dBm.
    */
    private int getDisconnectThreshold(Context context)
    {
        AppPreferences prefs = new AppPreferences(context);
        // The disconnect threshold is what the rest of the class uses as the lowest RSSI in
        // dBm.
        return prefs.getDisconnectThreshold();
    }

    /**
    * Called internally when a Service Status Update message is received.
    * @param context   The context to use.
    * @param intent    The broadcast message.
    */
    private void handleStatusUpdate(Context context, Intent intent)
    {
        String status = intent.getStringExtra("com.garmevik.uAccess.CurrentStatus");
        Logger.info(logTag, "New Widget Status: [", status, "]");
        // Stored even when unchanged; every status message redraws the widgets.
        serviceStatus = status;
        refreshWidgets(context);
    }

    /**
    * Called internally when a TOS Block Update message is received.
    * @param context   The context to use.
    * @param intent    The broadcast message.
    */
    private void handleTosBlockUpdate(Context context, Intent intent)
    {
        // A missing extra counts as blocked.
        boolean blocked = intent.getBooleanExtra("com.garmevik.uAccess.CurrentTosBlockState", true);
        Logger.info(logTag, "TosBlockState: ", Boolean.toString(blocked));
        // An unchanged value skips the redraw; the first message always applies because the state
        // starts as null.
        if (tosBlockState != null && blocked == tosBlockState)
            return;
        tosBlockState = blocked;
        refreshWidgets(context);
    }

    /**
    * Processes the "SERVICE_RUN_STATE_UPDATE" broadcast intent.
    * If the new run state differs from the value held in the static "runState",
    * the state is updated and the widgets refreshed (which will update the widget state based
    * on the new run state.)
    * @param context   The context to use.
    * @param intent    The broadcast message.
    */
    private void handleRunStateUpdate(Context context, Intent intent)
    {
        // A missing extra counts as not running.
        boolean isRunning = intent.getBooleanExtra("com.garmevik.uAccess.CurrentRunState", false);
        Logger.info(logTag, "SvcRunState: ", Boolean.toString(isRunning));
        if (runState != null && isRunning == runState)
            return;
        runState = isRunning;
        refreshWidgets(context);
    }

    /**
    * Processes the "CONNECT_STATE_UPDATE" broadcast intent.
    * If the new connection state differs from the value held in the static "connectState",
    * the state is updated and the widgets refreshed (which will update the widget state based
    * on the new connection state.)
    * @param context   The context to use.
    * @param intent    The broadcast message.
    */
    private void handleConnectStateUpdate(Context context, Intent intent)
    {
        // A missing extra counts as disconnected.
        boolean isConnected = intent.getBooleanExtra("com.garmevik.uAccess.CurrentConnectState", false);
        Logger.info(logTag, "ConnectState: ", Boolean.toString(isConnected));
        if (connectState != null && isConnected == connectState)
            return;
        connectState = isConnected;
        refreshWidgets(context);
    }

    /**
    * Called internally when a signal-strength update message is received.
    * @param context   The context to use.
    * @param intent    The broadcast message.
    */
    private void handleRssiChanged(Context context, Intent intent)
    {
        // A missing extra reads as 0, which matches the reset value of lastRssi and is therefore
        // ignored.
        int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);

        if (rssi != lastRssi)
        {
            lastRssi = rssi;
            updateSignal(context, rssi);
        }
    }

    /**
    * Called internally when a new signal-strength value is to be processed. When the
    * disconnect threshold (as defined in AppPreferences) is changed, new thresholds are
    * calculated. The current SS level and SSID are written to the static fields
    * "signalLevel" and "ssid".
    * @param context   The context to use.
    * @param rssi      The new signal-strength value to process.
    */
    private void updateSignal(Context context, int rssi)
    {
        // Read the SSID of the current Wi-Fi connection.
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // Keeps the cached SSID if the Wi-Fi service is unavailable. A null SSID becomes empty so
        // the equals check below cannot fail.
        String newSsid = ssid;
        if (wifiManager != null)
        {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            newSsid = wifiInfo.getSSID();
            if (newSsid == null)
                newSsid = "";
        }

        // When the threshold defined in AppPreferences is changed, we want to re-calculate
        // the thresholds for the next display update.
        int threshold = getDisconnectThreshold(context);
        // Rebuilt on first use and whenever the preference changes, so a new threshold takes
        // effect at the next reading.
        if (rssiThresholds == null || (threshold != lastThreshold))
        {
            updateThresholds(context, threshold);
            lastThreshold = threshold;
            Logger.info(logTag, "Disconnect Threshold: ", Integer.toString(threshold), " dBm.");
        }

        // Re-calculate the display signal-strength level.
        int newLevel = rssiToLevel(rssi);

        // There's no sense updating the display unless we actually have a new signal-strength
        // level to display, or the SSID has changed.
        if (signalLevel != newLevel || !ssid.equals(newSsid))
        {
            signalLevel = newLevel;
            ssid = newSsid;
            Logger.info(logTag, "RSSI: ", Integer.toString(rssi), "   Signal:",  Integer.toString(signalLevel), "  SSID:", ssid);
            refreshWidgets(context);
        }
    }

    /**
    * Called internally if a Change in connectivity is detected. This is where we change the
    * state of the SSID label to "No Service" or the "Carrier Name".
    * @param context   The context to use.
    * @param intent    The broadcast message.
    */
    private void handleConnectivityChange(Context context, Intent intent)
    {
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        // Starts from the cached SSID; a Wi-Fi broadcast without a connected mobile network
        // alongside leaves it unchanged.
        String newSsid = ssid;
        if (noConnectivity)
        {
            newSsid = noServiceText;
            connectionType = -1;
        }
        else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
        {
            // The Wi-Fi network has changed. Show the cell network as the SSID only when
            // the other network reported with the broadcast is a connected mobile network.
            NetworkInfo otherInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
            // Shows the carrier only when the other network in the broadcast is connected mobile
            // data.
            if (otherInfo != null && (otherInfo.getType() == ConnectivityManager.TYPE_MOBILE) && otherInfo.isConnected())
            {
                newSsid = getCellOperatorName(context);
                connectionType = ConnectivityManager.TYPE_MOBILE;
            }
        }
        else if (networkInfo.isConnected())
        {
            newSsid = getCellOperatorName(context);
            connectionType = ConnectivityManager.TYPE_MOBILE;
        }
        if (ssid == null || !ssid.equals(newSsid))
        {
            ssid = newSsid;
            Logger.info(logTag, "SSID (via Cell Receiver): ", ssid);
            // A Wi-Fi RSSI no longer applies on mobile, so the level drops to 0 and the next Wi-Fi
            // reading is processed afresh.
            if (connectionType == ConnectivityManager.TYPE_MOBILE)
            {
                lastRssi = 0;
                signalLevel = 0;
            }
            refreshWidgets(context);
        }
    }

    /**
    * Handles changes in the Wi-Fi network state. This will be called whenever the
    * state of the wireless connection (Wi-Fi) changes, including cases where it switches
    * beween networks.
    * @param context   The context to use.
    * @param intent    The broadcast message.
    */
    private void handleWifiStateChange(Context context, Intent intent)
    {
        NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (netInfo == null)
            return;
        String newSsid = ssid;
        boolean clearValues = false;
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null)
        {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null)
            {
                // States not listed, such as connecting or authenticating, leave the SSID and
                // connection type as they are.
                switch (netInfo.getDetailedState())
                {
                    case CONNECTED:
                        newSsid = wifiInfo.getSSID();
                        connectionType = ConnectivityManager.TYPE_WIFI;
                        break;
                    case OBTAINING_IPADDR:
                        newSsid = wifiInfo.getSSID();
                        connectionType = ConnectivityManager.TYPE_WIFI;
                        break;
                    case FAILED:
                    case IDLE:
                    case DISCONNECTED:
                        // Blanks the label only if it was showing a Wi-Fi SSID, so a carrier name
                        // or "No Service" stays.
                        if (connectionType == ConnectivityManager.TYPE_WIFI)
                            newSsid = "";
                        // Forces a redraw with the signal cleared even when the SSID text is
                        // unchanged.
                        clearValues = true;
                        break;
                }
            }
        }
        // A null SSID from the system is shown as blank and also clears the signal.
        if (newSsid == null)
        {
            Logger.info(logTag, "SSID is null. Setting to blank.");
            lastRssi = 0;
            signalLevel = 0;
            newSsid = "";
        }
        if (!newSsid.equals(ssid) || clearValues)
        {
            ssid = newSsid;
            Logger.info(logTag, "SSID (via Receiver): ", ssid);
            if (clearValues)
            {
                lastRssi = 0;
                signalLevel = 0;
            }
            refreshWidgets(context);
        }
    }

    /**
    * Called internally whenever an update is required for the widget. Examines the
    * current status values, displays them, and forces a widget refresh to display the
    * new state.
    * @param context           The context to use.
    * @param appWidgetManager  The widget Manager to use.
    * @param appWidgetIds      An array of widget identifiers.
    */
    private void updateViews(Context context, AppWidgetManager appWidgetManager,  int[] appWidgetIds)
    {
        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++)
        {
            int appWidgetId = appWidgetIds[i];

            // Get the layout for the App Widget
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

            // Status text always shown
            views.setTextViewText(R.id.widget_service_status, serviceStatus);
            views.setViewVisibility(R.id.widget_service_status, View.VISIBLE);

            // SSID always shown.
            views.setTextViewText(R.id.widget_ssid, ssid);
                views.setViewVisibility(R.id.widget_ssid, View.VISIBLE);

            // Show the signal-strength image
            if (signalLevel >= 0 && signalLevel < signalIcons.length)
            {
                views.setImageViewResource(R.id.widget_signal_level, signalIcons[signalLevel]);
            }
            else
            {
                Logger.warn(logTag, "Master Widget Signal-Strength Update Failed.");
            }

            // Load the service states if any of them is still unknown
            if (runState == null || connectState == null || tosBlockState == null)
            {
                // Runs at most once per process in practice, because refreshServiceState sets all
                // three states non-null and nothing resets them.
                Logger.info(logTag, "MWU: Getting Service Status");
                refreshServiceState(context);
                Logger.info(logTag, "MWU: Have Service Status");
            }

            logoState = computeLogoState(runState, connectState, tosBlockState);
            if (logoState >= 0 && logoState < logoIcons.length)
            {
                views.setImageViewResource(R.id.widget_logo, logoIcons[logoState]);
            }
            else
            {
                Logger.warn(logTag, "Master Widget Logo Update Failed.");
            }
            // Boolean.toString unboxes the three states. This relies on them having been set by
            // refreshServiceState.
            Logger.info(logTag, "Updating View Using: RunState:", Boolean.toString(runState), "  ConnectState:", Boolean.toString(connectState),
                "  BlockState:", Boolean.toString(tosBlockState), "  LogoState:", Integer.toString(logoState),
                "  SSID=[", ssid, "]  Status=[", serviceStatus, "]");

            // Tell the AppWidgetManager to perform an update on the current app widget
            Logger.info(logTag, "Updating Remote Views");
            appWidgetManager.updateAppWidget(appWidgetId, views);
            Logger.info(logTag, "Remote Views Update Complete");
        }
    }

    /**
    * Retrieve the current states of all the widget variables. Most of these are
    * retrieved from the database. One piece of the state, the current SSID, is retrieved
    * directly from the Android system.
    * @param context   The context to use.
    */
    private void refreshServiceState(Context context)
    {
        String state = "Service Stopped";
        String networkName="?";
        boolean inTosBlock = false;
        boolean isConnected = false;
        boolean isRunning = false;

        // Read the most up to date values out of the database.
        UAccessDatabase db = new UAccessDatabase(context);
        // On an SQLException the defaults stand: "Service Stopped" and all three flags false.
        try
        {
            db.openReadable();
            Hashtable<String, String> values;
            values = new StatusTable(db).readAllStatus();
            db.close();
            // Missing keys yield null. The status then falls back below, and parseFlag turns null
            // into false.
            state = values.get("SvcStatus");
            networkName = values.get("SSID");
            String strTosBlock = values.get("TosBlockedStatus");
            String strConnected = values.get("ConnectedStatus");
            String strRunning = values.get("RunStatus");

            if (state == null)
            {
                state = "Service Stopped";
            }
            inTosBlock = parseFlag(strTosBlock);
            isConnected = parseFlag(strConnected);
            isRunning = parseFlag(strRunning);
        }
        catch (SQLException e)
        {
            Logger.error(logTag, "SQL Exception occurred retrieving widget status.");
        }
        serviceStatus = state;
        // The label comes from the live Wi-Fi or telephony state, not from the stored SSID.
        ssid = getCurrentSsid(context);
        tosBlockState = inTosBlock;
        connectState = isConnected;
        runState = isRunning;
    }

    private boolean parseFlag(String strFlag)
    {
        boolean retval = false;
        try
        {
            // Only text that parses to the integer 1 counts as set. Null, empty or non-numeric
            // text throws NumberFormatException and yields false.
            retval = Integer.parseInt(strFlag) == 1;
        }
        catch (NumberFormatException e)
        {
        }
        return retval;
    }

    private int computeLogoState(Boolean runState, Boolean connectState, Boolean tosBlockState)
    {
        int stateStopped = 0;
        int stateRunning = 1;
        int stateConnected = 2;
        int stateTosBlocked = 3;
        // Each flag matters only when the one before it is true, so a blocked but stopped service
        // still gives 0. Example: running, connected and not blocked gives 2.
        int state = stateStopped;
        if (runState != null && runState)
        {
            state = stateRunning;
            if (connectState != null && connectState)
            {
                state = stateConnected;
                if (tosBlockState != null && tosBlockState)
                    state = stateTosBlocked;
            }
        }
        return state;
    }
}
