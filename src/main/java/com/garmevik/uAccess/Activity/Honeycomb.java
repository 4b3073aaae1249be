/*
 * Main status screen: shows the current network name, a signal-strength icon, a logo chosen from
 * the service's run, connect and terms-block state, and a status line, with buttons that open
 * other screens or start, stop and bind the background service. Display state is held in static
 * fields, so it is shared by every instance in the process. onResume seeds that state from the
 * stored status table and the live Wi-Fi or carrier name, then registers a receiver whose
 * broadcasts reach the on...Broadcast handlers. Each handler changes one field and redraws through
 * refreshWidgets, mostly only when the value differs. onPause unbinds and unregisters, so updates
 * arrive only while the screen is in front.
 */
package com.garmevik.uAccess.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmevik.database2.StatusTable;
import com.garmevik.database2.UAccessDatabase;
import com.garmevik.datatypes.ActivityScreen;
import com.garmevik.datatypes.PreferenceValue;
import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.R;
import com.garmevik.uAccess.WifiAccessPointManager;
import com.garmevik.uAccess.WifiConnectionChecker;
import com.garmevik.uAccess.ipc.IServiceUtility;
import com.garmevik.uAccess.uAccessService;
import com.garmevik.util.ActivityLauncher;
import com.garmevik.util.Logger;

import java.util.Hashtable;

public class Honeycomb extends Activity implements View.OnClickListener
{
    /**
     * Remote interface to the service; it stays null until assigned, so callers either test for
     * null or catch the failure.
     */
    IServiceUtility serviceProxy = null;
    AppPreferences settings;
    WifiAccessPointManager wifiHelper;
    /**
     * Taken from the launching intent's extras in onCreate; quitService sets it back to false
     * before it binds again.
     */
    boolean changeToAuthenticated = false;
    /**
     * Holds the result of the last bindService call; onPause unbinds only when it is true.
     */
    private boolean bound = false;
    /**
     * Built by showStopServiceDialog; dismissDialog cancels it, so it must not be called before
     * that dialog exists.
     */
    AlertDialog dialog;
    Context appContext;

    private ImageButton shareAppButton;
    private ImageButton manageButton;
    private ImageButton setupButton;
    private ImageButton connectButton;
    private ImageButton quitButton;
    private ImageButton showButton;
    private ImageButton shareApButton;

    private ImageView logoView;
    private TextView topText;
    private TextView bottomText;
    private ImageView signalIcon;

    /**
     * Both keys are sent to the service by pushPreferencesToService, which reads their values from
     * AppPreferences.
     */
    private final String serviceCheckboxKey = "serviceCheckbox";
    private final String dataCollectionPolicyKey = "dataCollectionPolicy";


    private static String lastOperatorCode = "";
    /**
     * Number of thresholds built by buildSignalThresholds; signalBucket returns 0..10, one more
     * value than this count, which matches the 11 entries of signalIcons.
     */
    private static int signalLevelCount = 10;
    /**
     * Indexed by signalIndex, from the lowest bucket at 0 to the highest at 10.
     */
    private static int[] signalIcons = { R.drawable.ss0t, R.drawable.ss1t, R.drawable.ss2t, R.drawable.ss3t, R.drawable.ss4t, R.drawable.ss5t, R.drawable.ss6t, R.drawable.ss7t,
            R.drawable.ss8t, R.drawable.ss9t, R.drawable.ss10t };
    /**
     * Indexed by computeLogoIndex: 0 service not running, 1 running but not connected, 2
     * connected, 3 connected and terms-blocked.
     */
    private static int[] logoIcons = { R.drawable.uaccess_globe_logo_red, R.drawable.uaccess_globe_logo_black, R.drawable.uaccess_globe_logo, R.drawable.uaccess_globe_logo_yellow };
    /**
     * Null after a no-connectivity broadcast, TYPE_MOBILE while a mobile network name is shown,
     * TYPE_WIFI while a Wi-Fi SSID is shown.
     */
    private static Integer connectionType = null;
    /**
     * Static display state, so values outlive this activity instance and a new instance starts
     * from the last values seen.
     */
    private static String statusText = "";
    private static String ssid = "";
    private static int signalIndex = 0;
    /**
     * Allocated on first build and refilled when the disconnect threshold changes; while null,
     * signalBucket returns 0.
     */
    private static float[] signalThresholds = null;
    /**
     * Threshold the current signalThresholds were built from; updateRssi compares it with the
     * stored preference.
     */
    private static int lastDisconnectThreshold = 0;
    /**
     * These three Boolean flags use null for not yet known; the broadcast handlers treat null as a
     * change, and computeLogoIndex treats it as false.
     */
    private static Boolean tosBlocked = null;
    private static Boolean serviceRunning = null;
    private static int logoIndex = 0;
    private static Boolean connected = null;
    /**
     * Last RSSI taken from a broadcast; reset to 0 on mobile or Wi-Fi loss so the next reading is
     * not skipped as unchanged.
     */
    private static int lastRssi = 0;
    /**
     * Lock for reading serviceProxy in getServiceProxy.
     */
    private static Object serviceLock = new Object();
    /**
     * Per-instance run flag from the status table or run-state broadcasts; it picks the quit or
     * start icon and what the connect and quit buttons do.
     */
    private boolean running;

    private ServiceConnection serviceConnection;
    private BroadcastReceiver statusReceiver;

    public Honeycomb()
    {
        // Both objects are given this activity so their callbacks can reach the handler methods
        // below.
        serviceConnection = new UAccessServiceConnection(this);
        statusReceiver = new HoneycombStatusReceiver(this);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // getExtras() is null when the intent carries no extras, so this line needs an intent with
        // extras; a missing key gives false.
        changeToAuthenticated = getIntent().getExtras().getBoolean("ChangeToAuthenticatedAccess");

        appContext = getApplicationContext();
        settings = new AppPreferences(appContext);
        // Button lookups need the layout set by setContentView just above.
        initButtons();

        wifiHelper = new WifiAccessPointManager(getApplicationContext());

        // refreshWidgets writes to these views, and onResume calls it, so they must be looked up
        // here first.
        logoView = (ImageView) findViewById(R.id.uAccessIcon);
        topText = (TextView) findViewById(R.id.toptext);
        bottomText = (TextView) findViewById(R.id.bottomtext);
        signalIcon = (ImageView) findViewById(R.id.rssiicon);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Throwable is caught so a failed unbind does not stop the receiver from being
        // unregistered below.
        try
        {            
            if(bound)
            {
                unbindService(serviceConnection);
                Logger.info("HoneyComb", "Unbound from service successfully.");
            }
        }
        catch(Throwable e)
        {
            Logger.warn("HoneyComb","Failed to unbind from the service", e);
        }
        try
        { 
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is logged and ignored.
            unregisterReceiver(statusReceiver);
        }
        catch (IllegalArgumentException e)
        {
            Logger.warn("HoneyComb", "Failed to Unregister Broadcast Receiver");
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Order: the location and terms dialogs come first, then the service start and bind if the
        // stored flag asks for it, then stored status, then the receiver, then a fresh signal
        // reading and redraw.
        checkLocationSettings();
        
        showTermsIfNeeded();
        
        Logger.info("HoneyComb", "isUAccessServiceSupposedToBeRunning() " + settings.isServiceNeedsRunning());
        if (settings.isServiceNeedsRunning())
        {
            startAndBindService();
        }
        
        // Stored values are loaded before the receiver is registered, so the first redraw shows
        // them rather than empty state.
        loadStatusFromDatabase(appContext);
        updateQuitIcon(running);
        
        // Service status actions plus the system RSSI, connectivity and Wi-Fi network-state
        // actions, all handled by statusReceiver.
        IntentFilter statusFilter = new IntentFilter("com.garmevik.uAccess.SERVICE_STATUS_UPDATE");
        statusFilter.addAction("com.garmevik.uAccess.SSID_UPDATE");
        statusFilter.addAction("com.garmevik.uAccess.SERVICE_RUN_STATE_UPDATE");
        statusFilter.addAction("com.garmevik.uAccess.CONNECT_STATE_UPDATE");
        statusFilter.addAction("com.garmevik.uAccess.TOS_BLOCK_UPDATE");
        statusFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        statusFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        statusFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        registerReceiver(statusReceiver, statusFilter);
        // RSSI broadcasts arrive only on change, so the current Wi-Fi reading seeds the signal
        // icon here.
        updateSignalFromWifi();
        refreshWidgets(appContext);
        
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.setup:
        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppPreferences.getBaseUrl()+"/Register.aspx")));
            break;
        case R.id.connect:
        	connectOrStart();
            break;
        case R.id.quit:
            quitService();
            break;
        case R.id.shareApp:
        	ActivityLauncher.launchActivity(appContext,ActivityScreen.ShareMyApp);
            break;
        case R.id.manage:
            // The service is asked to clear its access-point cache before the screen opens; a
            // remote failure is ignored and the screen still opens.
            if(serviceProxy != null)
            {
            	Logger.info("HoneyComb", "Requesting uAccess Cache Reset");
            	try{ serviceProxy.clearApCache();} catch(RemoteException re) {}
            }
            startScreen(ActivityScreen.ManageMyAp);
            break;
        case R.id.show:
        	ActivityLauncher.launchActivity(appContext,ActivityScreen.MyLocationPresenter);
            break;
        case R.id.shareAp:
            startScreen(ActivityScreen.APCollector);
        }
    }

    private void startScreen(ActivityScreen screen)
    {
        // Guest users get a login prompt in place of the requested screen.
        if (settings.isRunningInGuestMode())
        {
            showGuestDialog();
        }
        else
        {
            ActivityLauncher.launchActivity(appContext, screen);
        }

    }
    private void connectOrStart()
    {
    	// With the service running, the connection manager opens directly; otherwise the user is
    	// first asked whether to start it.
    	if(running)openConnectionManager();
    	else showStartServiceDialog();
    }
    private void startAndBindService()
    {
        startUAccessService();
        bindUAccessService();
    }

    private void showGuestDialog()
    {
        AlertDialog.Builder guestDialog = new AlertDialog.Builder(this);
        guestDialog.setMessage(R.string.guest_question).setPositiveButton("Yes", new LoginRedirectListener(this)).setNegativeButton("No", new CancelDialogOnlyListener(this));
        AlertDialog guestAlert = guestDialog.create();
        guestAlert.show();
    }

    private void showStartServiceDialog()
    {
        AlertDialog.Builder startDialog = new AlertDialog.Builder(this);
        startDialog.setMessage(R.string.start_service_notification).setPositiveButton("Yes", new OpenConnectionManagerListener(this)).setNegativeButton("No", new CancelDismissListener(this));
        AlertDialog startAlert = startDialog.create();
        startAlert.show();
    }

    /**
     * The quit button toggles: while running it asks to confirm the stop, otherwise it starts the
     * service and binds to it.
     */
    private void quitService()
    {

        if (running)
        {

            showStopServiceDialog();
        }
        else
        {
            startUAccessService();

            changeToAuthenticated = false;
            bindUAccessService();
        }
    }

    private void showStopServiceDialog()
    {
        // The checkbox starts from the stored keep-Wi-Fi choice, and StopServiceListener gets it
        // so it can read the user's final choice.
        View layout = LayoutInflater.from(appContext).inflate(R.layout.stop_service, null);

        CheckBox wifiCheckBox = (CheckBox) layout.findViewById(R.id.serviceWifiCheckBox);

        wifiCheckBox.setChecked(settings.isKeepWifiOnUponQuit());
        dialog = new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.yes, new StopServiceListener(this, wifiCheckBox)).setNegativeButton(R.string.no,
                new DeclineStopServiceListener(this)).create();
        dialog.show();
    }

    protected void dismissDialog()
    {
        dialog.cancel();
    }

    private void initButtons()
    {
        shareAppButton = (ImageButton) findViewById(R.id.shareApp);
        manageButton = (ImageButton) findViewById(R.id.manage);
        setupButton = (ImageButton) findViewById(R.id.setup);
        connectButton = (ImageButton) findViewById(R.id.connect);
        quitButton = (ImageButton) findViewById(R.id.quit);
        showButton = (ImageButton) findViewById(R.id.show);
        shareApButton = (ImageButton) findViewById(R.id.shareAp);
        shareAppButton.setOnClickListener(this);
        manageButton.setOnClickListener(this);
        setupButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        quitButton.setOnClickListener(this);
        showButton.setOnClickListener(this);
        shareApButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A child screen started with request code 0 that returns RESULT_FIRST_USER closes this one too
        if (requestCode == 0 && resultCode == RESULT_FIRST_USER)
        {
            this.finish();
        }
    }

    private void startUAccessService()
    {
        Logger.info("HoneyComb", "Starting uAccessService");
        Intent serviceIntent = new Intent(uAccessService.class.getName()).setPackage("com.garmevik.uAccess");
        // The run flag is stored before starting, so a later onResume starts and binds the service
        // again.
        settings.setServiceNeedsRunning(true);
        startService(serviceIntent);

    }

    private void bindUAccessService()
    {
        Logger.info("HoneyComb", "Attempting to Bind to Service");
        // Flags 0 leave out BIND_AUTO_CREATE, so binding does not start the service; callers start
        // it first.
        bound = bindService(new Intent(uAccessService.class.getName()).setPackage("com.garmevik.uAccess"), serviceConnection, 0);
    }
    
    private void checkLocationSettings()
    {
        final LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The dialog appears only when both the network and the GPS providers are off.
        if(!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            showLocationDisabledDialog();
        }
    }

    private void showLocationDisabledDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning!")
        .setMessage("Your device's location settings are disabled.\nWould you like to enable them?")
        .setCancelable(false)
        .setPositiveButton("Yes", new LocationSettingsListener(this));
        builder.setNegativeButton("No", new DeclineLocationSettingsListener(this));
        AlertDialog alert = builder.create();
        alert.setIcon(R.drawable.alert_dialog_icon);
        alert.show();
    }
    
    final void showLocationWarning()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Certain uAccess functionality will not be available because location services are not enabled!")
        .setTitle("Warning!")
        .setCancelable(false)
        .setPositiveButton("Continue", new CancelDialogListener(this));

        AlertDialog alert = builder.create();
        alert.setIcon(R.drawable.alert_dialog_icon);
        alert.show();
    }

    /**
     * A null proxy throws NullPointerException, which the general catch logs like any other
     * failure.
     */
    final void requestAuthenticatedAccess()
    {
        try
        {
            serviceProxy.requestAuthenticatedAccess();
        }
        catch (RemoteException e)
        {
            Logger.warn("HoneyComb", "Remote Exception occurred");
        }
        catch (Exception e)
        {
            Logger.warn("HoneyComb", "Problem binding to service");
        }
    }

    /**
     * Sends the two policy preferences and the auth id to the service, reading fresh values; it
     * does nothing when no proxy is set.
     */
    final void pushPreferencesToService()
    {
        IServiceUtility svc = getServiceProxy();

        if (svc != null)
        {
            try
            {
                AppPreferences prefs = new AppPreferences(this);
                PreferenceValue pref = prefs.getPreference(dataCollectionPolicyKey);
                Logger.info("HoneyComb", "AP_COLLECTION_CHECKBOX: ", pref.toString());
                svc.setPreference(dataCollectionPolicyKey, pref);

                pref = prefs.getPreference(serviceCheckboxKey);
                Logger.info("HoneyComb", "UACCESS_SERVICE_CHECKBOX: ", pref.toString());
                svc.setPreference(serviceCheckboxKey, pref);

                // The running service keeps the auth id it loaded at start (a guest's is empty).
                svc.setPreference("_authId", prefs.getPreference("_authId"));
            }
            catch (RemoteException e)
            {
                Logger.error("HoneyComb", "Failed to notify service of preference change.", e);
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.menupref:
                openPreferences();
                handled = true;
                break;
            case R.id.menusettings:
                 ActivityLauncher.launchActivity(getApplicationContext(),ActivityScreen.EditAdvancedSettings);
                handled = true;
                break;
            case R.id.menumap:
                ActivityLauncher.launchActivity(getApplicationContext(),ActivityScreen.MyLocationPresenter);
                handled = true;
                break;
            case R.id.menuhelp:
            	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppPreferences.getBaseUrl()+"/Register.aspx")));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    final void onStatusUpdate(Context context, Intent intent)
    {
        // Replaces the status line with the broadcast's text and redraws.
        statusText = intent.getStringExtra("com.garmevik.uAccess.CurrentStatus");
        refreshWidgets(context);
    }
    protected void onServiceRunState(Context ctx, Intent intent)
    {
        // Updates the per-instance run flag and icon only; serviceRunning, used for the logo, is
        // set by onRunStateBroadcast.
        running = intent.getBooleanExtra("com.garmevik.uAccess.CurrentRunState", false);
        updateQuitIcon(running);
    }
    private void updateQuitIcon(boolean running)
    {
        if(running)
            quitButton.setImageResource(R.drawable.quit);
        else
            quitButton.setImageResource(R.drawable.start);
    }
    private void updateSignalFromWifi()
    {
        // Reads the live Wi-Fi RSSI and sends it through updateRssi, which also refreshes the
        // SSID.
        WifiInfo info = wifiHelper.getCurrentConnection();
        updateRssi(appContext,info.getRssi());        
    }
    public void openConnectionManager()
    {
    	// Starting the service also stores the run flag; request code 0 lets onActivityResult
    	// close this screen when the child asks.
    	if(!running) startUAccessService();
        Intent intent = new Intent(this,NetworkConnectionManager.class);
        startActivityForResult(intent,0);
    }
    public void openPreferences()
    {
        Intent intent = new Intent(this,EditPreferences.class);
        startActivityForResult(intent, 0);
    }
    final void stopUAccessService()
    {
        Intent serviceIntent = new Intent();
        // The run flag is cleared and the keep-Wi-Fi choice is sent to the service before
        // stopService, so the service gets the choice while still running.
        serviceIntent.setClassName("com.garmevik.uAccess", "com.garmevik.uAccess.uAccessService");
        settings.setServiceNeedsRunning(false);
        pushPreference("_keepWiFiOnUponQuit");
        stopService(serviceIntent);
        Toast.makeText(this, "uAccess Service Stopped", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Redraws every view from the static state; an index out of range logs a warning and keeps the
     * previous image.
     */
    private void refreshWidgets(Context ctx)
    {
        bottomText.setText(statusText);
        topText.setText(ssid);

        int newIndex = 0;
        // Example: signalIndex 10 selects signalIcons[10], the last icon; 11 or -1 would only log.
        if (signalIndex >= 0 && signalIndex < signalIcons.length)
        {
            newIndex = signalIcons[signalIndex];
            signalIcon.setImageResource(newIndex);
        }
        else
        {
            Logger.warn("HoneyComb", "Master Widget Signal-Strength Update Failed.");
        }

        logoIndex = computeLogoIndex(serviceRunning,
                connected,
                tosBlocked);

        if(logoIndex >= 0 && logoIndex < logoIcons.length)
        {
            newIndex = logoIcons[logoIndex];
            logoView.setImageResource(newIndex);
        }
        else
        {
            Logger.warn("HoneyComb", "Master Widget Logo Update Failed.");
        }
    }
    /**
     * Sends the current stored value of one key to the service; it does nothing when no proxy is
     * set.
     */
    private void pushPreference(String key)
    {
        IServiceUtility svc = getServiceProxy();
        if (svc != null)
        {
            try
            {
                svc.setPreference(key, new AppPreferences(this).getPreference(key));
            }
            catch (RemoteException e)
            {
                Logger.error("HoneyComb", "Failed to notify service of preference change.", e);
            }
        }
    }
    private IServiceUtility getServiceProxy()
    {
        synchronized (serviceLock)
        {
            return serviceProxy;
        }
    }
    final void enableWifiIfDisabled()
    {
        if (this.wifiHelper.isWifiDisabled())
        {
            this.wifiHelper.setWifiState(true, true);
        }
    }
    /**
     * Reads all key/value pairs from the status table. A missing SvcStatus becomes "Service
     * Stopped", missing flags become false, and an SQL failure applies the same defaults. The
     * network name comes from live Wi-Fi or carrier data, not from the table.
     */
    protected void loadStatusFromDatabase(Context context)
    {
        UAccessDatabase db = new UAccessDatabase(context);
        Hashtable<String, String> kvp;
        String status;
        boolean running;
        boolean blocked;
        boolean connected;
        try
        {
            db.openReadable();
            StatusTable table = new StatusTable(db);
            kvp = table.readAllStatus();
            // Closed right after reading; the catch branch closes it as well.
            db.close();

            String svcStatus = kvp.get("SvcStatus");
            String ssidValue = kvp.get("SSID");
            String blockedStatus = kvp.get("TosBlockedStatus");
            String connStatus = kvp.get("ConnectedStatus");
            String runStatus = kvp.get("RunStatus");

            status = (svcStatus == null) ? "Service Stopped" : svcStatus;
            blocked = parseFlagValue(blockedStatus);
            connected = parseFlagValue(connStatus);
            // Sets the instance run flag and a local copy; the local becomes serviceRunning for
            // the logo.
            this.running = parseFlagValue(runStatus);
            running = this.running;
        }
        catch (SQLException e)
        {
            db.close();
            status = "Service Stopped";
            blocked = false;
            connected = false;
            running = false;
            this.running = false;
        }

        statusText = status;
        ssid = getNetworkName(context);
        tosBlocked = blocked;
        Honeycomb.connected = connected;
        serviceRunning = running;
    }
    private boolean parseFlagValue(String s)
    {
        boolean res = false;
        try
        {
            // Only the text "1" gives true; null, "0", "true" and other text give false, since
            // parseInt throws NumberFormatException on null and non-numbers.
            res = Integer.parseInt(s) == 1;
        }
        catch (NumberFormatException e)
        {
        }

        return res;
    }
    private String getNetworkName(Context context)
    {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = manager.getConnectionInfo();
        // A negative network id means no Wi-Fi network is joined, so the carrier name is shown.
        return (wifi.getNetworkId() < 0) ? getCarrierName(context) : wifi.getSSID();
    }
    private String getCarrierName(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = tm.getNetworkOperatorName();
        String carrierCode = tm.getNetworkOperator();
        if (!lastOperatorCode.equals(carrierCode))
        {
            lastOperatorCode = carrierCode;
        }
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
        {
        }

        // An empty operator name falls back to a lookup on the numeric operator code.
        return (carrierName.length() == 0) ? mapOperatorName(carrierCode) : carrierName;
    }
    private static String mapOperatorName(String carrierCode)
    {
        // Default for codes not in the list below and for non-numeric or empty codes, which make
        // parseInt throw.
        String operatorName = "Cell Network";

        Integer code = null;
        try
        {
            code = Integer.parseInt(carrierCode);
    
            if (code != null)
            {
                // Each listed code maps to the same fixed carrier name; any other number keeps the
                // default.
                switch (code.intValue())
                {
                case 310004:
                case 310005:
                case 310012:
                case 311480:
                case 311481:
                case 311482:
                case 311483:
                case 311484:
                case 311485:
                case 311486:
                case 311487:
                case 311488:
                case 311489:
                {
                    operatorName = "Verizon";
                }
                }
            }
        }
        catch (NumberFormatException e)
        {
        }
    
        return operatorName;
    }

    /**
     * The disconnect threshold is the lowest RSSI used for the signal scale.
     */
    private int readDisconnectThreshold(Context ctx)
    {
        AppPreferences prefs = new AppPreferences(ctx);
        return prefs.getDisconnectThreshold();
    }
    /**
     * Spreads signalLevelCount thresholds evenly from min up to -50. Example: min -90 gives delta
     * 40/9 ≈ 4.44 and thresholds -90, -85.56, … -54.44, -50.
     */
    private void buildSignalThresholds(Context context, int min)
    {
        if (signalThresholds == null)
        {
            signalThresholds = new float[signalLevelCount];
        }

        float delta = (-50 - min) / (float) (signalLevelCount - 1);
        float thresh = min;
        for (int i = 0; i < signalLevelCount; i++)
        {
            signalThresholds[i] = thresh;
            thresh += delta;
        }
    }
    /**
     * Returns one more than the highest index whose threshold is below rssi. With the -90 example:
     * -95 gives 0, -70 gives 5 (-72.22 is the last one below), -50 gives 9, -40 gives 10.
     */
    private int signalBucket(int rssi)
    {
        int bucket = 0;
        if (signalThresholds != null)
        {
            for (int i = 0; i < signalLevelCount; i++)
            {
                if (rssi > signalThresholds[i])
                {
                    bucket = i + 1;
                }
            }
        }

        return bucket;
    }
    protected void onTosBlockBroadcast(Context ctx, Intent intent)
    {
        // A missing extra counts as blocked; redraws only on the first value or a change.
        boolean currState = intent.getBooleanExtra("com.garmevik.uAccess.CurrentTosBlockState", true);

        if (tosBlocked == null || currState != tosBlocked.booleanValue())
        {
            tosBlocked = currState;
            refreshWidgets(ctx);
        }
    }
    protected void onRunStateBroadcast(Context ctx, Intent intent)
    {
        // The icon comes from the per-instance running field, while the logo's serviceRunning
        // takes this broadcast's value.
        boolean currState = intent.getBooleanExtra("com.garmevik.uAccess.CurrentRunState", false);
        updateQuitIcon(running);
        if (serviceRunning == null || currState != serviceRunning.booleanValue())
        {
            serviceRunning = currState;
            refreshWidgets(ctx);
        }
    }
    protected void onConnectStateBroadcast(Context ctx, Intent intent)
    {
        // A missing extra counts as not connected; redraws only on the first value or a change.
        boolean currState = intent.getBooleanExtra("com.garmevik.uAccess.CurrentConnectState", false);

        if (connected == null || currState != connected.booleanValue())
        {
            connected = currState;
            refreshWidgets(ctx);
        }
    }
    protected void onRssiBroadcast(Context ctx, Intent intent)
    {
        // "newRssi" is the extra of the system RSSI-changed broadcast; an unchanged value skips
        // the work.
        int newRssi = intent.getIntExtra("newRssi", 0);

        if (newRssi != lastRssi)
        {
            lastRssi = newRssi;
            updateRssi(ctx,newRssi);
        }
    }
    protected void updateRssi(Context ctx,int newRssi)
    {
        // Takes the SSID from live Wi-Fi info, with null turned into "", so a joined network's
        // name replaces a carrier name.
        String newSSID = Honeycomb.ssid;
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null)
        {
            WifiInfo info = wifiManager.getConnectionInfo();
            newSSID = info.getSSID();
            if (newSSID == null)
            {
                newSSID = "";
            }
        }

        int currThreshold = readDisconnectThreshold(ctx);
        // Thresholds are rebuilt only on first use or when the stored threshold changes.
        if (signalThresholds == null || currThreshold != lastDisconnectThreshold)
        {
            buildSignalThresholds(ctx, currThreshold);
            lastDisconnectThreshold = currThreshold;
        }

        int newIndex = signalBucket(newRssi);
        // Redraws only when the bucket or the shown name changes.
        if (signalIndex != newIndex || !Honeycomb.ssid.equals(newSSID))
        {
            signalIndex = newIndex;
            Honeycomb.ssid = newSSID;     
            refreshWidgets(ctx);
        }
    }
    protected void onConnectivityBroadcast(Context ctx, Intent intent)
    {
        boolean noConnection = intent.getBooleanExtra("noConnectivity", false);
        NetworkInfo info = intent.getParcelableExtra("networkInfo");

        String newSSID = Honeycomb.ssid;
        // No connectivity shows "No Service" and clears connectionType, which makes
        // onNetworkStateBroadcast ignore updates until another connectivity broadcast arrives.
        if (noConnection)
        {
            newSSID = "No Service";
            connectionType = null;
        }
        else if (info.getType() == ConnectivityManager.TYPE_WIFI)
        {
            NetworkInfo mobInfo = intent.getParcelableExtra("otherNetwork");
            if (mobInfo != null && mobInfo.getType() == ConnectivityManager.TYPE_MOBILE && mobInfo.isConnected())
            {
                newSSID = getCarrierName(ctx);
                connectionType = ConnectivityManager.TYPE_MOBILE;
            }
        }
        else
        {
            if (info.isConnected())
            {
                newSSID = getCarrierName(ctx);
                connectionType = ConnectivityManager.TYPE_MOBILE;
            }
        }
        // On a name change to a mobile network, the Wi-Fi signal reading is cleared so the icon
        // drops to the lowest bucket.
        if (Honeycomb.ssid == null || !Honeycomb.ssid.equals(newSSID))
        {
            Honeycomb.ssid = newSSID;
            if (connectionType != null && connectionType.intValue() == ConnectivityManager.TYPE_MOBILE)
            {
                lastRssi = 0;
                signalIndex = 0;
            }
            refreshWidgets(ctx);
        }
    }
    final void onNetworkStateBroadcast(Context ctx, Intent intent)
    {
        NetworkInfo info = intent.getParcelableExtra("networkInfo");
        if (info != null)
        {
            String newSSID = Honeycomb.ssid;
            WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

            WifiInfo wifiInfo;
            boolean update = false;
            // Acts only after a connectivity broadcast has set connectionType.
            if (wifiManager != null && (wifiInfo = wifiManager.getConnectionInfo()) != null && connectionType != null)
            {
                // Getting an address or connected shows the Wi-Fi SSID and marks Wi-Fi;
                // disconnected, failed or idle clears the name only if Wi-Fi was shown, resets the
                // signal and forces a redraw.
                switch (info.getDetailedState())
                {
                case OBTAINING_IPADDR:
                    newSSID = wifiInfo.getSSID();
                    connectionType = ConnectivityManager.TYPE_WIFI;
                    break;
                case CONNECTED:
                {
                    newSSID = wifiInfo.getSSID();
                    connectionType = ConnectivityManager.TYPE_WIFI;
                    break;
                }
                case DISCONNECTED:
                case FAILED:
                case IDLE:
                {
                    if (connectionType.intValue() == ConnectivityManager.TYPE_WIFI)
                    {
                        newSSID = "";
                    }
                    lastRssi = 0;
                    signalIndex = 0;
                    update = true;
                    break;
                }
                default:
                    break;
                }
            }

            // getSSID can return null; that is treated as no network, with the signal cleared.
            if (newSSID == null)
            {
                lastRssi = 0;
                signalIndex = 0;
                newSSID = "";
            }
            if (!newSSID.equals(Honeycomb.ssid) || update)
            {    
                Honeycomb.ssid = newSSID;
                refreshWidgets(ctx);
            }
        }
    }
    private int computeLogoIndex(Boolean serviceRunning, Boolean connected, Boolean tosBlocked)
    {
        // Example: running true, connected true, tosBlocked null gives 2; running false gives 0
        // whatever the other two are.
        return (serviceRunning != null && serviceRunning.booleanValue()) ? ((connected != null && connected.booleanValue()) ? ((tosBlocked != null && tosBlocked.booleanValue()) ? 3 : 2) : 1) : 0;
    }
    private void showTermsIfNeeded()
    {
        WifiConnectionChecker checker = new WifiConnectionChecker(this);
        // The dialog is shown only when both checker tests pass.
        if (checker.checkConnectionAllowed() && checker.hasAccessPointInfo())
        {
            checker.showUnmanagedConnectionDialog();
        }
    }

}
