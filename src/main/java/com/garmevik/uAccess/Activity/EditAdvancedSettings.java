/*
 * Advanced settings screen built from R.xml.advsettings that passes each preference change on to
 * the background service. onResume binds to the service and registers for shared-preference
 * changes, and onPause undoes both, so changes are only passed on while the screen is in front.
 * Each changed key is reported twice: first as a timer type through userChangedSetting, then as a
 * key and value through setPreference. The "default" entry opens a reset prompt handled by
 * ResetToDefaultPromptListener.
 */
package com.garmevik.uAccess.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.garmevik.datatypes.PreferenceValue;
import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.R;
import com.garmevik.uAccess.TimerType;
import com.garmevik.uAccess.ipc.IServiceUtility;
import com.garmevik.uAccess.uAccessService;
import com.garmevik.util.Logger;

public class EditAdvancedSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

    private final String tag = "EditAdvancedSettings";
	
    EditTextPreference motionThresholdPref;
	
	Context context;
	
	SharedPreferences prefs;
	
	private Preference defaultPreference;
	
	private final String defaultKey = "default";
	
	/**
	 * Static, so every instance shares this one monitor, which getService holds while reading
	 * serviceProxy.
	 */
	static Object lock = new Object();
	// Background collection service
	IServiceUtility serviceProxy = null;


	/**
	 * This same instance must be passed to both bindService and unbindService for the unbind to
	 * match the bind.
	 */
	private ServiceConnection serviceConnection = new AdvancedSettingsServiceConnection(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		addPreferencesFromResource(R.xml.advsettings);

		defaultPreference = findPreference(defaultKey);
		motionThresholdPref = (EditTextPreference) findPreference("motionThreshText");

		// findPreference returns null if the XML has no "default" key, and this call would then
		// throw.
		defaultPreference.setOnPreferenceClickListener(new ResetToDefaultPromptListener(this));
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Connect to the background collection service
		Intent intent = new Intent(uAccessService.class.getName()).setPackage("com.garmevik.uAccess");
		// Flag 0 binds only to a service that is already running. This screen never starts the
		// service, so serviceProxy may stay null.
		bindService(intent, serviceConnection, 0);

		prefs.registerOnSharedPreferenceChangeListener(this);
		
	}

	/**
	 * Cleanup of EditAdvancedSettings activity.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// A failed unbind is only logged, so pausing still goes on to remove the preference
		// listener.
		try {
			unbindService(serviceConnection);
		} catch (Throwable t) {
			Logger.warn(tag, "Failed to unbind from the service", t);
		}
        prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.info(tag, "Called onDestroy()...");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// type is the TimerType ordinal for the two timer keys and stays 0 for any other key,
		// which is still sent.
		int type = 0;
		
		if (key.equals("motionCheckTimeoutPref"))
			type = TimerType.MotionCheckTimeout.ordinal();
		else if (key.equals("monitorIntervalPref"))
			type = TimerType.ConnectionMonitorInterval.ordinal();
		
		// This first report is skipped, with a log line, while no service is bound.
		if(serviceProxy!=null){
			try {
				serviceProxy.userChangedSetting(type);
			} catch (RemoteException e) {
				Logger.info(tag,"Exception occurred in onSharedPreferenceChanged()");
			}
		} else {
			Logger.info(tag,"mService==null in onSharedPreferenceChanged()!");
		}

		
		// Second report: the current value is read back through AppPreferences and sent with its
		// key. It is skipped when getService returns null.
		IServiceUtility service = getService();
		if (service != null) {
			try {
				AppPreferences appPrefs = new AppPreferences(this);
				PreferenceValue value = appPrefs.getPreference(key);
				Logger.info(tag, "Preference: ", value.toString());
				service.setPreference(key, value);
			} catch (RemoteException e) {
				Logger.error(tag, "Failed to notify service of preference change.", e);
			}
		}
	}
	
	/**
	 * Returns serviceProxy while holding lock, and a null result means no bound service.
	 */
	private IServiceUtility getService() {
		synchronized (lock) {
			return serviceProxy;
		}
	}

}
