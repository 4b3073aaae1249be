/*
 * Main settings screen built from R.xml.preferences and adjusted for guest mode. It passes every
 * preference change to the background service while one is bound. onCreate binds, finds the
 * preferences and, from the stored runningInGuestMode flag, enables or disables controls and sets
 * up the log in or log off entry. onResume binds and registers for shared-preference changes, and
 * onPause unbinds and unregisters, so changes are only handled while the screen is in front.
 * Turning the service checkbox on in guest mode asks the user whether to log in.
 */
package com.garmevik.uAccess.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.garmevik.datatypes.PreferenceValue;
import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.R;
import com.garmevik.uAccess.SeekbarPreference;
import com.garmevik.uAccess.ipc.IServiceUtility;
import com.garmevik.uAccess.uAccessService;
import com.garmevik.util.Logger;

public class EditPreferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Set in the static initializer, so it holds the name of whichever thread first loads this
	 * class. It is used as the log tag.
	 */
	public static String tag = Thread.currentThread().getName();
	
	// Guards access to the service
	static Object lock = new Object();

	Context context;
	
	SharedPreferences prefs;

	private final String serviceKey = "serviceCheckbox";
	
	private final String guestModeKey = "guestmodeCheckbox";
	
	private final String logoffKey = "logoff";
	
	CheckBoxPreference serviceCheckbox;
	
	private CheckBoxPreference guestModeCheckbox;
	
	private CheckBoxPreference dataCollectionPref;
	
	private CheckBoxPreference uploadOverWifiPref;
	
	private Preference logoffPref;
	
	SeekbarPreference autoUploadThreshold;
	
	private boolean guestMode;
	
	// Background collection service
	IServiceUtility serviceProxy = null;


	/**
	 * This same instance must be passed to bindService and unbindService for the unbind to match
	 * the bind.
	 */
	private ServiceConnection serviceConnection = new PreferencesServiceConnection(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.info(tag,"Attempting to Bind to Service");
		
		// Connect to the background collection service
		Intent intent = new Intent(uAccessService.class.getName()).setPackage("com.garmevik.uAccess");
		// Flag 0 does not start the service. It connects only once the service runs, so
		// serviceProxy can stay null.
		bindService(intent, serviceConnection, 0);
		
		context = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		addPreferencesFromResource(R.xml.preferences);

		serviceCheckbox = (CheckBoxPreference) findPreference(serviceKey);
		guestModeCheckbox = (CheckBoxPreference) findPreference(guestModeKey);
		logoffPref = findPreference(logoffKey);
		dataCollectionPref = (CheckBoxPreference) findPreference("dataCollectionPolicy");
		uploadOverWifiPref = (CheckBoxPreference) findPreference("uploadOnlyOverWifi");
		autoUploadThreshold = (SeekbarPreference) findPreference("autoUploadThreshold");
		
		// Defaults to false, so a missing flag is treated as a signed-in user.
		guestMode = prefs.getBoolean("runningInGuestMode",false);
		// In guest mode the collection, Wi-Fi-only upload and auto-upload threshold controls are
		// disabled, and the entry offers Log In through LogInPromptListener.
		if (guestMode) {
			guestModeCheckbox.setEnabled(true);
			dataCollectionPref.setEnabled(false);
			uploadOverWifiPref.setEnabled(false);
			autoUploadThreshold.setEnabled(false);
			
			logoffPref.setTitle("Log In");
			logoffPref.setOnPreferenceClickListener(new LogInPromptListener(this));
		} else { 
			// Outside guest mode the guest-mode checkbox cannot be changed, and the entry logs off
			// through ChangeUserModeListener.
			guestModeCheckbox.setEnabled(false);
			logoffPref.setTitle("Log Off");
			logoffPref.setOnPreferenceClickListener(new ChangeUserModeListener(this));
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		if(key.equals(serviceKey)) {
			
			// Only turning the checkbox on in guest mode prompts. Yes goes to LogInConfirmListener
			// and No to CancelPreferenceListener.
			if (guestMode && serviceCheckbox.isChecked()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.guest_question).setPositiveButton(
						"Yes", new LogInConfirmListener(this)).setNegativeButton("No",
						new CancelPreferenceListener(this));
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			
		} 

		// Runs for every key, the service checkbox included, and before the user answers the
		// dialog above, because show() does not block.
		IServiceUtility service = getService();
		if (service != null) {
			try {
				AppPreferences appPrefs = new AppPreferences(this);
				PreferenceValue value = appPrefs.getPreference(key);
				service.setPreference(key, value);
			} catch (RemoteException e) {
				Logger.error(tag, "Failed to notify service of preference change.", e);
			}
		}

	}
	
	/**
	 * Opens Login as a plain activity, with no result expected.
	 */
	final void openLogin() {
		Intent intent = new Intent(this, Login.class);
		startActivity(intent);
	}
	
	/** Opens the Quit activity for a result. */
	public void openQuit() {
		Intent intent = new Intent(this, Quit.class);
		startActivityForResult(intent, 0);
	}
	
	private IServiceUtility getService() {
		synchronized (lock) {
			return serviceProxy;
		}
	}

	/**
	 * Unbinding and removing the listener happen before super.onPause. A failed unbind is logged
	 * and does not stop the listener from being removed.
	 */
	@Override
	protected void onPause() {
		try {
			unbindService(serviceConnection);
		} catch (Throwable t) {
			Logger.warn(tag, "Failed to unbind from the service", t);
		}
        prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Connect to the background collection service
		Intent intent = new Intent(uAccessService.class.getName()).setPackage("com.garmevik.uAccess");
		// Binds again on every resume, matching the unbind in onPause.
		bindService(intent, serviceConnection, 0);

		prefs.registerOnSharedPreferenceChangeListener(this);
	}

}
