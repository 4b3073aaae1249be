/*
 * Opens the preference screens from the main screen's menu with the service running. It checks
 * that toggles and the reset to defaults reach the service's workflow preferences, and that log
 * off, Change User and the Quit screen stop or keep the service as chosen. open sets up a
 * signed-in user or a guest in AppPreferences, launches Launch and clicks a menu item. It then
 * waits for the service and returns the preference activity that settles on top. Service-side
 * values are read by reflection from the service's workflowThread.preferences, so those field
 * names tie the tests to the service.
 */
package com.garmevik.uAccess.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.ServicePreferences;
import com.garmevik.uAccess.Host;
import com.garmevik.uAccess.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings screens opened from Honeycomb's menu, with the service running. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	Host host;
	AppPreferences settings;
	SharedPreferences prefs;

	@Before
	public void start() throws Exception {
		host = new Host();
		settings = new AppPreferences(host.app);
		// The default shared preferences are the store the preference screens write, so raw keys
		// can be preset and read back here.
		prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	@After
	public void stop() {
		host.close();
	}

	/** Logs alice in (or enters guest mode) as Login would, opens Honeycomb through Launch and then the menu item. */
	private PreferenceActivity open(boolean guest, int menuItem) {
		// A guest runs with guest mode on and the service disabled, as Login leaves a guest.
		if (guest) {
			settings.setRunningInGuestMode(true);
			settings.setGuestMode(true);
			settings.setServiceEnabled(false);
		} else {
			// Uses the account id from AccountTest for a signed-in user.
			settings.setAuthId(AccountTest.ALICE_ID);
			settings.setUserLoggedIn(true);
		}
		// Without this flag the service is not started, and the wait below would never end.
		settings.setServiceNeedsRunning(true);
		shadowOf(host.launch(Launch.class)).clickMenuItem(menuItem);
		host.await(() -> host.service() != null);
		// settle returns the activity on top after the menu click; the cast assumes the item
		// opened a preference screen.
		return (PreferenceActivity) host.settle();
	}

	/** Clicks a preference's row as the user does. */
	private void click(PreferenceActivity screen, String key) {
		PreferenceScreen root = screen.getPreferenceScreen();
		ListAdapter rows = root.getRootAdapter();
		// Rows are matched by identity with the preference found for the key, and clicked by
		// position. An unknown key clicks nothing.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == screen.findPreference(key))
				root.onItemClick(null, null, i, i);
		host.settle();
	}

	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		host.settle();
	}

	/** The running workflow's preferences, which the screens' changes must reach. */
	private ServicePreferences service() {
		// Reads the preferences object inside the running service's workflow thread, the one the
		// service acts on.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(host.service(), "workflowThread"), "preferences");
	}

	/** A user's change reaches the service; Log Off offers Quit and Change User (stops it). */
	@Test
	public void userChangesReachTheServiceAndChangeUserOpensLogin() {
		PreferenceActivity screen = open(false, R.id.menupref);
		// A signed-in user can change data collection, while the guest-mode box is disabled.
		assertTrue(screen.findPreference("dataCollectionPolicy").isEnabled());
		assertFalse(screen.findPreference("guestmodeCheckbox").isEnabled());
		assertTrue(service().isDataCollectionEnabled());
		// One click turns collection off, and the service sees the change at once without a
		// restart.
		click(screen, "dataCollectionPolicy");
		assertFalse(service().isDataCollectionEnabled());

		click(screen, "logoff");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit", choice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The negative button is Change User: it opens Login, signs the user out and stops the
		// service.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(host.current() instanceof Login);
		assertFalse(settings.isUserLoggedIn());
		assertNull("stopped, so the next user's login starts it afresh", host.service());
	}

	/** A guest has collection disabled, is asked to log in when turning the service on. */
	@Test
	public void guestHasCollectionDisabledAndLogsInFromLogOff() {
		PreferenceActivity screen = open(true, R.id.menupref);
		// A guest cannot change data collection or the auto-upload threshold, but may change guest
		// mode.
		assertFalse(screen.findPreference("dataCollectionPolicy").isEnabled());
		assertFalse(screen.findPreference("autoUploadThreshold").isEnabled());
		assertTrue(screen.findPreference("guestmodeCheckbox").isEnabled());

		// A guest turning the service on is asked to log in first; declining leaves the service
		// disabled.
		click(screen, "serviceCheckbox");
		assertEquals(host.app.getString(R.string.guest_question),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(settings.isServiceEnabled());

		// For a guest the log-off row reads Log In, and its positive answer opens Login and clears
		// guest mode.
		assertEquals("Log In", screen.findPreference("logoff").getTitle().toString());
		click(screen, "logoff");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.current() instanceof Login);
		assertFalse(settings.isGuestMode());
	}

	/** Changes reach the service; Reset to defaults writes the defaults and forwards them. */
	@Test
	public void advancedChangesAndResetReachTheService() {
		// Both values are stored before opening, so the screen and the service start from them.
		// The key is spelled exactly as the app reads it.
		prefs.edit().putInt("signalTrehsoldPref", 30).putString("motionThreshText", "2.5").commit();
		PreferenceActivity screen = open(false, R.id.menusettings);
		// A stored 30 gives a connect threshold of -80 dBm, and the default 15 below gives -95
		// dBm: 110 dBm less than the stored value in both cases.
		assertEquals(-80, service().getConnectThreshold());
		click(screen, "motionCheckbox");
		assertFalse(service().isMotionDetection());

		// The positive button confirms the reset, which writes the defaults and forwards them to
		// the running service.
		click(screen, "default");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(15, prefs.getInt("signalTrehsoldPref", 0));
		assertEquals("1.14", prefs.getString("motionThreshText", null));
		assertEquals(-95, service().getConnectThreshold());
		assertEquals(-105, service().getDisconnectThreshold());
		// The default motion text "1.14" reaches the service as the number 1.14.
		assertEquals(1.14, service().getMotionThreshold(), 0);
	}

	private Quit openQuit() {
		// The positive answer to log off is Quit, which opens the Quit screen returned here.
		click(open(false, R.id.menupref), "logoff");
		answer(AlertDialog.BUTTON_POSITIVE);
		return (Quit) host.current();
	}

	/** Yes logs out, keeps the Wi-Fi choice (the service turns Wi-Fi off) and stops it. */
	@Test
	public void quitYesLogsOutKeepsTheWifiChoiceAndStopsTheService() {
		Quit quit = openQuit();
		// Keep Wi-Fi starts checked; clicking it once stores the choice not to keep it.
		assertTrue(quit.wifiCheckBox.isChecked());
		quit.wifiCheckBox.performClick();
		quit.findViewById(R.id.YesButton).performClick();
		host.settle();

		assertNull(host.service());
		assertEquals("uAccess Service Stopped", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isUserLoggedIn());
		// Logging out empties the stored auth id as well as the signed-in flag.
		assertEquals("", settings.getAuthId());
		assertFalse(settings.isKeepWifiOnUponQuit());
		// Because keep Wi-Fi was unchecked, stopping the service left Wi-Fi off.
		assertFalse(((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
	}

	/** No only closes the Quit screen. */
	@Test
	public void quitNoCloses() {
		Quit quit = openQuit();
		// No only finishes the Quit screen: the service keeps running and the user stays signed
		// in.
		quit.findViewById(R.id.NoButton).performClick();
		host.settle();

		assertTrue(quit.isFinishing());
		assertNotNull(host.service());
		assertTrue(settings.isUserLoggedIn());
	}
}
