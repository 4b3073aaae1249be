/*
 * Reads default SharedPreferences through AppPreferences to check that stored seekbar integers and
 * text fields are converted to units and that odd input falls back to defaults. It then checks
 * that the service's per-key update path, isPreferenceKey followed by applyPreference, leaves a
 * ServicePreferences equal to a freshly loaded one.
 */
package com.garmevik.uAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preference rules the settings screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * AppPreferences reads from this same store, as the asserts after each commit show.
	 */
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	final AppPreferences stored = new AppPreferences(RuntimeEnvironment.getApplication());

	/** The stored seekbar numbers become dBm, milliseconds and counts; defaults as documented. */
	@Test
	public void storedValuesAreConvertedToUnits() {
		assertEquals(-95, stored.getSignalThreshold());
		assertEquals(-105, stored.getDisconnectThreshold());
		assertEquals(10000, stored.getMonitorInterval());
		assertEquals(600000, stored.getMotionCheckTimeout());
		assertEquals(10000, stored.getApScanRetryInterval());
		assertEquals(3, stored.getAutoUploadThreshold());
		assertEquals(1.14, stored.getMotionThreshold(), 0);
		assertEquals(4680, stored.getRemainingRadius());

		// Keys are used exactly as stored. Worked values: 30 becomes -80 dBm, a monitor interval
		// of 0 becomes 5000 ms, a motion timeout of 0 becomes 60000 ms, and 7 becomes 7000 ms.
		// Text with spaces is trimmed to 2.5.
		prefs.edit().putInt("signalTrehsoldPref", 30).putInt("monitorIntervalPref", 0)
				.putInt("motionCheckTimeoutPref", 0).putInt("APScanRetryIntervalPref", 7)
				.putString("motionThreshText", " 2.5 ").commit();
		assertEquals(-80, stored.getSignalThreshold());
		assertEquals(5000, stored.getMonitorInterval());
		assertEquals(60000, stored.getMotionCheckTimeout());
		assertEquals(7000, stored.getApScanRetryInterval());
		assertEquals(2.5, stored.getMotionThreshold(), 0);
		// Text that does not parse falls back to the default 1.14.
		prefs.edit().putString("motionThreshText", "fast").commit();
		assertEquals(1.14, stored.getMotionThreshold(), 0);

		assertEquals(-80, stored.getPreference("signalTrehsoldPref").getIntValue());
		assertEquals(5000, stored.getPreference("monitorIntervalPref").getLongValue());
		// getPreference returns null for a key it does not handle.
		assertNull(stored.getPreference("guestmodeCheckbox"));
	}

	/**
	 * Joins every getter into one string in a fixed order, so two objects can be compared with a
	 * single assert.
	 */
	private static String state(ServicePreferences p) {
		return Arrays.asList(p.isMotionDetection(), p.isSecureNetworksOnly(), p.isUAccessEnabled(),
				p.isBlockedNotification(), p.isVpnNotification(), p.isKeepWifiOnUponQuit(), p.isScreenOffPolicy(),
				p.isAudibleNotification(), p.getProximityRadius(), p.getRemainingRadius(),
				p.getMotionCheckTimeout(), p.getApScanRetryInterval(), p.getMonitorInterval(),
				p.getConnectThreshold(), p.getDisconnectThreshold(), p.getMaxRetry(), p.getMotionThreshold(),
				p.getRequiredAccuracyMeters(), p.getAuthId(), p.isDataCollectionEnabled(),
				p.getAutoUploadThreshold()).toString();
	}

	/**
	 * Forwarding each changed key as the settings screens do (getPreference, then the service's
	 * applyPreference) leaves the service as a fresh load would, derived values included.
	 */
	@Test
	public void forwardingEachChangeMatchesReloading() {
		ServicePreferences service = new ServicePreferences(RuntimeEnvironment.getApplication());
		String before = state(service);
		String[] booleans = { "motionCheckbox", "securenetCheckbox", "serviceCheckbox",
				"connectionAvailabilityNotifyCheckbox", "vpnClientNotifyCheckbox", "_keepWiFiOnUponQuit",
				"ScreenOffPolicy", "AudibleNotificationPreference", "dataCollectionPolicy", "uploadOnlyOverWifi" };
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : booleans)
			editor.putBoolean(key, !stored.getPreference(key).getBooleanValue());
		editor.putInt("signalTrehsoldPref", 30).putInt("MaxRetryPref", 5).putInt("proximityRadiusPref", 1000)
				.putInt("motionCheckTimeoutPref", 0).putInt("APScanRetryIntervalPref", 7)
				.putInt("monitorIntervalPref", 0).putFloat("_requiredAccuracyMeters", 50f)
				.putString("motionThreshText", "2.5").putString("_authId", "ID").putInt("autoUploadThreshold", 4)
				.commit();

		for (String key : prefs.getAll().keySet()) {
			// Every stored key must be recognised, or forwarding would silently drop it; the key
			// appears in the failure message.
			assertTrue(key, service.isPreferenceKey(key));
			service.applyPreference(key, stored.getPreference(key));
		}
		String reloaded = state(new ServicePreferences(RuntimeEnvironment.getApplication()));
		// This guards against a trivial pass: the edits must really change the loaded state.
		assertNotEquals(before, reloaded);
		assertEquals(reloaded, state(service));

		// An unknown key with a null preference must leave the state untouched.
		service.applyPreference("guestmodeCheckbox", null);
		assertEquals(reloaded, state(service));
	}
}
