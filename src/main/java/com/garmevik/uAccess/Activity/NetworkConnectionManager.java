package com.garmevik.uAccess.Activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmevik.datatypes.ActivityScreen;
import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.CacheRemoval;
import com.garmevik.datatypes.LocationQuality;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.ScanMode;
import com.garmevik.exceptions.UnknownNetworkTypeException;
import com.garmevik.exceptions.UnknownPhoneTypeException;
import com.garmevik.uAccess.AccessPointInfo;
import com.garmevik.uAccess.APCollector;
import com.garmevik.uAccess.AccessPointLocator;
import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.IpAddressFormatter;
import com.garmevik.uAccess.NetworkTypeNames;
import com.garmevik.uAccess.R;
import com.garmevik.uAccess.WifiAccessPointManager;
import com.garmevik.uAccess.WifiChannels;
import com.garmevik.uAccess.uAccessService;
import com.garmevik.uAccess.ipc.IServiceUtility;
import com.garmevik.uAccess.signal.SignalStrengthMonitor;
import com.garmevik.util.ActivityLauncher;
import com.garmevik.util.CarrierNames;
import com.garmevik.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class NetworkConnectionManager extends ListActivity
{
	/**
	 * Result code the preferences screen returns to ask this activity to close too. Its value 1
	 * equals Activity.RESULT_FIRST_USER, so it cannot be confused with RESULT_CANCELED (0).
	 */
	private static final int BACK = 1;

	private static final int PREFERENCES = 0;

	static final String TAG = NetworkConnectionManager.class.getSimpleName();

	private LocationManager locMgr = null;

	APTable knownTable, uAccessCache;

	PreciseLocation location;

	Handler handler = new Handler();

	// The application's settings.
	AppPreferences settings;

	// The interface to the service
	IServiceUtility mService = null;

	// whether or not we are active
	boolean active = false;

	// Used to query the current WiFi connection and manage configured networks.
	WifiAccessPointManager wifiManager = null;

	// Adapter for displaying AccessPoints
	AccessPointAdapter apAdapter;

	long lastUpdate = 0;

	// Have we finished setting up (onCreate) or not.
	boolean created = false;

	// Latest scan results, keyed by MAC address
	APTable apResults = null;

	APTable savedTable = null;

	AccessPointLocator dataStore = null;

	// Use an AsyncTask for scanning so that we can cancel it when the app is
	// paused.
	AsyncTask scanTask = null;

	// indicates that the app has been paused.
	private boolean paused = false;

	private final static String cellNetwork = "Cell Network";

	private TextView apView;

	private TextView bottomText;

	private ImageView signalIcon;

	private ImageView lockIcon;

	private SignalStrengthMonitor signalMonitor = null;

	private ServiceConnection mConnection = new NetworkServiceConnection(this);

	/**
	 * Runnable that starts a WiFi scan.
	 */
	final Runnable scanRunnable = new ScanRunnable(this);

	BroadcastReceiver scanResultReceiver = new ScanResultReceiver(this);

	/**
	 * This Broadcast Receiver processes events related to WiFi being activated, deactivated,
	 * connected, or disconnected
	 */
	private BroadcastReceiver wifiStateReceiver = new WifiStateReceiver(this);

	/**
	 * Initialize the activity.
	 * 
	 * @param savedInstanceState
	 *            <code>null</code> if this is a new Activity. <code>non-null</code> otherwise.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// enable progress bar
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.scan);

		Logger.info(TAG, "(", Long.toString(Thread.currentThread().getId()),
				"): Activity Created");

		created = true;

		// Initialize the location listener
		locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Network-provider fixes arrive at most every 5000 ms with a 0 m minimum distance, so
		// every fix is delivered even when the device has not moved. onDestroy removes this
		// listener, so the two calls must stay paired.
		locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, (float) 0.0,
				locationListener);
		location = new PreciseLocation();

		// Initialize the AccessPointLocator, AccessPointManager, and AppPreferences
		dataStore = new AccessPointLocator(getApplicationContext());
		wifiManager = new WifiAccessPointManager(getApplicationContext());
		settings = new AppPreferences(getApplicationContext());

		setupList();

		// Setup the status bar
		apView = (TextView) findViewById(R.id.ap_view);
		bottomText = (TextView) findViewById(R.id.bottomtext);
		signalIcon = (ImageView) findViewById(R.id.icon);
		lockIcon = (ImageView) findViewById(R.id.lock);
	}

	/**
	 * Initialize the custom list adapter and set the list view to use it. Then set up the item
	 * click listeners for event handling.
	 */
	private void setupList()
	{
		Context context = this.getApplicationContext();

		// Initialize list of uAccess nodes
		ArrayList<AccessPointInfo> apInfoList = new ArrayList<AccessPointInfo>();

		apAdapter = new AccessPointAdapter(this, context,
				R.layout.uap, apInfoList);

		setListAdapter(apAdapter);

		AccessPointClickListener listener = new AccessPointClickListener(this, context);
		getListView().setOnItemClickListener(listener);

		AccessPointLongClickListener longListener = new AccessPointLongClickListener(this, context);
		getListView().setOnItemLongClickListener(longListener);

		// Setup List Animation
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		getListView().setLayoutAnimation(controller);

	}

	/**
	 * Connect to the uAccess Service. Service connection is handled in
	 * ServiceConnection.onServiceConnected(ComponentName,IBinder)
	 */
	private void bindToService()
	{
		Logger.info(TAG, "Attempting to Bind to Service");
		// Flags 0 omits BIND_AUTO_CREATE, so this binding does not create the service. mService is
		// filled in later by NetworkServiceConnection, never by this call.
		bindService(new Intent(uAccessService.class.getName()).setPackage("com.garmevik.uAccess"), mConnection, 0);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		locMgr.removeUpdates(locationListener);

		Logger.info(TAG, "Activity Destroyed");
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Unhook Listeners
		try
		{
			unregisterReceiver(scanResultReceiver);
		}
		catch (IllegalArgumentException ignore)
		{
			// Receiver was not registered; ignore it.
		}

		try
		{
			unregisterReceiver(wifiStateReceiver);
		}
		catch (IllegalArgumentException ignore)
		{
			// Receiver was not registered; ignore it.
		}

		// Only a RUNNING task is cancelled; a pending or finished task is left as it is.
		if (scanTask != null)
		{
			if (scanTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				scanTask.cancel(true);
			}
		}

		// Drops any scan still queued on the handler so that nothing scans while paused.
		handler.removeCallbacks(scanRunnable);

		// resumeWifiControl must come before unbindService, because the interface cannot be used once
		// unbound.
		if (mService != null)
		{
			try
			{
				mService.resumeWifiControl();
				Logger.info(TAG, "Paused activity: Allowing service to disable WiFi");
			}
			catch (RemoteException e)
			{
				// There is nothing special we need to do if the service has crashed.
				Logger.info(TAG, "RemoteException occurred in onPause()");
			}
		}
		else
		{
			Logger.info(TAG, "mService==null in onPause()!");
		}

		// Throwable is caught so a failed unbind cannot stop the signal monitor from being stopped
		// below.
		try
		{
			unbindService(mConnection);

			Logger.info(TAG, "Unbound from service successfully.");
		}
		catch (Throwable t)
		{
			Logger.warn(TAG, "Failed to unbind from the service", t);
		}

		// onResume creates a new monitor each time, so this stops the one started by the matching
		// resume.
		signalMonitor.stopListening();

		Logger.info(TAG, "Activity Paused");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Logger.info(TAG, "Activity resumed");

		// bindService returns before the connection callback runs, so the mService checks below
		// only see a binding that was already established. On a first resume no suspendWifiControl is sent
		// and no scan is posted here.
		bindToService();

		// Notify the service that the activity has been resumed
		if (mService != null)
		{
			try
			{
				mService.suspendWifiControl();
				Logger.info(TAG, "Resumed activity: Not allowing service to disable WiFi");
			}
			catch (RemoteException e)
			{
				// There is nothing special we need to do if the service has crashed.
				Logger.info(TAG, "RemoteException occurred in onResume()");
			}
		}
		else if (!paused)
		{
			Logger.info(TAG, "mService==null in onResume()");
		}

		if (paused)
		{
			paused = false;
		}

		// Register an intent filter to watch for changes in network state.
		IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(wifiStateReceiver, filter);

		// Ensure WiFi is on
		ensureWifiEnabled();

		// If the service is not bound, do not schedule a scan.
		if (mService != null)
		{
			// Schedule the scan runnable.
			Logger.info(TAG, "Restarting WiFi Scanner");
			// The post runs on this activity's looper after onResume returns, not synchronously.
			handler.post(scanRunnable);
		}

		// Initialize the signal strength monitor
		signalMonitor = new SignalStrengthMonitor(this.getApplicationContext());

		// Begin listening to signal strength change events
		signalMonitor.startListening();

		// Update the status bar
		updateStatusBar();
	}

	/*
	 * Creates the menu items
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu, menu);
		return true;
	}

	/*
	 * Handles item selections
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menupref:
				openPreferences();
				return true;
			case R.id.menusettings:
				ActivityLauncher.launchActivity(getApplicationContext(),
						ActivityScreen.EditAdvancedSettings);
				return true;
			// Launch the Location Presenter
			case R.id.menumap:
				ActivityLauncher.launchActivity(getApplicationContext(),
						ActivityScreen.MyLocationPresenter);
				return true;
			case R.id.menuhelp:
				Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppPreferences
						.getBaseUrl()
						+ "/Register.aspx"));
				startActivity(webIntent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	LocationListener locationListener = new LocationUpdateListener(this);

	/**
	 * Returns true when WiFi is already on; otherwise returns whatever setWifiState reports for
	 * the enable request.
	 */
	final boolean ensureWifiEnabled()
	{
		if (wifiManager.isWifiDisabled())
		{
			return wifiManager.setWifiState(true, false);
		}

		return true;
	}

	void showDetailsDialog(final Context context, final AccessPointInfo info)
	{
		LayoutInflater factory = LayoutInflater.from(this);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(info.getSsid());
		final View detailsView = factory.inflate(R.layout.details, null);

		ViewGroup infoLayout = (ViewGroup) detailsView.findViewById(R.id.info);

		final WifiInfo wifiInfo = wifiManager.getCurrentConnection();

		// If the AP is currently connected, display connected details
		if (wifiInfo.getNetworkId() >= 0
				&& wifiInfo.getBSSID() != null
				&& wifiInfo.getBSSID().toUpperCase().equals(
						info.getMacAddress().toString().toUpperCase())
				&& wifiInfo.getSupplicantState() == SupplicantState.COMPLETED)
		{
			addDetailRow(infoLayout, R.string.status, "Connected");

			if (info.getLastConnDate() != null)
			{
				// getLastConnDate() holds the time of the last connection, so this row shows the
				// time elapsed since then.
				String duration = formatDuration(info.getLastConnDate());
				addDetailRow(infoLayout, R.string.duration, duration);
			}

			addDetailRow(infoLayout, R.string.ip, IpAddressFormatter
					.format(wifiInfo.getIpAddress()));

			// getCapabilities() holds the security label here; the same value is shown in the
			// R.string.security row.
			if (settings.isDataCollectionPolicy()
					&& info.getCapabilities().equalsIgnoreCase(WifiAccessPointManager.openSecurity))
			{
				try
				{
					LocationQuality serviceQuality = mService == null ? null : mService.getLocationQuality(2);

					if (serviceQuality != null)
					{
						addDetailRow(infoLayout, R.string.uAccess, formatQuality(Integer
								.valueOf(serviceQuality.getErrorMetric()), serviceQuality
								.getSource()));
					}
					else
					{
						addDetailRow(infoLayout, R.string.uAccess, "Not a uAccess Network");
					}
				}
				catch (RemoteException re)
				{
					Logger.warn(TAG, "Error getting Location Quality from Service");
				}

				APCollector apCollector = new APCollector(getApplicationContext());

				Integer bestLocationMetric = apCollector.getOldMetric(info.getMacAddress()
						.toString());
				Integer accuracy = apCollector.getAccuracy(info.getMacAddress().toString());
				// The "best" row appears only when APCollector has both a metric and an accuracy
				// stored for this MAC.
				if (bestLocationMetric != null && accuracy != null)
				{
					addDetailRow(infoLayout, R.string.best, formatQuality(Integer
							.valueOf(bestLocationMetric), Integer.valueOf(accuracy)));
				}

				try
				{
					LocationQuality serviceQuality = mService == null ? null : mService.getCurrentLocationQuality();

					if (serviceQuality != null)
					{
						addDetailRow(infoLayout, R.string.current, formatQuality(Integer
								.valueOf(serviceQuality.getErrorMetric()), serviceQuality
								.getSource()));
					}
					else
					{
						addDetailRow(infoLayout, R.string.current, "Not available");
					}
				}
				catch (RemoteException re)
				{
					Logger.error(TAG, "Error getting Location Quality from Service");
				}

			}

			alert.setPositiveButton("Disconnect", new DisconnectListener(this));
		}
		else
		{
			// If the AP is not connected, display disconnected details
			addDetailRow(infoLayout, R.string.status, "Disconnected");

			if (info.isBlocked())
			{
				// Blocked network: offer to unblock it.
				alert.setPositiveButton("Unblock", new UnblockAccessPointListener(this, context,
						info));
			}
			else
			{
				alert.setPositiveButton("Connect", new AccessPointActionListener(this, info));
			}
		}

		// Add standard details
		addDetailRow(infoLayout, R.string.rssi, info.getRssi() + " dBm");

		addDetailRow(infoLayout, R.string.security, info.getCapabilities());

		// A frequency outside the 2.4 GHz table (5 GHz) has no channel: shown as "null", as in the list.
		String channel = WifiChannels.frequencyToChannel(info.getFrequency()) + " ("
				+ Integer.toString(info.getFrequency()) + " MHz)";

		addDetailRow(infoLayout, R.string.channel, channel);

		addDetailRow(infoLayout, R.string.bssid, info.getMacAddress().toString().toUpperCase());

		addDetailRow(infoLayout, R.string.source, info.getAccessMode().toString());

		if (info.getLastConnDate() != null)
		{
			addDetailRow(infoLayout, R.string.last_connected, formatDate(info.getLastConnDate()));
		}

		alert.setNegativeButton("Close", null);

		alert.setView(detailsView);
		alert.show();
	}

	/**
	 * This will determine if the access point is secured or open, and call the appropriate methods
	 * to connect.
	 */
	protected void connectTo(AccessPointInfo serviceResult)
	{
		// A secured network found by a scan needs a passphrase
		if (serviceResult.getAccessMode() == ScanMode.Scan
				&& !serviceResult.getCapabilities().equals(WifiAccessPointManager.openSecurity))
		{
			showPassphraseDialog(serviceResult);
		}
		else
		// open or already known network
		{
			forceConnect(serviceResult);
		}
	}

	private void addDetailRow(final ViewGroup infoLayout, final int nameId, final String value)
	{
		LayoutInflater factory = getLayoutInflater();
		final View row = factory.inflate(R.layout.detail_row, infoLayout, false);
		TextView textView = ((TextView) row.findViewById(R.id.name));
		textView.setText(nameId);
		textView = ((TextView) row.findViewById(R.id.value));
		textView.setText(value);
		infoLayout.addView(row);
	}

	void showContextMenu(final Context context, final AccessPointInfo info,
			final boolean connected)
	{
		String menuItems = "View Network";
		if (!connected)
		{
			switch (info.getAccessMode())
			{
				case Scan:
				case UAccess:
					if (isInKnownTable(info))
					{
						if (info.isBlocked())
						{
							menuItems += "," + "Unblock Network";
						}
						else
						{
							menuItems += "," + "Connect to Network" + "," + "Block Network";
						}
					}
					else
					{
						menuItems += "," + "Connect to Network";
					}
					break;
				case Cached:
					if (info.isBlocked())
					{
						menuItems += "," + "Unblock Network" + "," + "Forget Network";
					}
					else
					{
						menuItems += "," + "Connect to Network" + "," + "Block Network" + ","
								+ "Forget Network";
					}
					break;
				default:
					Logger.warn(TAG, "The APType ", info.getAccessMode().toString(),
							" shouldn't be found here");
			}
		}
		else
		{
			menuItems += "," + "Disconnect";
			// A connected Scan-mode AP falls to the default branch and gets only View and
			// Disconnect.
			switch (info.getAccessMode())
			{
				case UAccess:
					menuItems += "," + "Block Network";
					break;
				case Cached:
					menuItems += "," + "Block Network" + "," + "Forget Network";
					break;
				default:
					Logger.warn(TAG, "The APType ", info.getAccessMode().toString(),
							" shouldn't be found here");
			}
		}
		// The labels are joined with commas and then split, so no label may contain a comma. Array
		// order is the order shown to the user.
		String[] menu = menuItems.split(",");
		showActionDialog(menu, info, context);
	}

	final void notifyDeviceUnblocked()
	{
		if (mService != null)
		{
			try
			{
				mService.onDeviceUnblocked();
			}
			catch (RemoteException e)
			{
				// There is nothing special we need to do if the service has crashed.
			}
		}
	}

	private void showActionDialog(String[] menu, AccessPointInfo info, Context context)
	{
		AlertDialog.Builder actionMenu = new AlertDialog.Builder(this);
		actionMenu.setTitle(info.getSsid());
		actionMenu.setItems(menu, new NetworkMenuListener(this, context, info, menu));
		actionMenu.show();
	}

	boolean isConnectedTo(final MacAddress macAddress)
	{
		WifiInfo wifiInfo = wifiManager.getCurrentConnection();
		if (wifiInfo.getBSSID() != null)
		{
			MacAddress address = MacAddress.parse(wifiInfo.getBSSID());
			if (wifiInfo.getNetworkId() != -1 && address.equals(macAddress))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * <p>
	 * Asks the service to connect to the given access point, tagging it with the current location,
	 * and then disables or removes the previously connected network.
	 * </p>
	 * 
	 * @param info
	 *            The access point to connect to.
	 */
	void forceConnect(final AccessPointInfo info)
	{
		// Get the error metric
		Integer errorMetric = APCollector.computeErrMetric(location, info.getRssi());

		Logger.info("APCollector", "ForceConnect to [", info.getSsid(), "]");

		info.setLocation(location);
		info.setErrorMetric(errorMetric);

		Integer accuracy = location.getAccuracy();
		Logger.info(TAG, "Force connect AP location: ", location.toString(), " Accuracy: ",
				accuracy == null ? null : accuracy.toString(), " ft");

		if (mService != null)
		{
			try
			{
				// The old id and the current AP are read before connect(), so they describe the
				// network being left behind.
				int oldNetworkId = mService.getCurrentNetworkId();
				AccessPointInfo currentNetwork = mService.getConnectedAccessPoint();

				// Connect to the new Network
				if (mService.connect(info))
				{
					Logger.info(TAG, "Service is initiating connection...");
				}
				else
				{
					Logger.info(TAG, "Service FAILED to initiate connection...");
				}

				// Disable the previous network if warranted.
				if (oldNetworkId != -1)
				{
					if (currentNetwork != null)
					{
						// A previous uAccess network is removed
						if (currentNetwork.getAccessMode().isUAccess())
						{
							wifiManager.forgetNetwork(oldNetworkId);
							Logger.info(TAG, "Removed Old Network ID:", Integer
									.toString(oldNetworkId));
						}
						else
						// The old network is not a uAccess network, disable it to remove the
						// connection, but don't erase it
						{
							wifiManager.disableNetwork(oldNetworkId);
							Logger.info(TAG, "Disable Old Network ID:", Integer
									.toString(oldNetworkId));
						}

					}
					else
					{
						Logger
								.info(
										TAG,
										"Service has not connected to any networks. Not disabling or removing network.");
					}
				}
				else
				// not currently connected to any network
				{
					Logger.info(TAG, "Previous Network ID=-1. Not disabling or removing network.");
				}

			}
			catch (RemoteException e)
			{
				// There is nothing special we need to do if the service has crashed.
			}
		}

	}

	/**
	 * <p>
	 * This method is used to open a dialog that will prompt the user for the passphrase for the
	 * access point.
	 * 
	 * @param apInfo
	 */
	private void showPassphraseDialog(final AccessPointInfo apInfo)
	{
		LayoutInflater factory = LayoutInflater.from(this);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(apInfo.getSsid());
		final View passphraseView = factory.inflate(R.layout.passphrase, null);
		EditText passphrase = (EditText) passphraseView.findViewById(R.id.etPassphrase);
		CheckBox cb = (CheckBox) passphraseView.findViewById(R.id.cbPassword);
		cb.setOnCheckedChangeListener(new PasswordVisibilityListener(this, passphrase));
		alert.setPositiveButton("Connect", new SavePasswordListener(this, apInfo, passphrase));
		alert.setNegativeButton("Cancel", null);

		alert.setView(passphraseView);
		alert.show();
	}

	/**
	 * <p>
	 * This method updates the status bar at the top of the interface. When connected to a wireless
	 * network, it displays the network name along with a signal strength icon, and at the bottom
	 * the RSSI, link speed and IP address. Otherwise it displays the carrier name (or
	 * "Cell Network") and at the bottom the signal strength and cellular network type.
	 * </p>
	 */
	final void updateStatusBar()
	{
		WifiInfo wifiInfo = wifiManager.getCurrentConnection();
		// A negative network id means no WiFi connection, so the bar shows the cellular state
		// instead.
		if (wifiInfo.getNetworkId() < 0)
		{
			// Get the name of the carrier
			String carrier = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
					.getNetworkOperatorName();

			// Get the connection speed type
			int networkType = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
					.getNetworkType();

			// Attempt to acquire the carrier name if the previous lookup didn't produce a value.
			if (carrier.equals(""))
			{
				carrier = CarrierNames.currentCarrierName(this);
			}

			// If no carrier name was found, set a default value
			if (carrier.equals(""))
			{
				carrier = cellNetwork;
			}

			apView.setText(carrier);

			// Decide the signal icon and display the RSSI
			try
			{

				Integer rssi = signalMonitor.getSignalDbm();

				String mode = NetworkTypeNames.getNetworkTypeName(networkType);
				if (rssi != null)
				{
					String signal = rssi.toString();
					bottomText.setText(signal + " dBm   " + mode);
				}
				else
				{
					bottomText.setText(mode);
				}

				TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				Logger.info(TAG, "Phone Type: ", Integer.toString(tel.getPhoneType()));

				// Display the corresponding icons
				signalIcon.setImageResource(R.drawable.signal3);
				lockIcon.setImageResource(R.drawable.stat_happy);

			}
			catch (UnknownPhoneTypeException err)
			{
				Logger.error(TAG, "Unknown Phone Type: ", Integer.toString(err.getCode()));
			}
			catch (UnknownNetworkTypeException stat)
			{
				Logger.error(TAG, "Unknown Cell Network Type: ", NetworkTypeNames
						.getNetworkTypeName(stat.getCode()), " (", Integer.toString(stat.getCode()),
						")");
			}
		}
		else
		{
			// If connected to a wireless network, display the network name, and IP address
			apView.setText(wifiInfo.getSSID());
			Integer rssi = null;
			// If apResults exists but lacks the connected BSSID, rssi stays null and neither the
			// bottom text nor the signal icon is updated.
			if (apResults != null && wifiInfo.getBSSID() != null)
			{
				// If the scan results were from an actual scan, grab the last RSSI
				AccessPointInfo apInfo = apResults.get(MacAddress.parse(wifiInfo.getBSSID()));
				if (apInfo != null)
				{
					// The lock icon is only ever set for secured networks; for an open one it
					// keeps whatever image it had.
					if (!apInfo.getCapabilities().equals(WifiAccessPointManager.openSecurity))
					{
						lockIcon.setImageResource(R.drawable.dialpad_lock);
					}

					rssi = apInfo.getRssi();
					bottomText.setText(rssi + "dBm   " + wifiInfo.getLinkSpeed() + "Mbps   "
							+ "IP Address: "
							+ IpAddressFormatter.format(wifiInfo.getIpAddress()));
				}
			}
			else
			{
				// If the scan results were not available, grab the RSSI from the WifiInfo
				rssi = wifiInfo.getRssi();
				bottomText.setText(rssi + "dBm   " + wifiInfo.getLinkSpeed() + "Mbps   "
						+ "IP Address: " + IpAddressFormatter.format(wifiInfo.getIpAddress()));
			}

			// Display the signal icon
			if (rssi != null)
			{
				signalIcon.setImageResource(IpAddressFormatter.iconForRssi(rssi));
			}
		}
	}

	void updateConnectionState(NetworkInfo.DetailedState detailedState)
	{
		// get the access point views
		TextView accessPoint = (TextView) findViewById(R.id.ap_view);
		TextView bottomText = (TextView) findViewById(R.id.bottomtext);

		WifiInfo wifiInfo = wifiManager.getCurrentConnection();
		// Any state other than the two below clears the bottom text to a single space.
		String message = " ";
		if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR)
		{
			Logger.info(NetworkConnectionManager.TAG, "Activity: Obtaining IP Address...");
			message = "Obtaining IP Address...";
		}
		else if (detailedState == NetworkInfo.DetailedState.CONNECTING)
		{
			Logger.info(NetworkConnectionManager.TAG, "Activity: Connecting...");
			message = "Connecting...";
		}
		accessPoint.setText(wifiInfo.getSSID());
		bottomText.setText(message);
	}

	/**
	 * Asks the user to confirm forgetting a network.
	 * 
	 * @param macAddress
	 */
	final void confirmForget(final Context context, final String prompt, final String macAddress,
			final CacheRemoval removal, final ScanMode scanMode)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Warning!");
		alert.setMessage("Are you sure you want to forget " + prompt + "?");
		// Non-cancelable, so the dialog can close only through Yes or No and one of the two
		// listeners always runs.
		alert.setCancelable(false);
		alert.setPositiveButton("Yes", new RemoveCachedNetworkListener(this, context, macAddress,
				prompt, removal, scanMode));

		alert.setNegativeButton("No", new NetworkCancelListener(this));

		alert.show();
	}

	final void confirmDisconnectOrBlock(final Context context, final AccessPointInfo apInfo,
			final boolean block, final boolean disconnect)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		String message;

		// block selects the wording; both flags are passed through unchanged to
		// BlockOrDisconnectListener.
		if (!block)
		{
			message = "Are you sure you want to disconnect from " + apInfo.getSsid() + "?";
		}
		else
		{
			message = "Are you sure you want to block " + apInfo.getSsid() + "?";
		}

		alert.setTitle("Warning!");
		alert.setMessage(message);
		alert.setCancelable(false);

		alert.setPositiveButton("Yes", new BlockOrDisconnectListener(this, block, context, apInfo,
				disconnect));
		alert.setNegativeButton("No", new ManagerCancelListener(this));
		alert.show();
	}

	private String formatDuration(final Date timestamp)
	{
		long current = new Date().getTime();
		long ms = current - timestamp.getTime();

		// Hours are not wrapped at 24: 3,725,000 ms gives "01:02:05" and 90,000,000 ms gives
		// "25:00:00". Remaining milliseconds are truncated.
		long hr = ms / 3600000;
		ms -= hr * 3600000;
		long mn = ms / 60000;
		ms -= mn * 60000;
		long sg = ms / 1000;

		return String.format("%02d:%02d:%02d", hr, mn, sg);
	}

	private String formatDate(final Date timestamp)
	{
		// 12-hour clock with an AM/PM marker, in the default locale and time zone.
		SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");

		return fmt.format(timestamp);
	}

	private boolean isInKnownTable(final AccessPointInfo detailInfo)
	{
		boolean isInList = false;

		if (knownTable != null)
		{
			// Linear scan over every key; it keeps going after a match. A null knownTable yields
			// false.
			for (Enumeration<MacAddress> e = knownTable.keys(); e.hasMoreElements();)
			{
				MacAddress mac = e.nextElement();

				if (detailInfo.getMacAddress().equals(mac))
				{
					isInList = true;
				}
			}
		}

		return isInList;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.info(TAG, "onActivityResult: requestCode: ", Integer.toString(requestCode),
				" resultCode: ", Integer.toString(resultCode));

		// When preferences come back with BACK, the BACK result is passed on to this activity's
		// own caller and this screen finishes.
		if (requestCode == PREFERENCES && resultCode == BACK)
		{
			setResult(BACK, new Intent());
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Launches preferences activity
	public void openPreferences()
	{
		Intent i = new Intent(this, EditPreferences.class);
		startActivityForResult(i, PREFERENCES);
	}

	private String formatQuality(final Integer score, final Integer accuracy)
	{
		// For example, a score of 85 with accuracy 30 gives "85 (30 ft)". A null argument prints
		// as "null".
		return score + " (" + accuracy + " ft)";
	}
}
