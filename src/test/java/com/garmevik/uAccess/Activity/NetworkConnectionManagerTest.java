/*
 * Drives the network list activity against the running service and checks how it merges scanned,
 * remembered and uAccess-cached access points into one ordered, coloured list, and how its tap and
 * long-press dialogs connect, disconnect, block, unblock and forget networks. Each test gets a new
 * Host in start, clears the client's static cache and puts three networks on the host's radio. It
 * then calls open, which starts the service, launches the screen and waits for the first scan.
 * Helpers write remembered entries straight into the app database and read them back through
 * AccessPointLocator. Others push network location fixes and step the main looper so the screen's
 * periodic scans run. Rows are found by SSID through the screen's adapter, so SSIDs within a test
 * must be unique.
 */
package com.garmevik.uAccess.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garmevik.database2.AccessPointTable;
import com.garmevik.database2.UAccessDatabase;
import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.ScanMode;
import com.garmevik.datatypes.SecurityMode;
import com.garmevik.uAccess.AccessPointInfo;
import com.garmevik.uAccess.AccessPointInfoBuilder;
import com.garmevik.uAccess.AccessPointLocator;
import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.CacheUpdater;
import com.garmevik.uAccess.Host;
import com.garmevik.uAccess.R;
import com.garmevik.uAccess.WifiAccessPointManager;
import com.garmevik.uAccess.uAccessService;
import com.garmevik.uAccess.webservice.AccessPointClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The network list screen with the real service, the radio stand-in and the
 * server stand-in (seed APs CafeCorner and LibraryNet near the fix; HomeNet and OldNet are only on
 * the air).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkConnectionManagerTest {
	/**
	 * FAR is never put on the radio; the cache test only checks that the refreshed cache leaves it
	 * out. HOME and OLD use one BSSID prefix and the server-side entries use another.
	 */
	static final String HOME = "02:1C:00:00:00:07", CAFE = "00:1A:2B:3C:4D:01", LIBRARY = "00:1A:2B:3C:4D:02",
			OLD = "02:1C:00:00:00:09", FAR = "00:1A:2B:3C:4D:06";
	Host host;
	/**
	 * Set only by open, so every test must call open before using the row, title or long-press
	 * helpers.
	 */
	NetworkConnectionManager screen;

	@Before
	public void start() throws Exception {
		host = new Host();
		// Robolectric keeps the app's statics from test to test; a fresh process has no cache.
		AccessPointClient.clearCache();
		// Each entry gives BSSID, SSID, capability string, signal in dBm, frequency in MHz and
		// passphrase, which is null for the open CafeCorner. The assertions later read these
		// values back, for example -60 dBm and 2437 MHz for CafeCorner.
		host.radio.add(HOME, "HomeNet", "[WPA2-PSK-CCMP]", -45, 5180, "letmein")
				.add(CAFE, "CafeCorner", "", -60, 2437, null)
				.add(LIBRARY, "LibraryNet", "[WPA2-PSK-CCMP]", -70, 2412, "readmore123");
	}

	@After
	public void stop() {
		host.close();
	}

	/** Scan, remembered networks and the uAccess cache merged, sorted and coloured. */
	@Test
	public void listMergesScanRememberedAndUAccessNetworks() {
		// Neighbour is neither remembered nor known to the server, so it stays a plain scan row.
		host.radio.add(OLD, "OldNet", "", -80, 2462, null).add("02:1C:00:00:00:0A", "Neighbour", "", -50, 2412, null);
		// HomeNet is remembered as usable and OldNet as blocked, which gives the light blue and
		// red rows checked below.
		remember(HOME, "HomeNet", false);
		remember(OLD, "OldNet", true);
		// A signed-in user (true) has an auth id, so binding the list starts the uAccess cache
		// refresh.
		open(true);
		// fix() is sent on every poll because the refresh waits for a location. The wait ends only
		// once CafeCorner's row has taken UAccess mode, which shows the list has picked up the
		// refreshed cache.
		rescan(() -> fix() && !CacheUpdater.isRunning() && row("CafeCorner").getAccessMode() == ScanMode.UAccess);

		// Neighbour, at -50 dBm, is stronger than three rows above it and still comes last, so the
		// expected order is not by signal alone.
		assertEquals(Arrays.asList("HomeNet", "CafeCorner", "LibraryNet", "OldNet", "Neighbour"), names());
		// Expected colours: remembered rows are light blue, uAccess rows blue, blocked rows red
		// and scan-only rows white.
		assertEquals(host.app.getResources().getColor(R.color.light_blue), title("HomeNet").getCurrentTextColor());
		assertEquals(host.app.getResources().getColor(R.color.blue), title("LibraryNet").getCurrentTextColor());
		assertEquals(Color.RED, title("OldNet").getCurrentTextColor());
		assertEquals(Color.WHITE, title("Neighbour").getCurrentTextColor());
		// The 2437 MHz frequency shows as channel 6, and the empty capability string shows as
		// [open].
		assertEquals("-60dBm   Ch: 6   [open]", text(rowView("CafeCorner"), R.id.bottomtext));
	}

	/**
	 * Binding the list starts the cache refresh, which asks the server around the next fix and
	 * ends (the test leaves no refresh waiting, as the updater is one per process).
	 */
	@Test
	public void bindingRefreshesTheUAccessCacheFromTheServer() {
		open(true);
		// The updater starts as soon as the list binds, before any fix exists.
		host.await(CacheUpdater::isRunning);
		// No fix has been sent yet, so the server has not been asked and the cache is still empty.
		assertNull(AccessPointClient.getCachedTable());
		// fix() returns true, so it is resent on each poll until the updater has finished with the
		// server's answer.
		host.await(() -> fix() && !CacheUpdater.isRunning());
		APTable cache = AccessPointClient.getCachedTable();
		assertEquals("LibraryNet", cache.get(MacAddress.parse(LIBRARY)).getSsid());
		assertEquals(ScanMode.UAccess, cache.get(MacAddress.parse(CAFE)).getAccessMode());
		assertFalse(cache.containsKey(MacAddress.parse(FAR)));
	}

	/** The carrier on cellular, "Connecting..." while connecting, then SSID, RSSI, speed, IP. */
	@Test
	public void statusBarFollowsTheConnection() throws Exception {
		// The operator name is what the status bar shows while no Wi-Fi link exists.
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Acme Mobile");
		// Guest mode (false) skips the cache refresh, so no fix is needed here.
		open(false);
		assertEquals("Acme Mobile", text(screen, R.id.ap_view));
		// Connecting through WifiAccessPointManager rather than the list shows that the status bar
		// follows the link whoever starts it.
		new WifiAccessPointManager(host.app).connectTo(new AccessPointInfoBuilder(MacAddress.parse(HOME), "HomeNet")
				.setCapabilities("[WPA2-PSK-CCMP]").setPassphrase("letmein").build());
		// The intermediate "Connecting..." state is awaited before the radio finishes, so a screen
		// that only updated once connected would fail here.
		host.await(() -> "Connecting...".equals(text(screen, R.id.bottomtext)));
		host.await(() -> host.radio.connectedBssid() != null);
		// The SSID keeps the quotes Wi-Fi puts around it. The -45dBm in the next line is HomeNet's
		// signal from the radio entry in start.
		assertEquals("\"HomeNet\"", text(screen, R.id.ap_view));
		assertEquals("-45dBm   54Mbps   IP Address: 192.168.1.23", text(screen, R.id.bottomtext));
	}

	/** A tap shows the network's details. */
	@Test
	public void tapShowsDetails() throws Exception {
		open(false);
		// As a guest no cache refresh ran, so CafeCorner's mode stays Scan, which is one of the
		// details expected below.
		connect(CAFE, "CafeCorner");
		// The item click is called directly with a null view; the position comes from the adapter
		// lookup.
		screen.getListView().performItemClick(null, index("CafeCorner"), 0);
		List<String> shown = texts(dialog().getWindow().getDecorView());
		// "6 (2437 MHz)" pairs the channel with the frequency from CafeCorner's radio entry.
		for (String detail : new String[] { "Connected", "192.168.1.23", "-60 dBm", "[open]", "6 (2437 MHz)", CAFE, "Scan" })
			assertTrue(detail + " in " + shown, shown.contains(detail));
		// Because CafeCorner is the connected network, the positive button offers Disconnect.
		assertEquals("Disconnect", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		// With the service stopped, the details show what the list knows without it.
		host.app.stopService(new Intent(uAccessService.class.getName()).setPackage(host.app.getPackageName()));
		host.settle();
		screen.getListView().performItemClick(null, index("CafeCorner"), 0);
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("Connected"));
	}

	/**
	 * A secured network asks for its passphrase (the box shows and hides it again), then the
	 * service force-connects; the radio connects and the network is remembered.
	 */
	@Test
	public void connectAsksThePassphraseThenTheServiceConnects() {
		open(false);
		screen.getListView().performItemClick(null, index("HomeNet"), 0);
		// The expected channel text for HomeNet's 5180 MHz entry is null, next to the frequency.
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("null (5180 MHz)"));
		// For a network that is not connected, the positive button leads on to the passphrase
		// dialog once the main looper settles.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// dialog() now returns the newest dialog, the passphrase one, not the details.
		EditText passphrase = dialog().findViewById(R.id.etPassphrase);
		CheckBox show = dialog().findViewById(R.id.cbPassword);
		// Checking the box switches the field to the visible-password variation. Unchecking must
		// restore exactly text class plus password variation, so the second assert compares the
		// whole input type.
		show.setChecked(true);
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, passphrase.getInputType() & InputType.TYPE_MASK_VARIATION);
		show.setChecked(false);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, passphrase.getInputType());
		passphrase.setText("letmein");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The database write happens after the radio connects, so the test waits on the remembered
		// table, not on the radio.
		host.await(() -> remembered().containsKey(MacAddress.parse(HOME)));
		// The radio reports the BSSID in lower case.
		assertEquals(HOME.toLowerCase(), host.radio.connectedBssid());
		AccessPointInfo home = remembered().get(MacAddress.parse(HOME));
		// A connection leaves the entry in Cached mode with its passphrase, which is the same
		// shape remember() inserts.
		assertEquals(ScanMode.Cached, home.getAccessMode());
		assertEquals("letmein", home.getPassphrase());
	}

	/** Disconnect from the long-press menu, confirmed. */
	@Test
	public void disconnectFromTheMenu() throws Exception {
		open(false);
		connect(CAFE, "CafeCorner");
		// The listener returns true only when it consumes the press.
		assertTrue("the long press is consumed", longPress("CafeCorner"));
		choose("Disconnect");
		// Disconnect asks for confirmation; the radio link only drops after the positive button.
		yes();
		host.await(() -> host.radio.connectedBssid() == null);
		assertEquals("CafeCorner has been disconnected!", ShadowToast.getTextOfLatestToast());
		host.settle();
		// With no Wi-Fi link and no operator name set in this test, the status bar reads Cell
		// Network.
		assertEquals("Cell Network", text(screen, R.id.ap_view));
	}

	/** Block a remembered network (red after the next scan), then Unblock it. */
	@Test
	public void blockAndUnblock() {
		remember(HOME, "HomeNet", false);
		open(false);
		longPress("HomeNet");
		choose("Block Network");
		yes();
		// The red colour appears only after the next scan rebuilds the rows, so the test steps the
		// scan timer until the row reports blocked.
		rescan(() -> row("HomeNet").isBlocked());
		assertEquals(Color.RED, title("HomeNet").getCurrentTextColor());

		longPress("HomeNet");
		// Unblock has no confirmation, so yes() is not called here.
		choose("Unblock Network");
		rescan(() -> !row("HomeNet").isBlocked());
		assertEquals(host.app.getResources().getColor(R.color.light_blue), title("HomeNet").getCurrentTextColor());
	}

	/** Forget removes a remembered network (its Wi-Fi entry too), blocked or not. */
	@Test
	public void forgetRememberedNetworks() {
		// A matching Wi-Fi configuration is added so the test can check that forgetting HomeNet
		// removes it from the system list as well. The SSID is quoted as WifiConfiguration
		// expects.
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"HomeNet\"";
		config.BSSID = HOME;
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		wifi.addNetwork(config);
		remember(HOME, "HomeNet", false);
		// CafeCorner is remembered as blocked, to show that Forget works on blocked entries too.
		remember(CAFE, "CafeCorner", true);
		open(false);
		for (String ssid : new String[] { "HomeNet", "CafeCorner" }) {
			// Each pass confirms its own dialog and checks its own toast before the next network
			// is forgotten.
			longPress(ssid);
			choose("Forget Network");
			yes();
			assertEquals(ssid + " has been removed!", ShadowToast.getTextOfLatestToast());
		}
		assertTrue(remembered().isEmpty());
		assertTrue(wifi.getConfiguredNetworks().isEmpty());
		// After a rescan HomeNet is back to a plain Scan row and CafeCorner is no longer blocked,
		// so nothing of either entry is left in the list.
		rescan(() -> row("HomeNet").getAccessMode() == ScanMode.Scan && !row("CafeCorner").isBlocked());
	}

	/**
	 * Opens the list as the main screen does once the service runs, and waits for the first scan.
	 * A guest (no auth id) has no uAccess cache to refresh.
	 */
	private void open(boolean user) {
		AppPreferences settings = new AppPreferences(host.app);
		settings.setUserLoggedIn(true);
		// An empty auth id marks a guest; any non-empty id lets the list refresh the uAccess
		// cache.
		settings.setAuthId(user ? "3F2504E0-4F89-11D3-9A0C-0305E82C3301" : "");
		host.app.startService(new Intent(uAccessService.class.getName()).setPackage(host.app.getPackageName()));
		// Settling before launch lets the service start, so the screen finds it when it binds.
		host.settle();
		screen = (NetworkConnectionManager) host.launch(NetworkConnectionManager.class);
		// LibraryNet is the weakest seeded network; once its row is shown, the first scan is in
		// the adapter.
		host.await(() -> index("LibraryNet") >= 0);
	}

	/** A network remembered in the app's database, as a connection leaves it. */
	private void remember(String bssid, String ssid, boolean blocked) {
		UAccessDatabase database = new UAccessDatabase(host.app);
		database.openWritable();
		AccessPointTable table = new AccessPointTable(database);
		// insertAccessPoint's result is passed straight to setBlocked, so the entry and its
		// blocked flag are written together before the database is closed.
		table.setBlocked(table.insertAccessPoint(bssid, ssid, null, null, ScanMode.Cached, null, null), blocked);
		database.close();
	}

	private APTable remembered() {
		// Returns an APTable keyed by MacAddress, which is why callers look entries up with
		// MacAddress.parse.
		return new AccessPointLocator(host.app).lookupAccessPoints(SecurityMode.DontCare, false);
	}

	/** Connects an open network the way the app's Wi-Fi manager does, and lets the radio finish. */
	private void connect(String bssid, String ssid) throws Exception {
		new WifiAccessPointManager(host.app).connectTo(new AccessPointInfoBuilder(MacAddress.parse(bssid), ssid)
				.setCapabilities(WifiAccessPointManager.openSecurity).build());
		host.await(() -> host.radio.connectedBssid() != null);
	}

	/** A network location fix near the server's seed APs (true, to repeat it while awaiting). */
	private boolean fix() {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(37.4220);
		fix.setLongitude(-122.0840);
		// A 20 m network fix stamped with the current time is sent through the location shadow on
		// every call.
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		return true;
	}

	/** Lets the screen's scans (every 5 s) run until the list shows what is awaited. */
	private void rescan(BooleanSupplier until) {
		host.await(() -> {
			// Each poll moves the main looper on one simulated second, so a 5 s scan timer fires
			// about every fifth poll.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return until.getAsBoolean();
		});
	}

	/**
	 * Returns -1 when no row has the SSID; row(String) would then ask the adapter for position -1,
	 * so callers use it only for SSIDs the list already shows.
	 */
	private int index(String ssid) {
		for (int i = 0; i < screen.apAdapter.getCount(); i++)
			if (row(i).getSsid().equals(ssid))
				return i;
		return -1;
	}

	private AccessPointInfo row(int index) {
		return (AccessPointInfo) screen.apAdapter.getItem(index);
	}

	private AccessPointInfo row(String ssid) {
		return row(index(ssid));
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < screen.apAdapter.getCount(); i++)
			names.add(row(i).getSsid());
		return names;
	}

	private View rowView(String ssid) {
		// A fresh row view is built with no recycled view, so its colours and texts reflect the
		// adapter's current data.
		return screen.apAdapter.getView(index(ssid), null, screen.getListView());
	}

	private TextView title(String ssid) {
		return rowView(ssid).findViewById(R.id.toptext);
	}

	private boolean longPress(String ssid) {
		int index = index(ssid);
		// Calls the list's long-press listener directly, with a null view and the position used as
		// the id too, and returns whether the listener consumed it.
		return screen.getListView().getOnItemLongClickListener().onItemLongClick(screen.getListView(), null, index, index);
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void choose(String item) {
		// The item is found by its label among the menu dialog's items. A label that is missing
		// gives index -1.
		shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf(item));
		host.settle();
	}

	private void yes() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * Walks the view tree depth first, collecting the text of every TextView, buttons included, in
	 * layout order.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}
