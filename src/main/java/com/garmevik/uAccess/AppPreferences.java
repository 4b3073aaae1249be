package com.garmevik.uAccess;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.garmevik.datatypes.PreferenceValue;
import com.garmevik.datatypes.Precision;
import com.garmevik.uAccess.ipc.ConnectionMonitorSettings;

/**
 * Each instance getter rereads the default SharedPreferences on every call and caches the result
 * in its field. The field initializers only hint at the defaults; the getters' own default
 * arguments are what count. Most setters write and commit without touching the cached field.
 */
public class AppPreferences implements ConnectionMonitorSettings {

	/** Largest radius, in feet, around a fix within which APs are fetched */
	private static final int maxSearchRadius = 15840;
 
	/** URL for the services portal */
	private static final String servicesUrl = "https://services.vendor.example";

	/** URL to the base uAccess page */
	private static final String baseUrl = "https://portal.vendor.example";

	/** Site to ping to test connectivity */ 
	private static final String liveWebSite = "http://portal.vendor.example/ping.ashx";
	
	/** fixed service app key */
	private static final String appKey = "YOUR_APP_KEY";

	/** Connect timeout in ms for HTTP */
	private static final long connectTimeout = 7000;

	/** Amount of time to wait for completion of HTTP request */
	private static final long waitTimeout = 17000;
	
	/** Feet per mile */
	private static final long feetPerMile = 5280;

	/** Precision of the location of an AP from the server */
	private static final Precision defaultPrecision = Precision.Fine;
	
	public static Precision getDefaultPrecision() {
		return defaultPrecision;
	}
	
	/** Accuracy, in feet, of an AP from the server whose answer gives none */
	private static final Integer defaultAccuracy = 100;

	public static Integer getDefaultAccuracy() {
		return defaultAccuracy;
	}

	/** Number of milliseconds in a minute */
	private static final long minuteMillis = 60 * 1000;
	
	/** Margin, in percent, added to the accuracy of a fix that misses the required accuracy */
	private static int accuracyMarginPercent = 25;
	
	/** Are we in test mode? */
	private static boolean testMode = true;
	
	private boolean loggedIn = false;
	
	private boolean firstTimeLogin = true;
	
	// Service enabled means "we toggled the master switch"
	private boolean serviceEnabled = true;
	
	// Whether guest mode is selected. 
	private boolean guestMode = false;
		
	// Defines whether securenet is enabled
	private boolean securenetEnabled =  false;	
	
	// Is auto-connect enabled?
	private boolean autoConnectEnabled = true;
	
	// Toggle whether We should scan for UAccess spectrum
	private boolean scanEnabled = true;

	// Signal threshold in dBm
	private int rssiThreshold = -95;
	
	// In feet
	private long proximityRadius = 600;
	
	/** Amount of time to wait between AP scans */
	private long apScanRetryInterval = 10000;
	/** Worst location accuracy, in feet, with which an AP is collected */
	private static int collectAccuracyThreshold = 3000;	
	public static int getCollectAccuracyThreshold() {
		return collectAccuracyThreshold;
	}
	
	// How often we sample/monitor AP availability
	private long monitorInterval = 10000;
	
	// Maximum number of action retries
	private int maxRetry = 3;
	
	private static int mapAccuracyLimit = 300;
	public static int getMapAccuracyLimit() {
		return mapAccuracyLimit;
	}
	
	// 	Motion check threshold
	private double motionThreshold = 1.14;
	
	// Max time to determine if we are moving
	private long motionCheckTimeout = 10 * minuteMillis;
	
	// Whether we are checking for motion detection before connecting/scanning
	private boolean motionCheckEnabled = true;
	
	// Whether we notify for failed VPN connections
	private boolean vpnNotifyEnabled = false;
	
	// Whether we have the login credentials saved
	private boolean savedLoginCredentials = false;
	
	// Location accuracy tolerance
	private float requiredAccuracyMeters = 100f;
	
	// Saved username for login
	private String savedUserName = "";
	
	// Saved password for login
	private String savedPassword = "";
	
	// Suspend event handling when the screen turns off
	private boolean screenOffPolicy = true;
	
	// Make an audible indication
	private boolean audibleNotification = true;
	
	// Collect and upload spectrum data to the cloud
	private boolean dataCollectionPolicy = true;
	
	// Only send data upstream if we're connected to WiFi
	private boolean uploadOnlyOverWifi = true;
	
	// If not using WiFi for uploads, only send this number of observations at once.
	private int autoUploadThreshold = 3;

	// Authorization Token
	private String authId = "";
	
	//profileId
	private String profileId = "";
	
	private boolean keepWifiOnUponQuit = true;
	
	// Whether the service needs to be running
	private boolean serviceNeedsToBeRunning = false;
	
	private boolean connectionAvailabilityNotify = true;
	
	private boolean runningInGuestMode = false;
	
	
	private Context context;
		
	// Ping site to test connectivity
	public static String getPingUrl() {
		return onServer(liveWebSite);
	}

	/**
	 * @return the largest search radius around a fix (units: ft)
	 */
	public static int getMaxSearchRadius() {
		return maxSearchRadius;
	}

	public static String getServicesUrl() {
		return onServer(servicesUrl);
	}
	
	public static String getBaseUrl() {
		return onServer(baseUrl);
	}

	/**
	 * The JVM system property "uaccess.server" (scheme, host and port), when set, replaces the
	 * scheme and host of the given URL.
	 */
	private static String onServer(String url) {
		String server = System.getProperty("uaccess.server");
		return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
	}
	
	public static String getAppKey() {
		return appKey;
	}

	public static long getConnectTimeout() {
		return connectTimeout;
	
	}

	public static long getWaitTimeout() {
		return waitTimeout;
	}

	public static long getFeetPerMile() {
		return AppPreferences.feetPerMile;
	}

	public static long getHourMillis() {
		return DateUtils.HOUR_IN_MILLIS;
	}

	public static long getMinuteMillis() {
		return minuteMillis;
	}

	public static int getAccuracyMarginPercent() {
		return accuracyMarginPercent;
	}

	public static boolean isTestMode() {
		return testMode;
	}

	
	/**
	 * context backs every read and write, so it must stay valid for the object's lifetime.
	 */
	public AppPreferences(Context context) {
		this.context = context;
	}
	
	/**
	 * Return the value of a preference from the shared preferences area
	 * 
	 * @param key
	 * @return value of the indicate preference
	 */
	synchronized public PreferenceValue getPreference(String key) {
		// Unknown keys return null and a null key throws. Keys must match the stored names
		// exactly, including the "signalTrehsoldPref" spelling. The numeric keys return the
		// converted value (dBm, milliseconds), not the raw stored number.
		PreferenceValue returnValue = null;
		if(key.equals("motionCheckbox")) { 
			returnValue = new PreferenceValue(isMotionCheckEnabled());
		} else if (key.equals("securenetCheckbox")) { 
			returnValue = new PreferenceValue(isSecurenetEnabled());
		} else if (key.equals("serviceCheckbox")) {
			returnValue = new PreferenceValue(isServiceEnabled());
		} else if (key.equals("connectionAvailabilityNotifyCheckbox")) {
			returnValue = new PreferenceValue(isConnectionAvailabilityNotify());
		} else if (key.equals("vpnClientNotifyCheckbox")) {
			returnValue = new PreferenceValue(isVpnNotifyEnabled());
		} else if (key.equals("_keepWiFiOnUponQuit")) {
			returnValue = new PreferenceValue(isKeepWifiOnUponQuit());
		} else if (key.equals("signalTrehsoldPref")) {
			returnValue = new PreferenceValue(getSignalThreshold());
		} else if (key.equals("MaxRetryPref")) {
			returnValue = new PreferenceValue(getMaxRetry());
		} else if (key.equals("proximityRadiusPref")) {
			returnValue = new PreferenceValue(getProximityRadius());
		} else if (key.equals("motionCheckTimeoutPref")) {
			returnValue = new PreferenceValue(getMotionCheckTimeout());
		} else if (key.equals("APScanRetryIntervalPref")) {
			returnValue = new PreferenceValue(getApScanRetryInterval());
		} else if (key.equals("monitorIntervalPref")) {
			returnValue = new PreferenceValue(getMonitorInterval());
		} else if (key.equals("_requiredAccuracyMeters")) {
			returnValue = new PreferenceValue(getRequiredAccuracy());
		} else if (key.equals("motionThreshText")) {
			returnValue = new PreferenceValue(getMotionThreshold());
		} else if (key.equals("_authId")) {
			returnValue = new PreferenceValue(getAuthId());
		} else if (key.equals("ScreenOffPolicy")) {
			returnValue = new PreferenceValue(isScreenOffPolicy());
		} else if (key.equals("AudibleNotificationPreference")) {
			returnValue = new PreferenceValue(isAudibleNotification());
		} else if (key.equals("dataCollectionPolicy")) {
			returnValue = new PreferenceValue(isDataCollectionPolicy());
		} else if (key.equals("uploadOnlyOverWifi")) {
			returnValue = new PreferenceValue(isUploadOnlyOverWifi());
		} else if (key.equals("autoUploadThreshold")) {
			returnValue = new PreferenceValue(getAutoUploadThreshold());
		}
		return returnValue;
	}

	synchronized public boolean isServiceEnabled() {	
		serviceEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("serviceCheckbox", true);
		return serviceEnabled;
	}
	
	synchronized public void setServiceEnabled(boolean serviceEnabled) {
		
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				
		prefsEditor.putBoolean("serviceCheckbox", serviceEnabled);
		// commit() writes synchronously, so every setter blocks its caller until the change is on
		// disk.
		prefsEditor.commit();
		
	}
	
	synchronized public String getAuthId() {
		authId = PreferenceManager.getDefaultSharedPreferences(context).getString("_authId", "");
		return authId;
	}
	
	synchronized public void setAuthId(String authId) {
	
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		prefsEditor.putString("_authId", authId);
		prefsEditor.commit();
	}
		
	synchronized public int getSignalThreshold() {
		// Stored as an offset of +110 dBm, so the stored value stays non-negative: the default 15
		// gives -95 dBm and a stored 30 gives -80 dBm. SharedPreferences.getInt throws
		// ClassCastException if the key holds a non-int value.
		rssiThreshold = PreferenceManager.getDefaultSharedPreferences(context).getInt("signalTrehsoldPref", -95 + 110);
		rssiThreshold = rssiThreshold - 110;
		return rssiThreshold;
	}
	
	synchronized public long getApScanRetryInterval() {
		// Stored in seconds; the default 10 gives 10000 ms.
		apScanRetryInterval = PreferenceManager.getDefaultSharedPreferences(context).getInt("APScanRetryIntervalPref", 10);
		apScanRetryInterval = apScanRetryInterval * 1000; 
		return apScanRetryInterval;
	}
	
	@Override
	public int getDisconnectThreshold(){
		return applyMargin(getSignalThreshold());
	}


	/**
	 * Subtracts 10 dB: a threshold of -95 dBm becomes -105 dBm.
	 */
	public static int applyMargin(int rssiThreshold) {
		return rssiThreshold - 10;
	}

	/**
	 * Return the true service polling interval, in milliseconds. 
	 */
	@Override
	synchronized public long getMonitorInterval() {
		// Stored as seconds above a floor of 5: the default 5 gives (5 + 5) * 1000 = 10000 ms, and
		// a stored 0 gives 5000 ms.
		monitorInterval = PreferenceManager.getDefaultSharedPreferences(context).getInt("monitorIntervalPref", 5);
		monitorInterval = monitorInterval+5; // minimum of 5 seconds, no matter what.
		monitorInterval = monitorInterval * 1000; 		
		return monitorInterval;
	}
	
	synchronized public int getMaxRetry() {
		maxRetry = PreferenceManager.getDefaultSharedPreferences(context).getInt("MaxRetryPref", 3);
		return maxRetry;
	}	
	
	synchronized public long getMotionCheckTimeout() {
		motionCheckTimeout = PreferenceManager.getDefaultSharedPreferences(context).getInt("motionCheckTimeoutPref", 9);
		// Stored as minutes minus one: the default 9 gives (9 + 1) * 60000 = 600000 ms, or ten
		// minutes.
		motionCheckTimeout = (motionCheckTimeout + 1) * minuteMillis;		
		return motionCheckTimeout; 
	}
	
	synchronized public float getRequiredAccuracy() {
		requiredAccuracyMeters = PreferenceManager.getDefaultSharedPreferences(context).getFloat("_requiredAccuracyMeters", 100f);
		return requiredAccuracyMeters;
	}
	
	synchronized public long getRemainingRadius() {
		return remainingAfter(getProximityRadius());
	}

	/**
	 * Feet per mile minus the radius: a 600 ft radius leaves 5280 - 600 = 4680. A radius above
	 * 5280 gives a negative result.
	 */
	public static long remainingAfter(long proximityRadius) {
		return getFeetPerMile() - proximityRadius;
	}

	synchronized public double getMotionThreshold() {
		// The default empty string always falls back to 1.14, as does any text Double.valueOf
		// rejects. Surrounding whitespace is trimmed before parsing.
		String motionThresholdText = PreferenceManager.getDefaultSharedPreferences(context).getString("motionThreshText", "");
		
		try {
			motionThreshold = Double.valueOf(motionThresholdText.trim());				
		} catch (NumberFormatException e) {
			motionThreshold = 1.14;	
		}
		
		return motionThreshold;
	}

	synchronized public long getProximityRadius() {
		proximityRadius = PreferenceManager.getDefaultSharedPreferences(context).getInt("proximityRadiusPref", 600);
		return proximityRadius;
	}

	synchronized public boolean isGuestMode() {
		guestMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("guestmodeCheckbox", false);
		return guestMode;
	}

	synchronized public void setGuestMode(boolean guestMode) {
		
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		prefsEditor.putBoolean("guestmodeCheckbox", guestMode);
		prefsEditor.commit();
	}
	
	synchronized public boolean isRunningInGuestMode() {
		runningInGuestMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("runningInGuestMode", false);
		return runningInGuestMode;
	}
	
	synchronized public void setRunningInGuestMode(boolean running) {
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		prefsEditor.putBoolean("runningInGuestMode", running);
		prefsEditor.commit();
	}


	synchronized public boolean isSecurenetEnabled() {		
		securenetEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("securenetCheckbox", false);		
		return securenetEnabled;
	}

	synchronized public void setAutostart(boolean autostart) {
		
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		prefsEditor.putBoolean("autostartCheckbox", autostart);
		prefsEditor.commit();
	}

	synchronized public boolean isVpnNotifyEnabled() {
		vpnNotifyEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("vpnClientNotifyCheckbox", false);
		return vpnNotifyEnabled;
	}

	public boolean isMotionCheckEnabled() {		
		motionCheckEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("motionCheckbox", true);
		return motionCheckEnabled;
	}

	synchronized public boolean isSavedLoginCredentials() {		
		savedLoginCredentials = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("_isSavedLoginCredentials", false);		
		return savedLoginCredentials;
	}

	synchronized public void setSavedLoginCredentials(boolean isSavedLoginCredentials) {
		
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		prefsEditor.putBoolean("_isSavedLoginCredentials", isSavedLoginCredentials);
		prefsEditor.commit();
	}

	synchronized public String getSavedUserName() {
		savedUserName = PreferenceManager.getDefaultSharedPreferences(context).getString("savedLoginUserName", "");
		return savedUserName;
	}

	synchronized public void setSavedUserName(String savedUserName) {
		
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

		prefsEditor.putString("savedLoginUserName", savedUserName);
		prefsEditor.commit();
	}

	synchronized public String getSavedPassword() {
		savedPassword = PreferenceManager.getDefaultSharedPreferences(context).getString("savedLoginPassword", "");
		return savedPassword;
	}

	synchronized public void setSavedPassword(String savedPassword) {
		
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		prefsEditor.putString("savedLoginPassword", savedPassword);
		prefsEditor.commit();
	}

	synchronized public void setProfileId(String profileId) {
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		prefsEditor.putString("_profileId", profileId);
		prefsEditor.commit();
	}

	synchronized public void setUserLoggedIn(boolean loginStatus) {
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		prefsEditor.putBoolean("_isUserLoggedIn", loginStatus);
		prefsEditor.commit();
	}

	synchronized public boolean isUserLoggedIn() {
		loggedIn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("_isUserLoggedIn", false);

		return loggedIn;
	}
	
	/**
	 * Use this method to set/reset the boolean that tells if the service
	 * needs to be running.
	 * @param needToBeLoggedIn
	 */
	synchronized public void setServiceNeedsRunning(boolean needToBeLoggedIn) {
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		prefsEditor.putBoolean("_uAccessServiceNeedsToBeRunning", needToBeLoggedIn);
		prefsEditor.commit();
	}
	
	synchronized public boolean isServiceNeedsRunning() {
		serviceNeedsToBeRunning = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("_uAccessServiceNeedsToBeRunning", false);
		
		return serviceNeedsToBeRunning;
	}
	
	public void setFirstTimeLogin(boolean isFirstTime) {
		
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		prefsEditor.putBoolean("_firstTimeLogin", isFirstTime);
		prefsEditor.commit();
	}

	public boolean isFirstTimeLogin() {
		firstTimeLogin = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("_firstTimeLogin", true);
		
		return firstTimeLogin;
	}
	
	public boolean isKeepWifiOnUponQuit() {
		keepWifiOnUponQuit = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("_keepWiFiOnUponQuit", true);
		return keepWifiOnUponQuit;
	}

	public void setKeepWifiOnUponQuit(boolean keepWifiOnUponQuit) {
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		prefsEditor.putBoolean("_keepWiFiOnUponQuit", keepWifiOnUponQuit);
		prefsEditor.commit();
	}	
	
	public boolean isConnectionAvailabilityNotify() {
		connectionAvailabilityNotify = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("connectionAvailabilityNotifyCheckbox", true);
		return connectionAvailabilityNotify;
	}

	public static boolean isAlwaysEnabled() {
		return true;
	}

	public boolean isScreenOffPolicy() {
		screenOffPolicy =  PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ScreenOffPolicy", true);
		return screenOffPolicy;
	}

	public boolean isAudibleNotification() {
		audibleNotification =  PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AudibleNotificationPreference", true);
		return audibleNotification;
	}

	public boolean isDataCollectionPolicy() {
		dataCollectionPolicy =  PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dataCollectionPolicy", true);
		return dataCollectionPolicy;
	}

	public void setDataCollectionPolicy( boolean dataCollectionPolicy ) {
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefsEditor.putBoolean("dataCollectionPolicy", dataCollectionPolicy );
		prefsEditor.commit();
		// Unlike most setters this one also updates the cached field, although the getter rereads
		// storage anyway.
		this.dataCollectionPolicy = dataCollectionPolicy;
	}
	
	public boolean isUploadOnlyOverWifi() {
		uploadOnlyOverWifi =  PreferenceManager.getDefaultSharedPreferences(context).getBoolean("uploadOnlyOverWifi", true);
		return uploadOnlyOverWifi;
	}

	public void setUploadOnlyOverWifi(boolean uploadOnlyOverWifi) {
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefsEditor.putBoolean("uploadOnlyOverWifi", uploadOnlyOverWifi );
		prefsEditor.commit();
		// Also updates the cached field, like setDataCollectionPolicy.
		this.uploadOnlyOverWifi = uploadOnlyOverWifi;
	}
	
	public int getAutoUploadThreshold() {
		autoUploadThreshold =  PreferenceManager.getDefaultSharedPreferences(context).getInt("autoUploadThreshold", 1);
		// Stored as the count minus 2: the default 1 gives 3 observations.
		autoUploadThreshold = autoUploadThreshold + 2;
		return autoUploadThreshold;
	}
}
