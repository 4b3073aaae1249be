/*
 * Runs the whole service end to end and judges it mostly by its broadcasts. The receiver
 * registered in start appends them to received, and the helpers read them back as ordered status
 * texts and extras. Each test first prepares preferences, database rows, radio networks or server
 * state, then calls startService and waits on host.await for a condition. awaitWithFixes also
 * sends a location fix, built from the latitude and accuracy fields, whenever the last status asks
 * for one. The host object supplies the application, radio and server used throughout, and stop
 * closes it and clears the client cache.
 */
package com.garmevik.uAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.garmevik.database2.AccessPointTable;
import com.garmevik.database2.ApCollectorTable;
import com.garmevik.database2.UAccessDatabase;
import com.garmevik.datatypes.ConnectionState;
import com.garmevik.datatypes.LocationQuality;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.Precision;
import com.garmevik.datatypes.ScanMode;
import com.garmevik.datatypes.SecurityMode;
import com.garmevik.uAccess.webservice.AccessPointClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The service's workflow thread on its own, with the radio stand-in, fixes from the
 * location shadow and the server stand-in (seed APs CafeCorner, LibraryNet, BookshopGuest and the
 * Visitor Center point of interest near 37.4220,-122.0840; nothing near 37.5). The advanced
 * settings are set as a user would for short waits: no scan retry interval, the shortest monitor
 * interval (polls every 1.25 s), no motion wait unless a test turns it on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessWorkflowServiceTest {
	/**
	 * HOME and KIOSK reach the service only through the radio or the local database here;
	 * BOOKSHOP_ID and FAR_ID are the ids the clean sweep is checked against.
	 */
	static final String CAFE = "00:1A:2B:3C:4D:01", LIBRARY = "00:1A:2B:3C:4D:02", HOME = "02:1C:00:00:00:07",
			KIOSK = "02:1C:00:00:00:0C", BOOKSHOP_ID = "6F1C0A2E-0004-4C55-9A10-0000000000A4",
			FAR_ID = "6F1C0A2E-0006-4C55-9A10-0000000000A6";
	/**
	 * Every fix and stored location uses LON, so only the latitude field moves the device.
	 */
	static final double HERE = 37.4220, NOWHERE = 37.5, LON = -122.0840;
	Host host;
	WifiManager wifi;
	/** Where the fixes put the device. */
	double latitude = HERE;
	/** The fixes' accuracy in metres, none if null. */
	Float accuracy = 20f;
	/** The service's broadcasts as the app's screens and widget receive them. */
	final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void start() throws Exception {
		host = new Host();
		wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		// Written before the service starts, so its first pass already reads them.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("APScanRetryIntervalPref", 0)
				.putInt("monitorIntervalPref", 0).putBoolean("motionCheckbox", false).commit();
		AppPreferences settings = new AppPreferences(host.app);
		settings.setUserLoggedIn(true);
		settings.setAuthId("3F2504E0-4F89-11D3-9A0C-0305E82C3301");
		// The schema exists before the service and this test's lookups open the database together.
		new UAccessDatabase(host.app).openWritable().close();
		// The receiver is registered before any service starts, so the first statuses are recorded
		// too; received keeps every broadcast in arrival order.
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "SERVICE_STATUS_UPDATE", "SSID_UPDATE", "CONNECT_STATE_UPDATE", "TOS_BLOCK_UPDATE" })
			filter.addAction("com.garmevik.uAccess." + action);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void stop() {
		host.close();
		// The client cache is static, so without clearing it the next test would see this test's
		// server answers.
		AccessPointClient.clearCache();
	}

	/**
	 * No remembered AP near the fix (from GPS only, which the app starts once no other provider
	 * has answered), so the server's APs are tried strongest first; LibraryNet's key has changed, so
	 * the attempt fails and is forgotten, and CafeCorner connects, is recorded and broadcast.
	 */
	@Test
	public void autoConnectTriesServerApsInOrderUntilOneConnects() {
		host.radio.add(LIBRARY, "LibraryNet", "[WPA2-PSK-CCMP]", -50, 2412, "newkey")
				.add(CAFE, "CafeCorner", "", -60, 2437, null);
		startService();
		LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// A GPS fix is sent only once a GPS listener is registered, so the check keeps waiting
		// until the app actually asks GPS.
		host.await(() -> {
			if (!shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
				deliver(LocationManager.GPS_PROVIDER);
			// The AP is recorded as the connection succeeds, before "Connected" is broadcast.
			return remembered().containsKey(MacAddress.parse(CAFE)) && statuses().contains("Connected");
		});
		assertEquals(ScanMode.UAccess, remembered().get(MacAddress.parse(CAFE)).getAccessMode());
		List<String> statuses = statuses();
		assertTrue(statuses.contains("Unable to connect"));
		// The failed LibraryNet attempt comes before CafeCorner's success, in strongest-first
		// order: -50 before -60.
		assertTrue(statuses.indexOf("Unable to connect") < statuses.indexOf("Connected"));
		// The radio reports the BSSID in lower case.
		assertEquals(CAFE.toLowerCase(), host.radio.connectedBssid());
		// Only CafeCorner stays configured; WifiConfiguration stores an SSID wrapped in quotes.
		assertEquals(Arrays.asList("\"CafeCorner\""), configured());
		// The SSID broadcast may arrive after the status, so the test waits for it rather than
		// asserting it at once.
		host.await(() -> broadcasts("SSID_UPDATE", "CurrentSSID").contains("CafeCorner"));
		// The connect state went false and then true, once each.
		assertEquals(Arrays.asList(false, true), broadcasts("CONNECT_STATE_UPDATE", "CurrentConnectState"));
	}

	/**
	 * The radio's answers that come before the workflow waits for them, the scan's results and
	 * then the connection, are not lost.
	 */
	@Test
	public void radioAnswersBeforeTheWaitAreTaken() throws Exception {
		host.radio.add(CAFE, "CafeCorner", "", -60, 2437, null);
		WifiAccessPointManager manager = new WifiAccessPointManager(host.app);
		// The scan runs on its own thread inside a FutureTask so the test thread can hold the
		// manager's lock meanwhile.
		FutureTask<com.garmevik.datatypes.APTable> scan = new FutureTask<com.garmevik.datatypes.APTable>(manager::scanAccessPoints);
		answerBeforeTheWait(scan, "performScan", manager.scanLock, () -> true);
		AccessPointInfo cafe = scan.get(5, TimeUnit.SECONDS).get(MacAddress.parse(CAFE));

		ApConnector connector = new ApConnector(host.app, null);
		FutureTask<ConnectionState> attempt = new FutureTask<ConnectionState>(() -> connector.connect(cafe, 5000, null));
		// The attempt counts as answered once the connector's result says Connected while the
		// attempt is still waiting for its lock.
		answerBeforeTheWait(attempt, "connect", connector.lock, () -> connector.result.getState() == ConnectionResult.Connected);
		assertEquals(ConnectionResult.Connected, attempt.get().getState());
	}

	/** A remembered AP near the fix is tried without asking the server. */
	@Test
	public void rememberedApNearbyIsTriedWithoutTheServer() {
		UAccessDatabase db = new UAccessDatabase(host.app);
		db.openWritable();
		// Metric 900 and a location at the fix make HomeNet a remembered AP near the device.
		new AccessPointTable(db).insertAccessPoint(HOME, "HomeNet", "letmein",
				new PreciseLocation(HERE, LON, Precision.Fine, 50), ScanMode.Cached, null, 900);
		db.close();
		// HomeNet is weaker than CafeCorner (-70 against -60) yet it is the one connected, so
		// remembered APs are tried before server APs.
		host.radio.add(HOME, "HomeNet", "[WPA2-PSK-CCMP]", -70, 5180, "letmein")
				.add(CAFE, "CafeCorner", "", -60, 2437, null);
		startService();
		awaitWithFixes(() -> statuses().contains("Connected"));
		assertEquals(HOME.toLowerCase(), host.radio.connectedBssid());
		// The absence of the "Getting uAccess APs..." status shows the server was never asked.
		assertFalse(statuses().contains("Getting uAccess APs..."));
	}

	/**
	 * On fixes without an accuracy, the server is still asked and a remembered AP tried; then a
	 * forced AP with a location but no error metric (so no quality at all) is tried too.
	 */
	@Test
	public void fixesWithoutAccuracyStillConnect() {
		// Fixes now carry no accuracy, so hasAccuracy is false on each one.
		accuracy = null;
		UAccessDatabase db = new UAccessDatabase(host.app);
		db.openWritable();
		new AccessPointTable(db).insertAccessPoint(HOME, "HomeNet", "letmein",
				new PreciseLocation(HERE, LON, Precision.Fine, 50), ScanMode.Cached, null, null);
		db.close();
		host.radio.add(HOME, "HomeNet", "[WPA2-PSK-CCMP]", -70, 5180, "letmein").add(KIOSK, "Kiosk", "", -60, 2437, null);
		startService();
		awaitWithFixes(() -> statuses().contains("Connected"));
		assertEquals(HOME.toLowerCase(), host.radio.connectedBssid());
		assertTrue(statuses().contains("Getting uAccess APs..."));

		// Called directly on the workflow thread; Kiosk has a location but no metric, so it has no
		// location quality.
		host.service().workflowThread.connectToAccessPoint(new AccessPointInfoBuilder(MacAddress.parse(KIOSK), "Kiosk").setRssi(-60)
				.setCapabilities(WifiAccessPointManager.openSecurity).setLocation(new PreciseLocation(HERE, LON, Precision.Fine, 50)).build());
		awaitWithFixes(() -> KIOSK.toLowerCase().equals(host.radio.connectedBssid()));
	}

	/**
	 * The radio losing the AP ends the connection, forgets the uAccess network and fetches a
	 * new location; a signal that stays under the disconnect threshold ends the next connection and
	 * rescans at once.
	 */
	@Test
	public void dropOrWeakSignalEndsTheConnection() {
		host.radio.add(CAFE, "CafeCorner", "", -60, 2437, null);
		startService();
		// Waits for the status that reports the connection's IP, which shows the connection is up.
		awaitWithFixes(() -> statuses().contains("192.168.1.23"));
		host.radio.remove(CAFE);
		host.await(() -> last().equals("Getting Location..."));
		// The two statuses right after the IP are Disconnected and then Getting Location..., with
		// no step between them.
		assertEquals(Arrays.asList("Disconnected", "Getting Location..."), after("192.168.1.23", 2));
		// The uAccess network is gone from the configured list, and an empty SSID was broadcast.
		assertTrue(configured().isEmpty());
		assertTrue(broadcasts("SSID_UPDATE", "CurrentSSID").contains(""));

		host.radio.add(CAFE, "CafeCorner", "", -60, 2437, null);
		awaitWithFixes(() -> Collections.frequency(statuses(), "Connected") == 4);
		// At -110 the signal stays below the disconnect threshold; the next status after Low
		// Signal is Searching..., a rescan without fetching a location first.
		host.radio.setLevel(CAFE, -110);
		host.await(() -> statuses().contains("Low Signal") && after("Low Signal", 1).size() == 1);
		assertEquals(Arrays.asList("Searching..."), after("Low Signal", 1));
	}

	/**
	 * The ping finds the internet blocked: the block is broadcast and notified; the checker
	 * pings again, and once the internet opens the block and the notification are cleared.
	 */
	@Test
	public void blockedInternetIsNotifiedAndRecheckedUntilOpen() {
		// The ping finds the internet closed from the first connection on.
		host.server.setInternetOpen(false);
		host.radio.add(CAFE, "CafeCorner", "", -60, 2437, null);
		startService();
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		awaitWithFixes(() -> shadowOf(notifications).size() == 1 && !blocks().isEmpty());
		assertEquals(Arrays.asList(true), blocks());
		host.server.setInternetOpen(true);
		// Once the internet is open, the recheck clears the notification and broadcasts false
		// after the earlier true.
		host.await(() -> shadowOf(notifications).size() == 0 && blocks().size() == 2);
		assertEquals(Arrays.asList(true, false), blocks());
	}

	/** The blocked-internet checker: one started while another waits to ping leaves it running alone. */
	@Test
	public void blockedInternetCheckerRunsOneAtATime() throws Exception {
		BlockedInternetUpdater first = new BlockedInternetUpdater(host.app, AppPreferences.getPingUrl(), null);
		first.start();
		// TIMED_WAITING marks the first checker as sleeping before its ping.
		host.await(() -> first.getState() == Thread.State.TIMED_WAITING);
		// Called with run() on the test thread, so the test only continues if this second checker
		// returns while the first is still running.
		new BlockedInternetUpdater(host.app, AppPreferences.getPingUrl(), null).run();
		BlockedInternetUpdater third = new BlockedInternetUpdater(host.app, AppPreferences.getPingUrl(), null);
		third.start();
		// The third checker must end by itself within 2 s. alone is read before the first is shut
		// down and is asserted only after cleanup, so a failing test leaves no thread running.
		third.join(2000);
		boolean alone = !third.isAlive();
		first.requestShutdown();
		first.join();
		third.join();
		assertTrue(alone);
	}

	/**
	 * With the internet open, the open AP is collected; with one AP collected before and the
	 * threshold at its lowest (2), both are uploaded; the clean sweep fetches FarAwayNet's missing
	 * id and removes the revoked BookshopGuest.
	 */
	@Test
	public void openApIsCollectedUploadedAndTheCleanSweepRuns() {
		// 0 selects the lowest threshold, so two collected APs already trigger an upload.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("autoUploadThreshold", 0).commit();
		UAccessDatabase db = new UAccessDatabase(host.app);
		db.openWritable();
		AccessPointTable aps = new AccessPointTable(db);
		// FarAwayNet has no id, which the sweep must fetch; BookshopGuest has one, which the
		// server then revokes.
		aps.insertAccessPoint("00:1A:2B:3C:4D:06", "FarAwayNet", null, null, ScanMode.UAccess, null, null);
		aps.insertAccessPoint("00:1A:2B:3C:4D:04", "BookshopGuest", null, null, ScanMode.UAccess, BOOKSHOP_ID, null);
		PreciseLocation there = new PreciseLocation(HERE, LON, Precision.Fine, 30);
		AccessPointInfo corner = new AccessPointInfoBuilder(MacAddress.parse("02:1C:00:00:00:0B"), "Corner").setRssi(-70).build();
		// Corner is stored as collected before the service starts and becomes the first of the two
		// uploads.
		new ApCollectorTable(db).saveAp(new APCollectorInfo(corner, new LocationQuality(there, 1600, 1)), there, 1600);
		db.close();
		host.server.revokeAccessPoint(BOOKSHOP_ID);
		host.radio.add(KIOSK, "Kiosk", "", -60, 2437, null);
		startService();
		// Two new APs for the account, with FAR_ID as the only stored id, mean the upload ran,
		// FarAwayNet got its id and BookshopGuest was removed.
		awaitWithFixes(() -> host.server.getNewTotal("alice") == 2 && uAccessIds().equals(Arrays.asList(FAR_ID)));
		// After the upload the collected rows are no longer active; the count reopens and closes
		// the database on each check.
		host.await(() -> {
			db.openReadable();
			int active = new ApCollectorTable(db).countActiveAps();
			db.close();
			return active == 0;
		});
	}

	/**
	 * Started with the screen off, the service waits; the screen comes on locked, on battery:
	 * the workflow waits for the policy; A/C power lets it go on; back on battery the next pass
	 * waits again, and an unlock lets it go on only after the long delay.
	 */
	@Test
	public void sleepPolicyHoldsTheWorkflow() {
		// Far from every known AP, each pass ends empty and a new one starts, so the test meets
		// the policy more than once.
		latitude = NOWHERE;
		PowerManager power = (PowerManager) host.app.getSystemService(Context.POWER_SERVICE);
		KeyguardManager keyguard = (KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE);
		// With the screen off and the keyguard locked, the status stays at Starting... until the
		// screen-on broadcast.
		shadowOf(power).setIsInteractive(false);
		shadowOf(keyguard).setinRestrictedInputMode(true);
		startService();
		host.await(() -> last().equals("Starting..."));
		shadowOf(power).setIsInteractive(true);
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		host.await(() -> last().equals("5 sec. wait..."));
		// While the policy holds the workflow, Wi-Fi has not been switched on.
		assertFalse(wifi.isWifiEnabled());
		// plugged 1 reports A/C power, which releases the wait.
		host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 1));
		host.await(() -> statuses().contains("Wait Complete"));

		host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 0));
		// The next pass, back on battery, waits again, giving a second "5 sec. wait...".
		awaitWithFixes(() -> Collections.frequency(statuses(), "5 sec. wait...") == 2);
		shadowOf(keyguard).setinRestrictedInputMode(false);
		host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		// Settling first lets the unlock be handled, so its delay is timed from this point.
		host.settle();
		// 4900 ms after the unlock the gate still blocks; 100 ms more, 5000 ms in all, releases
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertTrue(host.service().connectionGate.checkConnection(host.app, true).isBlocked());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		host.await(() -> Collections.frequency(statuses(), "Wait Complete") == 2);
	}

	/**
	 * A pass that finds nothing ends; with motion detection on, the next pass waits for a
	 * shake; the next fix, 11 km from the last one a few seconds before, skips the scan with Wi-Fi
	 * off.
	 */
	@Test
	public void nextPassWaitsForMotionAndSkipsScansWhileTravelling() {
		// Nothing is found here, so the first pass ends and the next one waits for motion.
		latitude = NOWHERE;
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("motionCheckbox", true)
				.putInt("APScanRetryIntervalPref", 6).commit();
		SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		startService();
		awaitWithFixes(() -> last().equals("Waiting for Motion..."));
		// Moved 0.1° north, about 11 km, before the shake, so the next fix lands far from the last
		// one.
		latitude = NOWHERE + 0.1;
		host.await(() -> {
			// 15 m/s² sideways on top of gravity on z, sent on every check until Motion detected
			// appears.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
					sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 15f, 0f, 9.81f }).build());
			return statuses().contains("Motion detected");
		});
		awaitWithFixes(() -> statuses().contains("Travelling..."));
		// After motion, the pass fetches a location, processes it and stops at Travelling...
		// without scanning.
		assertEquals(Arrays.asList("Motion detected", "Getting Location...", "Processing Location", "Travelling..."),
				after("Waiting for Motion...", 4));
		// Wi-Fi stays off through the skipped scan.
		assertFalse(wifi.isWifiEnabled());
	}

	/** Runs the task, holding the lock it waits on until the host has played the answer. */
	private void answerBeforeTheWait(Runnable task, String method, Object lock, BooleanSupplier answered) throws InterruptedException {
		// The lock is taken before the task starts, so the task cannot enter its synchronized
		// section in the named method until the answer has been played.
		synchronized (lock) {
			Thread thread = new Thread(task);
			thread.start();
			// Waits until the thread is BLOCKED with the named method on top of its stack, that
			// is, stopped at the monitor this caller holds; a lock the method never takes would
			// keep this loop running forever.
			while (thread.getState() != Thread.State.BLOCKED || !thread.getStackTrace()[0].getMethodName().equals(method))
				Thread.sleep(10);
			// Still holding the lock, waits for the answer to arrive; releasing the lock
			// afterwards lets the task find the answer already there.
			host.await(answered);
		}
	}

	private void startService() {
		// Setting the package makes the service intent resolve to this app; settle lets the start
		// be handled.
		host.app.startService(new Intent(uAccessService.class.getName()).setPackage(Host.PACKAGE));
		host.settle();
	}

	/** Awaits the condition, giving a fix at the current latitude whenever the workflow asks. */
	private void awaitWithFixes(BooleanSupplier condition) {
		host.await(() -> {
			// A fix goes out on every check while the last status is "Getting Location...", so one
			// request may get several; deliver swallows the failure of a late one.
			if (last().equals("Getting Location..."))
				deliver(LocationManager.NETWORK_PROVIDER);
			return condition.getAsBoolean();
		});
	}

	private void deliver(String provider) {
		// Built from the latitude and accuracy fields at call time, so a test can move the device
		// between fixes.
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setLongitude(LON);
		// With accuracy null the fix is left without an accuracy, rather than given 0.
		if (accuracy != null)
			fix.setAccuracy(accuracy);
		try {
			shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		} catch (RuntimeException e) {
			// The fix thread took an earlier fix and quit its looper meanwhile; this one is lost.
		}
	}

	/** The status texts the service broadcast, in order. */
	private List<String> statuses() {
		List<String> statuses = new ArrayList<String>();
		for (Object status : broadcasts("SERVICE_STATUS_UPDATE", "CurrentStatus"))
			statuses.add((String) status);
		return statuses;
	}

	private String last() {
		List<String> statuses = statuses();
		return statuses.isEmpty() ? "" : statuses.get(statuses.size() - 1);
	}

	/** Up to count statuses that followed the first one equal to status. */
	private List<String> after(String status, int count) {
		List<String> statuses = statuses();
		// If status never occurred, indexOf gives -1 and from is 0, so the first count statuses
		// come back; count 2 on [A, B, C] gives [A, B]. Math.min cuts the result short when fewer
		// statuses follow.
		int from = statuses.indexOf(status) + 1;
		return statuses.subList(from, Math.min(from + count, statuses.size()));
	}

	private List<Object> broadcasts(String action, String extra) {
		List<Object> values = new ArrayList<Object>();
		for (Intent intent : received)
			if (intent.getAction().equals("com.garmevik.uAccess." + action))
				values.add(intent.getExtras().get("com.garmevik.uAccess." + extra));
		return values;
	}

	private List<Object> blocks() {
		return broadcasts("TOS_BLOCK_UPDATE", "CurrentTosBlockState");
	}

	private List<String> configured() {
		List<String> ssids = new ArrayList<String>();
		for (WifiConfiguration config : wifi.getConfiguredNetworks())
			ssids.add(config.SSID);
		return ssids;
	}

	private com.garmevik.datatypes.APTable remembered() {
		// Reads the remembered APs through the app's own lookup, with no filter on security.
		return new AccessPointLocator(host.app).lookupAccessPoints(SecurityMode.DontCare, false);
	}

	private List<Object> uAccessIds() {
		UAccessDatabase db = new UAccessDatabase(host.app);
		db.openReadable();
		// The keys of the uAccess rows that have ids, which the sweep test expects to be exactly
		// FAR_ID.
		List<Object> ids = new ArrayList<Object>(new AccessPointTable(db).loadUAccessApsWithIds().keySet());
		db.close();
		return ids;
	}
}
