/*
 * Launches the main Honeycomb screen, usually with the real service started through Host, and
 * checks its logo, quit/start button, signal icon and status text. These come from service
 * broadcasts, from the stored status table and from the signal threshold setting. Other tests
 * follow the dialogs and screens its buttons and menu open, through host.current() and the intents
 * collected in host.external. user() marks a signed-in user whose service must run, and status()
 * writes the StatusTable row the screen reads when it resumes. image() returns the resource id a
 * drawable was created from, so icons are compared by resource.
 */
package com.garmevik.uAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmevik.database2.StatusTable;
import com.garmevik.database2.UAccessDatabase;
import com.garmevik.uAccess.Activity.Honeycomb;
import com.garmevik.uAccess.Activity.Login;
import com.garmevik.uAccess.Activity.NetworkConnectionManager;
import com.garmevik.uAccess.Activity.ShareMyAp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;

/** The main screen with the real service behind it; its logo, signal and status rules. */
@RunWith(RobolectricTestRunner.class)
public class HoneycombTest {
	Host host;
	AppPreferences prefs;

	@Before
	public void start() throws Exception {
		host = new Host();
		prefs = new AppPreferences(host.app);
	}

	@After
	public void stop() {
		host.close();
	}

	/**
	 * Every test passes false for this extra.
	 */
	Activity launch(boolean toAuthenticated) {
		return host.launch(new Intent(host.app, Honeycomb.class).putExtra("ChangeToAuthenticatedAccess", toAuthenticated));
	}

	void user() {
		prefs.setUserLoggedIn(true);
		// This auth id shows up again as the UserId in the manage page address.
		prefs.setAuthId("A1");
		prefs.setServiceNeedsRunning(true);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static int image(Activity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		host.settle();
	}

	void awaitRunning(Activity screen) {
		// The button shows the quit drawable only while the service runs and the start drawable
		// otherwise, so this waits for the service to be up.
		host.await(() -> image(screen, R.id.quit) == R.drawable.quit);
	}

	static void status(Context context, boolean running, boolean connected, boolean blocked) {
		UAccessDatabase db = new UAccessDatabase(context);
		db.openWritable();
		StatusTable table = new StatusTable(db);
		// Each test reads this status text back as the screen's bottom text.
		table.setSvcStatus("Stored");
		table.setRunning(running);
		table.setConnected(connected);
		table.setTosBlocked(blocked);
		db.close();
	}

	@Test
	public void statusShowsTheServiceLive() {
		user();
		Activity screen = launch(false);
		awaitRunning(screen);
		// The service is running but not connected, which gives the black logo.
		assertEquals(R.drawable.uaccess_globe_logo_black, image(screen, R.id.uAccessIcon));
		// The status text follows the service's last status broadcast.
		host.await(() -> {
			// Polls until the bottom text matches the newest SERVICE_STATUS_UPDATE broadcast; the
			// service may send several while starting, so the last one is used.
			Intent last = null;
			for (Intent sent : shadowOf(host.app).getBroadcastIntents().toArray(new Intent[0]))
				if ("com.garmevik.uAccess.SERVICE_STATUS_UPDATE".equals(sent.getAction()))
					last = sent;
			return last != null && last.getStringExtra("com.garmevik.uAccess.CurrentStatus").equals(text(screen, R.id.bottomtext));
		});
		// A connected broadcast switches to the plain logo, and a blocked broadcast after it
		// switches to yellow. This matches the status-table cases for connected and for connected
		// and blocked.
		host.service().workflowThread.broadcastConnectState(true);
		host.settle();
		assertEquals(R.drawable.uaccess_globe_logo, image(screen, R.id.uAccessIcon));
		host.service().workflowThread.broadcastTosBlockState(true, false, null);
		host.settle();
		assertEquals(R.drawable.uaccess_globe_logo_yellow, image(screen, R.id.uAccessIcon));

		// With the default threshold, -60 dBm maps to the ss8t icon.
		host.app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra("newRssi", -60));
		host.settle();
		assertEquals(R.drawable.ss8t, image(screen, R.id.rssiicon));
		// Losing connectivity replaces the top text with No Service.
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", true));
		host.settle();
		assertEquals("No Service", text(screen, R.id.toptext));
	}

	@Test
	public void logoAndStatusComeFromTheStatusTableAtResume() {
		// Columns are running, connected, blocked and the expected logo. When the service is
		// stopped the logo is red whatever the other flags say, and when it runs but is not
		// connected it is black even if blocked.
		int[][] cases = { { 0, 1, 1, R.drawable.uaccess_globe_logo_red }, { 1, 0, 1, R.drawable.uaccess_globe_logo_black },
				{ 1, 1, 0, R.drawable.uaccess_globe_logo }, { 1, 1, 1, R.drawable.uaccess_globe_logo_yellow } };
		for (int[] c : cases) {
			// The row is rewritten before each new launch, because the screen reads it only when
			// it resumes.
			status(host.app, c[0] == 1, c[1] == 1, c[2] == 1);
			Activity screen = launch(false);
			assertEquals(c[3], image(screen, R.id.uAccessIcon));
			assertEquals("Stored", text(screen, R.id.bottomtext));
			assertEquals(c[0] == 1 ? R.drawable.quit : R.drawable.start, image(screen, R.id.quit));
		}
	}

	@Test
	public void signalIconScalesFromTheThresholdSetting() {
		Activity screen = launch(false);
		// With the default threshold, -49 dBm shows ss10t, -70 dBm shows ss6t and -106 dBm shows
		// ss0t.
		int[][] cases = { { -49, R.drawable.ss10t }, { -70, R.drawable.ss6t }, { -106, R.drawable.ss0t } };
		for (int[] c : cases) {
			host.app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra("newRssi", c[0]));
			host.settle();
			assertEquals(c[1], image(screen, R.id.rssiicon));
		}
		// A threshold of -80 dBm spreads the icons over -90..-50 dBm.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("signalTrehsoldPref", 30).commit();
		host.app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra("newRssi", -71));
		host.settle();
		assertEquals(R.drawable.ss5t, image(screen, R.id.rssiicon));
	}

	@Test
	public void quitStopsTheServiceWithTheWifiChoiceAndStartStartsIt() {
		user();
		Activity screen = launch(false);
		awaitRunning(screen);
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		screen.findViewById(R.id.quit).performClick();
		// The quit dialog carries the keep-Wi-Fi box, checked by default; unchecking it makes
		// stopping the service turn Wi-Fi off.
		CheckBox keepWifi = (CheckBox) dialog().findViewById(R.id.serviceWifiCheckBox);
		assertTrue(keepWifi.isChecked());
		keepWifi.setChecked(false);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertNull(host.service());
		assertEquals("uAccess Service Stopped", ShadowToast.getTextOfLatestToast());
		assertFalse(wifi.isWifiEnabled());
		assertEquals(R.drawable.start, image(screen, R.id.quit));
		assertEquals("Service Stopped", text(screen, R.id.bottomtext));
		assertEquals(R.drawable.uaccess_globe_logo_red, image(screen, R.id.uAccessIcon));

		// A second tap on the same button, now showing start, restarts the service without a
		// dialog and sets the needs-running flag again.
		screen.findViewById(R.id.quit).performClick();
		awaitRunning(screen);
		assertNotNull(host.service());
		assertTrue(prefs.isServiceNeedsRunning());
	}

	@Test
	public void connectAsksToStartAStoppedServiceThenOpensTheNetworkList() {
		// The user is signed in but the needs-running flag is not set, so the service stays
		// stopped.
		prefs.setUserLoggedIn(true);
		Activity screen = launch(false);
		screen.findViewById(R.id.connect).performClick();
		assertEquals(host.app.getString(R.string.start_service_notification), message(dialog()));
		// The positive answer starts the service and opens the network list.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.current() instanceof NetworkConnectionManager);
		assertNotNull(host.service());

		host.current().finish();
		// Finishing the list returns to Honeycomb, which settle hands back so its button can be
		// awaited.
		awaitRunning(host.settle());
		// Clearing the recorded dialogs makes sure the null check below cannot pass or fail
		// because of the earlier dialog.
		ShadowDialog.reset();
		host.current().findViewById(R.id.connect).performClick();
		host.settle();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(host.current() instanceof NetworkConnectionManager);
	}

	@Test
	public void shareSetupAndHelpGoToOtherApps() {
		Activity screen = launch(false);
		screen.findViewById(R.id.shareApp).performClick();
		screen.findViewById(R.id.setup).performClick();
		shadowOf(screen).clickMenuItem(R.id.menuhelp);
		host.settle();
		// The share button, the setup button and the help menu each send one intent out of the
		// app.
		assertEquals(3, host.external.size());
		int pages = 0;
		for (Intent sent : host.external) {
			// The share intent is wrapped in a chooser around a plain-text SEND; the other two
			// open the register page.
			if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
				Intent send = sent.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_SEND, send.getAction());
				assertEquals("text/plain", send.getType());
				assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Download uAccess"));
			} else {
				assertEquals(AppPreferences.getBaseUrl() + "/Register.aspx", sent.getDataString());
				pages++;
			}
		}
		assertEquals(2, pages);
		assertTrue(host.current() instanceof Honeycomb);
	}

	@Test
	public void manageMyApsShowsThePortalPage() {
		user();
		// Tapping manage opens ShareMyAp, which loads the portal page with the auth id from user()
		// as UserId.
		launch(false).findViewById(R.id.manage).performClick();
		Activity page = host.settle();
		assertTrue(page instanceof ShareMyAp);
		WebView web = (WebView) page.findViewById(R.id.webview);
		assertEquals(AppPreferences.getBaseUrl() + "/m/ManageAccount/MyAccessPoint.aspx?UserId=A1", shadowOf(web).getLastLoadedUrl());
		// Recreated (a rotation), the page keeps its link handling and progress title.
		web = (WebView) host.top().recreate().get().findViewById(R.id.webview);
		assertNotNull(shadowOf(web).getWebViewClient());
		assertNotNull(shadowOf(web).getWebChromeClient());
	}

	@Test
	public void manageMyApsAsksAGuestToLogIn() {
		prefs.setRunningInGuestMode(true);
		launch(false).findViewById(R.id.manage).performClick();
		// A guest is asked to log in; the positive answer opens Login, leaving it as the only
		// screen on the stack.
		assertEquals(host.app.getString(R.string.guest_question), message(dialog()));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.current() instanceof Login);
		assertEquals(1, host.stackSize());
	}

	@Test
	public void locationOffOffersTheSettingsOrAWarning() {
		LocationManager location = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, the screen opens the location dialog as soon as it launches.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		launch(false);
		assertTrue(message(dialog()).startsWith("Your device's location settings are disabled."));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		// The positive button opens the system location settings outside the app.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.external.get(0).getAction());

		launch(false);
		// Declining leads on to a second dialog warning that some features will not work.
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(message(dialog()).startsWith("Certain uAccess functionality will not be available"));
	}

	@Test
	public void firstRunOnAWifiTheAppDidNotMakeShowsTheDialogOnce() {
		// Connection info with a network id and a completed supplicant state, plus a connected
		// Wi-Fi network, makes it look as if the device joined this network without the app.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("CoffeeShop");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setNetworkId(3);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		launch(false);
		assertTrue(message(dialog()).startsWith("You are currently connected to a WiFi Access Point but the connection was not initiated"));
		assertTrue(shadowOf(dialog()).getTitle().toString().contains("CoffeeShop"));
		// After the dialog is acknowledged once, a new launch on the same network shows no dialog.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		ShadowDialog.reset();
		launch(false);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void guestLoggingInFromTheMainScreenTellsTheService() throws Exception {
		// A guest runs the service with uAccess networks and collection off.
		prefs.setRunningInGuestMode(true);
		prefs.setServiceEnabled(false);
		prefs.setDataCollectionPolicy(false);
		prefs.setFirstTimeLogin(false);
		prefs.setServiceNeedsRunning(true);
		Activity screen = launch(false);
		awaitRunning(screen);
		ServicePreferences servicePrefs = servicePreferences();
		assertFalse(servicePrefs.isUAccessEnabled());
		// Sharing an access point asks a guest to log in; the positive answer opens Login, where a
		// username and password are entered.
		screen.findViewById(R.id.shareAp).performClick();
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		Activity login = host.current();
		((EditText) login.findViewById(R.id.txt_username)).setText("alice");
		((EditText) login.findViewById(R.id.txt_password)).setText("secret");
		login.findViewById(R.id.login_button).performClick();
		host.await(() -> host.current() instanceof Honeycomb);
		// The same preferences object is updated in place, so logging in changes the running
		// service rather than replacing it.
		assertTrue(servicePrefs == servicePreferences());
		assertTrue(servicePrefs.isUAccessEnabled());
		assertTrue(servicePrefs.isDataCollectionEnabled());
		assertEquals(prefs.getAuthId(), servicePrefs.getAuthId());
	}

	ServicePreferences servicePreferences() throws Exception {
		// Reads the service's private cacheHelper field by reflection; the tests expect it to hold
		// the service's ServicePreferences.
		Field field = uAccessService.class.getDeclaredField("cacheHelper");
		field.setAccessible(true);
		return (ServicePreferences) field.get(host.service());
	}
}
