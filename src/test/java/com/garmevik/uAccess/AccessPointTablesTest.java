/*
 * Exercises the static helpers of AccessPointTables on small APTables built by ap and table. The
 * tests check which entries survive, which object is kept when two tables share a MAC, which
 * fields move between entries, and what null inputs give. Several helpers change the table they
 * are given, so some assertions look at the inputs after the call.
 */
package com.garmevik.uAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.Precision;
import com.garmevik.datatypes.ScanMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The merge, filter and sort rules the network list and the workflow's candidates rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccessPointTablesTest {

	/**
	 * The level is set after build so that null, meaning no level seen, can be passed.
	 */
	private static AccessPointInfo ap(String mac, String ssid, ScanMode mode, Integer rssi) {
		AccessPointInfo ap = new AccessPointInfoBuilder(MacAddress.parse(mac), ssid).setAccessMode(mode)
				.setCapabilities(WifiAccessPointManager.openSecurity).build();
		ap.setRssi(rssi);
		return ap;
	}

	private static APTable table(AccessPointInfo... aps) {
		APTable table = new APTable();
		for (AccessPointInfo ap : aps)
			table.putAccessPoint(ap);
		return table;
	}

	@Test
	public void sortPutsUAccessCachedAndBroadcastFirstThenStrongestSignal() {
		APTable table = table(ap("02:00:00:00:00:01", "strong", ScanMode.Scan, -40),
				ap("02:00:00:00:00:02", "uaccess", ScanMode.UAccess, -70),
				ap("02:00:00:00:00:03", "cached", ScanMode.Cached, -60),
				ap("FF:FF:FF:00:00:04", "poi", ScanMode.Scan, -80),
				ap("02:00:00:00:00:05", "weak", ScanMode.Scan, -50),
				ap("02:00:00:00:00:06", "silent", ScanMode.Scan, null));
		List<String> order = new ArrayList<String>();
		for (Object ap : AccessPointTables.toSortedList(table))
			order.add(((AccessPointInfo) ap).getSsid());
		// Cached ranks before UAccess although the test name lists them the other way round, and
		// the FF:FF:FF entry at -80 still precedes the Scan entry at -40. Among the rest, the
		// stronger signal comes first and a null level sorts last.
		assertEquals(Arrays.asList("cached", "uaccess", "poi", "strong", "weak", "silent"), order);
		assertTrue(AccessPointTables.toSortedList(null).isEmpty());

		AccessPointInfo any = ap("02:00:00:00:00:07", "any", ScanMode.Scan, -50);
		// The comparator puts a null entry after any real one, and two entries that both have no
		// level tie at 0.
		assertTrue(new AccessPointComparator().compare(null, any) > 0);
		assertTrue(new AccessPointComparator().compare(any, null) < 0);
		assertEquals(0, new AccessPointComparator().compare(table.get(MacAddress.parse("02:00:00:00:00:06")), ap("02:00:00:00:00:08", "mute", ScanMode.Scan, null)));
	}

	@Test
	public void filterByRssiKeepsRememberedEntriesSeenAtOrAboveTheThreshold() {
		AccessPointInfo remembered = ap("02:00:00:00:00:01", "old name", ScanMode.Cached, null);
		remembered.setPassphrase("secret");
		remembered.setCapabilities("[WEP]");
		AccessPointInfo seen = ap("02:00:00:00:00:01", "new name", ScanMode.Scan, -70);
		seen.setCapabilities("[WPA2-PSK-CCMP]");
		// The scanned table comes first, the remembered table second, and the threshold is -70.
		// -70 passes and -71 fails, so the test is at or above the threshold; the -40 entry is
		// dropped because no remembered entry has its MAC.
		APTable candidates = AccessPointTables.filterByRssi(
				table(seen, ap("02:00:00:00:00:02", "weak", ScanMode.Scan, -71), ap("02:00:00:00:00:03", "unknown", ScanMode.Scan, -40)),
				table(remembered, ap("02:00:00:00:00:02", "weak", ScanMode.Cached, null)), -70);

		assertEquals(1, candidates.size());
		AccessPointInfo candidate = candidates.get(MacAddress.parse("02:00:00:00:00:01"));
		// The remembered instance itself is returned, refreshed with the scan's name, level and
		// capabilities while keeping its passphrase.
		assertSame(remembered, candidate);
		assertEquals("new name", candidate.getSsid());
		assertEquals(Integer.valueOf(-70), candidate.getRssi());
		assertEquals("[WPA2-PSK-CCMP]", candidate.getCapabilities());
		assertEquals("secret", candidate.getPassphrase());
		// With no scan results there is nothing to match, so the result is empty.
		assertTrue(AccessPointTables.filterByRssi(null, table(remembered), -70).isEmpty());
	}

	@Test
	public void mergeKeepsTheFirstTablesEntries() {
		AccessPointInfo first = ap("02:00:00:00:00:01", "first", ScanMode.UAccess, -50);
		// Both tables hold MAC ...01; the first table's object wins and the second table's other
		// MAC is added, giving 2 entries.
		APTable merged = AccessPointTables.mergeTables(table(first),
				table(ap("02:00:00:00:00:01", "second", ScanMode.Cached, -50), ap("02:00:00:00:00:02", "other", ScanMode.Scan, -60)));
		assertEquals(2, merged.size());
		assertSame(first, merged.get(MacAddress.parse("02:00:00:00:00:01")));
		assertTrue(AccessPointTables.mergeTables(null, null).isEmpty());
	}

	@Test
	public void copyUpdatedInfoCarriesStoredInfoAndSecurityOnlyWhenAsked() {
		AccessPointInfo stored = ap("02:00:00:00:00:01", "home", ScanMode.Cached, null);
		stored.setPassphrase("secret");
		stored.setBlocked(true);
		Date lastConnected = new Date(1000000L);
		stored.setLastConnDate(lastConnected);
		stored.setLocation(new PreciseLocation(37.4, -122.0, Precision.Coarse, 30));

		AccessPointInfo scanned = ap("02:00:00:00:00:01", "home", ScanMode.Scan, -45);
		// With the flag false, the scanned entry is updated in place: mode, passphrase and
		// location come from the stored record and the scanned level stays. The blocked flag and
		// last connection date are not copied, and the unmatched entry stays in the result.
		APTable result = AccessPointTables.copyUpdatedInfo(table(scanned, ap("02:00:00:00:00:02", "other", ScanMode.Scan, -60)), table(stored), false);
		assertEquals(2, result.size());
		assertEquals(ScanMode.Cached, scanned.getAccessMode());
		assertEquals("secret", scanned.getPassphrase());
		assertEquals(37.4, scanned.getLocation().getLatitude(), 0.0);
		assertEquals(Integer.valueOf(-45), scanned.getRssi());
		assertFalse(scanned.isBlocked());
		assertNull(scanned.getLastConnDate());

		// With the flag true, the same call also brings over the blocked flag and the last
		// connection date.
		AccessPointTables.copyUpdatedInfo(table(scanned), table(stored), true);
		assertTrue(scanned.isBlocked());
		assertEquals(lastConnected, scanned.getLastConnDate());
	}

	@Test
	public void removeOutsideRadiusKeepsWhatLiesWithinTheRadius() {
		PreciseLocation center = new PreciseLocation(37.4220, -122.0840, Precision.Fine, 20);
		AccessPointInfo near = ap("02:00:00:00:00:01", "near", ScanMode.UAccess, null);
		near.setLocation(new PreciseLocation(37.4223, -122.0840, Precision.Fine, 20)); // about 109 ft
		AccessPointInfo far = ap("02:00:00:00:00:02", "far", ScanMode.UAccess, null);
		far.setLocation(new PreciseLocation(37.4250, -122.0840, Precision.Fine, 20)); // about 1090 ft
		APTable table = table(near, far);
		// A null centre leaves the table untouched.
		AccessPointTables.removeOutsideRadius(table, null, 600);
		assertEquals(2, table.size());
		// The 600 ft radius keeps the 109 ft entry and drops the 1090 ft one, changing the table
		// in place.
		AccessPointTables.removeOutsideRadius(table, center, 600);
		assertEquals(Arrays.asList(near), new ArrayList<AccessPointInfo>(table.values()));
	}

	@Test
	public void removeBlockedMovesTheBlockedEntriesOut() {
		AccessPointInfo blocked = ap("02:00:00:00:00:01", "blocked", ScanMode.Cached, null);
		blocked.setBlocked(true);
		APTable table = table(blocked, ap("02:00:00:00:00:02", "fine", ScanMode.Cached, null));
		// Blocked entries leave the given table and come back in a new table of their own.
		APTable removed = AccessPointTables.removeBlocked(table);
		assertEquals(1, table.size());
		assertSame(blocked, removed.get(MacAddress.parse("02:00:00:00:00:01")));
		// Matching is by MAC alone: the scanned entry differs in name and mode from the removed
		// one, yet it is removed and the count 1 is returned.
		assertEquals(1, AccessPointTables.removeAllFrom(table(ap("02:00:00:00:00:01", "scan", ScanMode.Scan, -50)), removed));
	}
}
