/*
 * Robolectric tests of AccessPointTable, ControlTable and StatusTable against a UAccessDatabase.
 * Before each test the database is opened writable and seeded with three cached access points: an
 * open one, a secured one, and one in uAccess scan mode; after each test it is closed. The tests
 * check filtering by security and guest mode, server id bookkeeping, the rule for replacing a
 * location, the control counters and averages, and key-value status storage.
 */
package com.garmevik.database2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.Precision;
import com.garmevik.datatypes.ScanMode;
import com.garmevik.datatypes.SecurityMode;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The queries of the ap, Control and status tables that the service's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTablesTest {
	/**
	 * The BSSIDs of the three seeded rows, written in uppercase; the lookups below pass them both
	 * lowercased and as written.
	 */
	static final String OPEN = "02:00:00:00:00:01", SECURE = "02:00:00:00:00:02", UACCESS = "02:00:00:00:00:03";
	final UAccessDatabase db = new UAccessDatabase(RuntimeEnvironment.getApplication());
	AccessPointTable aps;

	@Before
	public void open() {
		db.openWritable();
		aps = new AccessPointTable(db);
		// The third argument is the passphrase: null makes a row open and a value makes it secure.
		// ScanMode.UAccess marks the third row as a uAccess AP.
		aps.insertAccessPoint(OPEN, "Open", null, null, ScanMode.Cached, null, null);
		aps.insertAccessPoint(SECURE, "Secure", "letmein", null, ScanMode.Cached, null, null);
		aps.insertAccessPoint(UACCESS, "UAccess", "key", null, ScanMode.UAccess, null, null);
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void apLookupsFilterBySecurityAndGuestMode() {
		// DontCare returns all rows; Secure keeps the two rows with a passphrase, and Open keeps
		// the one without.
		assertEquals(set("Open", "Secure", "UAccess"), ssids(aps.loadCachedApsDefault(SecurityMode.DontCare, false)));
		assertEquals(set("Secure", "UAccess"), ssids(aps.loadCachedApsDefault(SecurityMode.Secure, false)));
		assertEquals(set("Open"), ssids(aps.loadCachedApsDefault(SecurityMode.Open, false)));
		// With the guest flag set to true, the UAccess row is dropped, leaving only the two Cached
		// rows.
		assertEquals(set("Open", "Secure"), ssids(aps.loadCachedApsDefault(SecurityMode.DontCare, true)));
		APTable some = new APTable();
		some.put(MacAddress.parse(SECURE), aps.loadCachedApsDefault(SecurityMode.Secure, false).get(MacAddress.parse(SECURE)));
		// loadCachedAps is limited to the bssids in the given table, so only Secure comes back
		// even with DontCare.
		assertEquals(set("Secure"), ssids(aps.loadCachedAps(SecurityMode.DontCare, some, false)));

		// A lowercased lookup still finds the row stored from the uppercase constant, while an
		// unknown bssid gives -1.
		int secure = aps.getLocalIdForBssid(SECURE.toLowerCase());
		assertTrue(secure > 0);
		assertEquals(-1, aps.getLocalIdForBssid("02:00:00:00:00:09"));
		// removeEntries returns the number of rows deleted, here 1, after which the bssid no
		// longer resolves.
		assertEquals(1, aps.removeEntries(some));
		assertEquals(-1, aps.getLocalIdForBssid(SECURE));

		// A row saved under another locale loads like the rest.
		Locale locale = Locale.getDefault();
		// The default locale is switched only around the insert and restored in the finally block,
		// so later tests run under the original locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			aps.insertAccessPoint("02:00:00:00:00:05", "Kiosk", null, null, ScanMode.Cached, null, null);
		} finally {
			Locale.setDefault(locale);
		}
		// Secure is gone after removeEntries, and the new Kiosk row appears alongside Open and
		// UAccess.
		assertEquals(set("Open", "UAccess", "Kiosk"), ssids(aps.loadCachedApsDefault(SecurityMode.DontCare, false)));
	}

	/** Only uAccess rows lack or carry a server id; an id once set moves the row to the other list. */
	@Test
	public void apServerIdQueries() {
		assertEquals(set("UAccess"), ssids(aps.loadApsMissingRemoteId()));
		assertTrue(aps.loadUAccessApsWithIds().isEmpty());
		// Storing ID-3 moves the UAccess row out of the missing list and makes ID-3 the only key
		// of loadUAccessApsWithIds.
		assertTrue(aps.setWebsvcKey(MacAddress.parse(UACCESS), "ID-3"));
		assertTrue(aps.loadApsMissingRemoteId().isEmpty());
		Hashtable<?, ?> withIds = aps.loadUAccessApsWithIds();
		assertEquals(Arrays.asList("ID-3"), Arrays.asList(withIds.keySet().toArray()));

		// The server's record, found by its id, brings a new passphrase and position.
		assertTrue(aps.updateEntry(new com.garmevik.uAccess.AccessPointInfoBuilder(MacAddress.parse(UACCESS), "UAccess")
				.setPassphrase("newkey").setLocation(new PreciseLocation(37.5, -122.0, Precision.Fine, 40)).setApId("ID-3").build()));
		// Reloads the table to confirm that updateEntry wrote both the passphrase and the latitude
		// to the stored row.
		APTable loaded = aps.loadCachedApsDefault(SecurityMode.DontCare, false);
		assertEquals("newkey", loaded.get(MacAddress.parse(UACCESS)).getPassphrase());
		assertEquals(37.5, loaded.get(MacAddress.parse(UACCESS)).getLocation().getLatitude(), 0);
	}

	@Test
	public void apLocationIsReplacedOnlyByALowerMetric() {
		// Seeded with accuracy 60 and metric 900; the last argument of insertAccessPoint is the
		// metric that updateLocationIfBetter compares.
		long id = aps.insertAccessPoint("02:00:00:00:00:04", "Placed", null,
				new PreciseLocation(37.4, -122.0, Precision.Fine, 60), ScanMode.Cached, null, 900);
		// A metric of 900 equals the stored 900 rather than being lower, so nothing changes.
		assertFalse(aps.updateLocationIfBetter(id, new PreciseLocation(37.6, -122.0, Precision.Fine, 90), 900));
		// Since 400 is below 900, this replaces the location with latitude 37.5 and accuracy 30
		// and lowers the stored metric to 400.
		assertTrue(aps.updateLocationIfBetter(id, new PreciseLocation(37.5, -122.0, Precision.Fine, 30), 400));
		// 500 is above the new 400, so the row keeps latitude 37.5, as the asserts below confirm.
		assertFalse(aps.updateLocationIfBetter(id, new PreciseLocation(37.6, -122.0, Precision.Fine, 90), 500));
		PreciseLocation stored = aps.loadCachedApsDefault(SecurityMode.DontCare, false)
				.get(MacAddress.parse("02:00:00:00:00:04")).getLocation();
		assertEquals(37.5, stored.getLatitude(), 0);
		assertEquals(Integer.valueOf(30), stored.getAccuracy());
		// A row stored without a metric takes the first location that has one.
		assertTrue(aps.updateLocationIfBetter(aps.getLocalIdForBssid(OPEN), new PreciseLocation(37.6, -122.0, Precision.Fine, 90), 500));
	}

	@Test
	public void controlKeepsSweepDateCountsAndWifiEnableAverage() {
		ControlTable control = new ControlTable(db);
		// An unset sweep date reads back as the epoch, 0 ms.
		assertEquals(0, control.getKeyCheckDate().getTimeInMillis());
		Calendar swept = Calendar.getInstance();
		assertTrue(control.setKeyCheckDate(swept));
		assertEquals(swept.getTimeInMillis(), control.getKeyCheckDate().getTimeInMillis());

		assertTrue(control.setNewApCount(5) && control.setEnhancedApCount(2));
		assertEquals(5, control.getNewApCount());
		assertEquals(2, control.getEnhancedApCount());

		// Alternating 100 and 300 over 100 samples averages to 200.
		for (int i = 0; i < 100; i++)
			assertTrue(control.addWifiEnable(i % 2 == 0 ? 100 : 300));
		// The average stops learning after 100 samples.
		assertFalse(control.addWifiEnable(100000));
		// The 101st sample of 100000 was refused, so the average stays at 200 instead of rising.
		assertEquals(200, control.getWifiEnableStats().getAverage());
	}

	@Test
	public void statusKeepsOneValuePerName() {
		StatusTable status = new StatusTable(db);
		// Setting SvcStatus twice leaves one row holding the later value, so four names remain in
		// total.
		assertTrue(status.setSvcStatus("Processing") && status.setSvcStatus("Connected"));
		assertTrue(status.setConnected(true) && status.setTosBlocked(false) && status.setSsid("CafeCorner"));
		Hashtable<String, String> all = status.readAllStatus();
		assertEquals(4, all.size());
		assertEquals("Connected", all.get("SvcStatus"));
		// Boolean statuses are stored as the strings 1 and 0.
		assertEquals("1", all.get("ConnectedStatus"));
		assertEquals("0", all.get("TosBlockedStatus"));
		// A name with no stored row, such as RunStatus, is left out of the result rather than
		// mapped to a value.
		Hashtable<String, String> some = status.readStatus(new String[] { "SSID", "RunStatus" });
		assertEquals(1, some.size());
		assertEquals("CafeCorner", some.get("SSID"));
	}

	private static TreeSet<String> set(String... ssids) {
		return new TreeSet<String>(Arrays.asList(ssids));
	}

	/**
	 * Reduces a table to its set of SSIDs, so the assertions ignore order and bssid keys.
	 */
	private static TreeSet<String> ssids(APTable table) {
		TreeSet<String> ssids = new TreeSet<String>();
		for (com.garmevik.uAccess.AccessPointInfo ap : table.values())
			ssids.add(ap.getSsid());
		return ssids;
	}
}
