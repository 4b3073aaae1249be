/*
 * Checks how the collector scores a connection and which APs it keeps and offers for upload.
 * collect feeds the records that getOldMetric, getAccuracy, getUploadableAPs and clearUploadFlags
 * read back, and activeCount reads the same records straight from the app database.
 */
package com.garmevik.uAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garmevik.database2.ApCollectorTable;
import com.garmevik.database2.UAccessDatabase;
import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.LocationQuality;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.Precision;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The error metric of a connection and the rule that decides what is collected for upload. */
@RunWith(RobolectricTestRunner.class)
public class APCollectorTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets a new collector; its
	 * records go to the app database, which activeCount also reads.
	 */
	final APCollector collector = new APCollector(RuntimeEnvironment.getApplication());

	@Test
	public void errorMetricSquaresSignalDistancePlusAccuracy() {
		assertEquals(Integer.valueOf(880), APCollector.computeErrMetric(fix(10), -70));
		// Signals above -50 and below -100 dBm are clamped to the table's ends (3.28 and 321.44 ft).
		assertEquals(Integer.valueOf(176), APCollector.computeErrMetric(fix(10), -40));
		// With the clamp, (3.28 + 10)² = 176.36 and (321.44 + 0)² = 103323.67, so both assertions
		// show the fraction is dropped rather than rounded.
		assertEquals(Integer.valueOf(103323), APCollector.computeErrMetric(fix(0), -120));
		// A fix built without an accuracy, or a missing signal level, gives no metric at all
		// instead of a guess.
		assertNull(APCollector.computeErrMetric(new PreciseLocation(37.4, -122.1, Precision.Fine), -70));
		assertNull(APCollector.computeErrMetric(fix(10), null));
	}

	@Test
	public void collectsAccurateFixesAndKeepsTheLowestMetric() {
		// 2999 ft is collected and 3000 ft is not, so a fix must be under 3000 ft to count; an AP
		// with no location quality is never collected.
		collector.collect(info("02:00:00:00:00:01", 2999, 5000, false));
		collector.collect(info("02:00:00:00:00:02", 3000, 5000, false));
		collector.collect(new APCollectorInfo(ap("02:00:00:00:00:03"), null));
		assertEquals(Integer.valueOf(5000), collector.getOldMetric("02:00:00:00:00:01"));
		assertNull(collector.getOldMetric("02:00:00:00:00:02"));
		assertNull(collector.getOldMetric("02:00:00:00:00:03"));

		// A lower metric replaces the stored one, but 4500 does not replace 4000 even with a
		// better 20 ft fix; the stored accuracy stays with the kept metric, so it reads 40.
		collector.collect(info("02:00:00:00:00:01", 40, 4000, false));
		collector.collect(info("02:00:00:00:00:01", 20, 4500, false));
		assertEquals(Integer.valueOf(4000), collector.getOldMetric("02:00:00:00:00:01"));
		assertEquals(Integer.valueOf(40), collector.getAccuracy("02:00:00:00:00:01"));
	}

	/** An AP the server already knows better is kept but not uploaded; an upload clears the rest. */
	@Test
	public void onlyUnreportedApsAreUploaded() {
		collector.collect(info("02:00:00:00:00:01", 30, 900, false));
		// Marked reported, so it is stored but is neither uploadable nor counted as active.
		collector.collect(info("02:00:00:00:00:02", 30, 900, true));
		APTable uploadable = collector.getUploadableAPs();
		assertEquals(1, uploadable.size());
		assertEquals(Integer.valueOf(900), uploadable.get(MacAddress.parse("02:00:00:00:00:01")).getErrorMetric());
		assertEquals(1, activeCount());

		collector.clearUploadFlags();
		assertTrue(collector.getUploadableAPs().isEmpty());
		assertEquals(0, activeCount());
	}

	/**
	 * Gives the fix an accuracy; the three-argument constructor in the null case has none, which
	 * is why that metric is null.
	 */
	private static PreciseLocation fix(int accuracyFt) {
		return new PreciseLocation(37.4, -122.1, Precision.Fine, accuracyFt);
	}

	private static AccessPointInfo ap(String mac) {
		return new AccessPointInfoBuilder(MacAddress.parse(mac), "Net").setRssi(-70)
				.setCapabilities(WifiAccessPointManager.openSecurity).build();
	}

	private static APCollectorInfo info(String mac, int accuracyFt, int metric, boolean reported) {
		APCollectorInfo info = new APCollectorInfo(ap(mac), new LocationQuality(fix(accuracyFt), metric, 1));
		info.setReported(reported);
		return info;
	}

	private static int activeCount() {
		// Opens its own connection and closes it in finally, so a failing count leaves no handle
		// open.
		UAccessDatabase db = new UAccessDatabase(RuntimeEnvironment.getApplication());
		db.openReadable();
		try {
			return new ApCollectorTable(db).countActiveAps();
		} finally {
			db.close();
		}
	}
}
