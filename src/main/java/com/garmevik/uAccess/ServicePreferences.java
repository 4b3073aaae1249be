/*
 * Keeps an in-memory copy of the service settings and serves it through four interfaces plus plain
 * getters and setters. The constructor calls loadPreferences, which reads every field from a fresh
 * AppPreferences. Later changes arrive one key at a time with a PreferenceValue. applyPreference
 * routes each to the matching setter, then recomputes the two derived fields: disconnectThreshold
 * from connectThreshold and remainingRadius from proximityRadius. isPreferenceKey lets a caller
 * test a key first. Several interface getters return fixed constants rather than stored values.
 */
package com.garmevik.uAccess;

import android.content.Context;

import com.garmevik.datatypes.PreferenceValue;
import com.garmevik.uAccess.sleep.SleepConfig;
import com.garmevik.uAccess.ipc.ConnectionMonitorSettings;
import com.garmevik.uAccess.ipc.SpeedFilterSettings;
import com.garmevik.uAccess.ipc.NotificationSettings;
import com.garmevik.util.Logger;

/**
 * Cached preferences, loaded from AppPreferences and updated key by key through applyPreference.
 * Every accessor is synchronized on this object.
 */
public class ServicePreferences implements SleepConfig, SpeedFilterSettings, NotificationSettings, ConnectionMonitorSettings {
	
	private boolean loaded = false;
	
	/**
	 * These mirror AppPreferences values; loadPreferences fills them and the setters change them.
	 * Every read and write happens inside a synchronized method, so all of them go through this
	 * object's monitor.
	 */
	private boolean motionDetection;
	private boolean secureNetworksOnly;
	private boolean uAccessEnabled;
	private boolean blockedNotification;
	private boolean vpnNotification;
	private boolean keepWifiOnUponQuit;
	private boolean audibleNotification;
	private boolean screenOffPolicy;
	/**
	 * Signal threshold in dBm, and the only input to disconnectThreshold when applyPreference
	 * recomputes it.
	 */
	private int connectThreshold;
	/**
	 * Has no setter. Only loadPreferences, which reads it from AppPreferences, and
	 * applyPreference, which derives it with applyMargin, write it.
	 */
	private int disconnectThreshold;
	private int maxRetry;
	/**
	 * In feet, and the only input to remainingRadius when applyPreference recomputes it.
	 */
	private long proximityRadius;
	/**
	 * This timeout and the two intervals below are in milliseconds, matching their setter
	 * parameters.
	 */
	private long motionCheckTimeout;
	private long apScanRetryInterval;
	/**
	 * Derived like disconnectThreshold: written only by loadPreferences and by applyPreference
	 * through AppPreferences.remainingAfter, with no setter.
	 */
	private long remainingRadius;
	private long monitorInterval;
	/**
	 * In meters, while proximityRadius is kept in feet.
	 */
	private float requiredAccuracyMeters;
	private double motionThreshold;
	/**
	 * Once loaded, setAuthId can replace this but never set it back to null.
	 */
	private String authId;
	private boolean dataCollectionEnabled;
	private boolean uploadOnlyOverWifi;
	private int autoUploadThreshold;
	
	/**
	 * Fixed values returned by the interface getters below. They are never read from preferences
	 * or changed by applyPreference.
	 */
	private final int maxAccuracy = 4000;
	/**
	 * Two 5000 ms constants back different getters: getShortDelay returns scanIntervalMs and
	 * getLongDelay returns motionCheckIntervalMs, so the short and long delays are equal.
	 */
	private final int speedThresholdMph = 10;
	private final int scanIntervalMs = 5000;
	private final int motionCheckIntervalMs = 5000;
	private final long sampleIntervalMillis = 5000L;
	/**
	 * 240000 ms is four minutes.
	 */
	private final long recheckWaitMillis = 240000L;
	private final double sampleDistanceFeet = 300.0;
	
	/**
	 * Fields are filled before the constructor returns, so no caller sees the Java defaults.
	 */
	public ServicePreferences( Context context ) {
		loadPreferences( context );	
	}

	/**
	 * Re-reads every field, discarding changes applied through applyPreference since the last
	 * load.
	 */
	public synchronized void loadPreferences( Context context ) {
        AppPreferences appPreferences = new AppPreferences( context );
		// Values come straight from the AppPreferences getters, with no range checks or defaults
		// added here.
		this.motionDetection = appPreferences.isMotionCheckEnabled();
		this.secureNetworksOnly = appPreferences.isSecurenetEnabled();
		this.uAccessEnabled = appPreferences.isServiceEnabled();
		this.blockedNotification = appPreferences.isConnectionAvailabilityNotify();
		this.vpnNotification = appPreferences.isVpnNotifyEnabled();
		this.keepWifiOnUponQuit = appPreferences.isKeepWifiOnUponQuit();
		this.screenOffPolicy = appPreferences.isScreenOffPolicy();
		this.audibleNotification = appPreferences.isAudibleNotification();
		this.connectThreshold = appPreferences.getSignalThreshold();
		// getDisconnectThreshold() applies the margin to the connect threshold.
		this.disconnectThreshold = appPreferences.getDisconnectThreshold();
		this.maxRetry = appPreferences.getMaxRetry();
		this.proximityRadius = appPreferences.getProximityRadius();
		this.motionCheckTimeout = appPreferences.getMotionCheckTimeout();
		this.apScanRetryInterval = appPreferences.getApScanRetryInterval();
		this.remainingRadius = appPreferences.getRemainingRadius();
		this.monitorInterval = appPreferences.getMonitorInterval();
		this.requiredAccuracyMeters = appPreferences.getRequiredAccuracy();
		this.motionThreshold = appPreferences.getMotionThreshold();
		this.authId =  appPreferences.getAuthId();
		this.dataCollectionEnabled = appPreferences.isDataCollectionPolicy();
		this.uploadOnlyOverWifi = appPreferences.isUploadOnlyOverWifi();
		this.autoUploadThreshold = appPreferences.getAutoUploadThreshold();
		
		// Logging runs while the lock is still held, so it prints exactly the set just loaded.
		logPreferences();
	}
	
	/**
	 * Keys must match exactly, spelling included. An unknown key changes nothing but still
	 * recomputes the derived values and logs. Setters ignore null, so a null from the
	 * PreferenceValue getter leaves the field unchanged.
	 */
	public synchronized void applyPreference(String preferenceKey, PreferenceValue value) {
		// preferenceKey must be non-null. value is dereferenced only inside a matching branch, so
		// an unmatched key accepts a null value.
		if (preferenceKey.equals("motionCheckbox")){
			this.setMotionDetection(value.getBooleanValue());
		}
		else if (preferenceKey.equals("securenetCheckbox")){
			this.setSecureNetworksOnly(value.getBooleanValue());
		}
		else if (preferenceKey.equals("serviceCheckbox")){
			this.setUAccessEnabled(value.getBooleanValue());
		}
		else if (preferenceKey.equals("connectionAvailabilityNotifyCheckbox")){
			this.setBlockedNotification(value.getBooleanValue());
		}
		else if (preferenceKey.equals("vpnClientNotifyCheckbox")){
			this.setVpnNotification(value.getBooleanValue());
		}
		else if (preferenceKey.equals("_keepWiFiOnUponQuit")){
			this.setKeepWifiOnUponQuit(value.getBooleanValue());
		}
		else if (preferenceKey.equals("ScreenOffPolicy")){
			this.setScreenOffPolicy(value.getBooleanValue());
		}
		else if (preferenceKey.equals("AudibleNotificationPreference")){
			this.setAudibleNotification(value.getBooleanValue());
		}
		else if (preferenceKey.equals("signalTrehsoldPref")){
			// Changing this key also moves disconnectThreshold, through the recomputation after
			// the chain.
			this.setConnectThreshold(value.getIntValue());
		}
		else if (preferenceKey.equals("MaxRetryPref")){
			this.setMaxRetry(value.getIntValue());
		}
		else if (preferenceKey.equals("proximityRadiusPref")){
			// A new radius likewise changes remainingRadius after the chain.
			this.setProximityRadius( value.getLongValue());
		}
		else if (preferenceKey.equals("motionCheckTimeoutPref")){
			this.setMotionCheckTimeout(value.getLongValue());
		}
		else if (preferenceKey.equals("APScanRetryIntervalPref")){
			this.setApScanRetryInterval(value.getLongValue());
		}
		else if (preferenceKey.equals("monitorIntervalPref")){
			this.setMonitorInterval( value.getLongValue());
		}
		else if (preferenceKey.equals("_requiredAccuracyMeters")){
			this.setRequiredAccuracyMeters(value.getFloatValue());
		}
		else if (preferenceKey.equals("motionThreshText")){
			this.setMotionThreshold(value.getDoubleValue());
		}
		else if (preferenceKey.equals("_authId")){
			// Because the setter skips null, this key can replace the auth id but not clear it.
			this.setAuthId(value.getStringValue());
		}
		else if (preferenceKey.equals("dataCollectionPolicy")){
			this.setDataCollectionEnabled(value.getBooleanValue());
		}
		else if (preferenceKey.equals("uploadOnlyOverWifi")){
			this.setUploadOnlyOverWifi(value.getBooleanValue());
		}
		else if (preferenceKey.equals("autoUploadThreshold")){
			this.setAutoUploadThreshold(value.getIntValue());
		}
		
		// update parameters to match their preferences equivalents
        this.disconnectThreshold = AppPreferences.applyMargin(connectThreshold);
        this.remainingRadius = AppPreferences.remainingAfter(proximityRadius);
		
		// Each call logs the whole set, so a batch of N keys logs it N times.
		logPreferences();
	}
	
	/**
	 * Must list the same keys as applyPreference. A key added to only one of them is either
	 * reported as known but ignored, or rejected while still handled.
	 */
	public boolean isPreferenceKey(String key) {
		// Uses exact equals on each key, so a difference in case fails and a null key throws
		// NullPointerException. It reads no fields, so unlike the accessors it takes no lock.
		if ( key.equals("motionCheckbox") ||
				 key.equals("securenetCheckbox") ||
				 key.equals("serviceCheckbox") ||
				 key.equals("connectionAvailabilityNotifyCheckbox") ||
				 key.equals("vpnClientNotifyCheckbox") ||
				 key.equals("_keepWiFiOnUponQuit") ||
				 key.equals("ScreenOffPolicy") ||
				 key.equals("AudibleNotificationPreference") ||
				 key.equals("signalTrehsoldPref") ||
				 key.equals("MaxRetryPref") ||
				 key.equals("proximityRadiusPref") ||
				 key.equals("motionCheckTimeoutPref") ||
				 key.equals("APScanRetryIntervalPref") ||
				 key.equals("monitorIntervalPref") ||
				 key.equals("_requiredAccuracyMeters") ||
				 key.equals("motionThreshText") ||
				 key.equals("_authId") || 
				 key.equals("dataCollectionPolicy") ||
				 key.equals("uploadOnlyOverWifi") ||
				 key.equals("autoUploadThreshold"))
				
			return true;
		return false;
	}
	
	/**
	 * These return the constants above, not preference values.
	 */
	@Override
	public synchronized int getMaxAccuracy() { return maxAccuracy; }
	
	/**
	 * Returns motionCheckIntervalMs, 5000 ms.
	 */
	@Override
	public synchronized int getLongDelay() { return motionCheckIntervalMs; }
	
	/**
	 * Returns scanIntervalMs, also 5000 ms.
	 */
	@Override
	public synchronized int getShortDelay() { return scanIntervalMs; }
	
	@Override
	public synchronized double getSampleDistanceFeet() { return sampleDistanceFeet; }
	
	@Override
	public synchronized long getSampleIntervalMillis() { return sampleIntervalMillis; }	
	
	/**
	 * Fixed at 10 mph.
	 */
	@Override
	public synchronized int getSpeedThresholdMph() { return speedThresholdMph; }
	
	@Override
	public synchronized long getRecheckWaitMillis() { return recheckWaitMillis; }

	/**
	 * authId, maxRetry, requiredAccuracyMeters and apScanRetryInterval are not logged.
	 */
	public synchronized void logPreferences() {
        // Tagged with the caller's thread name, so one instance logs under as many tags as there
        // are calling threads.
        String threadName = Thread.currentThread().getName();
		Logger.debug( threadName, "--- Current Preferences ---");		
		Logger.debug( threadName, "UAccess Enabled ...................: ", Boolean.toString(uAccessEnabled) );
		Logger.debug( threadName, "Secure Networks Only ..............: ", Boolean.toString(secureNetworksOnly)  );
		Logger.debug( threadName, "Connect Only If Screen On .........: ", Boolean.toString(screenOffPolicy));
		Logger.debug( threadName, "Blocked Notification ..............: ", Boolean.toString(blockedNotification));
		Logger.debug( threadName, "Motion Detection ..................: ", Boolean.toString(motionDetection));
		Logger.debug( threadName, "VPN Notification ..................: ", Boolean.toString(vpnNotification));
		Logger.debug( threadName, "Audible Notifications .............: ", Boolean.toString(audibleNotification));
		Logger.debug( threadName, "Connect Threshold .................: ", Integer.toString(connectThreshold));
		Logger.debug( threadName, "Disconnect Threshold ..............: ", Integer.toString(disconnectThreshold));
		Logger.debug( threadName, "Proximity Radius (ft) .............: ", Long.toString(proximityRadius) );
		Logger.debug( threadName, "Monitor Interval (ms) .............: ", Long.toString(monitorInterval) );
		Logger.debug( threadName, "Motion Check Timeout (ms) .........: ", Long.toString(motionCheckTimeout) );
		Logger.debug( threadName, "Motion Threshold (g) ..............: ", Double.toString(motionThreshold) );
		Logger.debug( threadName, "Data Collection Enabled ...........: ", Boolean.toString(dataCollectionEnabled));
		Logger.debug( threadName, "Upload Only over Wifi .............: ", Boolean.toString(uploadOnlyOverWifi));
		Logger.debug( threadName, "Auto Upload Threshold .............: ", Integer.toString(autoUploadThreshold));	
		Logger.debug( threadName, "---------------------------");
	}
	
	
	public synchronized boolean isMotionDetection() {
		return this.motionDetection;
	}
	/**
	 * Like every setter here, it takes a boxed value and ignores null.
	 */
	public synchronized void setMotionDetection(Boolean enabled) {
		// applyPreference sets this through the motionCheckbox key.
		if (enabled != null) {
			this.motionDetection = enabled;
		}
	}
	
	public synchronized boolean isSecureNetworksOnly() {
		return this.secureNetworksOnly;
	}
	public synchronized void setSecureNetworksOnly(Boolean enabled) {
		// applyPreference sets this through the securenetCheckbox key.
		if (enabled != null) {
			this.secureNetworksOnly = enabled;
		}
	}
	
	public synchronized boolean isUAccessEnabled() {
		return this.uAccessEnabled;
	}
	public synchronized void setUAccessEnabled(Boolean enabled) {
		// applyPreference sets this through the serviceCheckbox key.
		if (enabled != null) {
			this.uAccessEnabled = enabled;
		}
	}
	public synchronized boolean isBlockedNotification() {
		return this.blockedNotification;
	}
	public synchronized void setBlockedNotification(Boolean enabled) {
		// applyPreference sets this through the connectionAvailabilityNotifyCheckbox key.
		if (enabled != null) {
			this.blockedNotification = enabled;
		}
	}
	public synchronized boolean isVpnNotification() {
		return vpnNotification;
	}
	public synchronized void setVpnNotification(Boolean enabled) {
		// applyPreference sets this through the vpnClientNotifyCheckbox key.
		if (enabled != null) {
			this.vpnNotification = enabled;
		}
	}	
	public synchronized boolean isKeepWifiOnUponQuit() {
		return keepWifiOnUponQuit;
	}
	public synchronized void setKeepWifiOnUponQuit(Boolean enabled) {
		// applyPreference sets this through the _keepWiFiOnUponQuit key.
		if (enabled != null) {
			this.keepWifiOnUponQuit = enabled;
		}
	}
	
	public synchronized boolean isScreenOffPolicy() {
		return this.screenOffPolicy;
	}
	public synchronized void setScreenOffPolicy(Boolean enabled) {
		// applyPreference sets this through the ScreenOffPolicy key.
		if (enabled != null) {
			this.screenOffPolicy = enabled;
		}
	}
	
	/**
	 * The only boolean accessor that implements an interface method, so callers holding one of the
	 * interfaces can read it.
	 */
	@Override
	public synchronized boolean isAudibleNotification() {
		return this.audibleNotification;
	}
	public synchronized void setAudibleNotification(Boolean enabled) {
		// applyPreference sets this through the AudibleNotificationPreference key.
		if (enabled != null) {
			this.audibleNotification = enabled;
		}
	}
	
	public synchronized long getProximityRadius() {
		return this.proximityRadius;
	}
	/**
	 * Radius in feet.
	 */
	public synchronized void setProximityRadius(Long ft) {
		// remainingRadius is not changed here; it catches up on the next applyPreference or
		// loadPreferences.
		if (ft != null) {
			this.proximityRadius = ft;
		}
	}
	
	public synchronized long getMotionCheckTimeout() {
		return this.motionCheckTimeout;
	}
	public synchronized void setMotionCheckTimeout(Long millis) {
		// applyPreference sets this through the motionCheckTimeoutPref key.
		if (millis != null) {
			this.motionCheckTimeout = millis;
		}
	}
	
	public synchronized long getApScanRetryInterval() {
		return this.apScanRetryInterval;
	}
	public synchronized void setApScanRetryInterval(Long millis) {
		// applyPreference sets this through the APScanRetryIntervalPref key.
		if (millis != null) {
			this.apScanRetryInterval = millis;
		}
	}	
	
	/**
	 * Reflects proximityRadius only as of the last applyPreference or loadPreferences.
	 */
	public synchronized long getRemainingRadius() {
		return this.remainingRadius;
	}
	
	public synchronized int getConnectThreshold() {
		return this.connectThreshold;
	}
	/**
	 * Value in dBm.
	 */
	public synchronized void setConnectThreshold(Integer dbm) {
		// disconnectThreshold is not changed here; it catches up on the next applyPreference or
		// loadPreferences.
		if (dbm != null) {
			this.connectThreshold = dbm;
		}
	}
	
	public synchronized int getMaxRetry() {
		return this.maxRetry;
	}
	public synchronized void setMaxRetry(Integer maxRetry) {
		// Any Integer is kept, including 0 or a negative count; no range is enforced.
		if (maxRetry != null) {
			this.maxRetry = maxRetry;
		}
	}

	public synchronized double getMotionThreshold() {
		return this.motionThreshold;
	}
	public synchronized void setMotionThreshold(Double threshold) {
		// No range check is made; the value is in g, as the log label shows.
		if (threshold != null) {
			this.motionThreshold = threshold;
		}
	}
		
	
	public synchronized float getRequiredAccuracyMeters() { return requiredAccuracyMeters; }
	/**
	 * applyPreference sets this through the _requiredAccuracyMeters key, read as a float.
	 */
	public synchronized void setRequiredAccuracyMeters( Float accuracy ) { if (accuracy != null) { this.requiredAccuracyMeters = accuracy; } }
	
	public synchronized String getAuthId() { return this.authId; }
	public synchronized void setAuthId( String auth ) { if (auth != null) { this.authId = auth; } }
	
	public synchronized boolean isDataCollectionEnabled() { return dataCollectionEnabled; }
	/**
	 * applyPreference sets this through the dataCollectionPolicy key.
	 */
	public synchronized void setDataCollectionEnabled(Boolean enabled) { if (enabled != null) { this.dataCollectionEnabled = enabled; } }
	
	public synchronized void setUploadOnlyOverWifi(Boolean enabled) { if (enabled != null) { this.uploadOnlyOverWifi = enabled; } }
	
	public synchronized int getAutoUploadThreshold() { return this.autoUploadThreshold; }
	/**
	 * Threshold in bytes.
	 */
	public synchronized void setAutoUploadThreshold(Integer bytes) { if (bytes != null) { this.autoUploadThreshold = bytes; } }
	
	/**
	 * Returns disconnectThreshold, the value derived from connectThreshold by applyMargin.
	 */
	@Override
	public synchronized int getDisconnectThreshold() { return disconnectThreshold; }
	
	/**
	 * In milliseconds; this is the interface view of the monitorIntervalPref setting.
	 */
	@Override
	public synchronized long getMonitorInterval() { return monitorInterval; }
	public synchronized void setMonitorInterval(Long millis) { if (millis != null) { this.monitorInterval = millis; } }

}
