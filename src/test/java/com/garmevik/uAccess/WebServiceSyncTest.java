package com.garmevik.uAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garmevik.database2.AccessPointTable;
import com.garmevik.database2.UAccessDatabase;
import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.Precision;
import com.garmevik.datatypes.ScanMode;
import com.garmevik.datatypes.SecurityMode;
import com.garmevik.uAccess.webservice.AccessPointClient;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webstub.WebServiceStandIn;

/** The clean sweep's two calls against the server stand-in and its seed. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceSyncTest {
	static final String AUTH = "3F2504E0-4F89-11D3-9A0C-0305E82C3301", CAFE_ID = "6F1C0A2E-0001-4C55-9A10-0000000000A1",
			BOOKSHOP_ID = "6F1C0A2E-0004-4C55-9A10-0000000000A4", FAR_ID = "6F1C0A2E-0006-4C55-9A10-0000000000A6";
	final Context context = RuntimeEnvironment.getApplication();
	WebServiceStandIn server;
	WebServiceSync sync;

	@Before
	public void start() throws Exception {
		server = WebServiceStandIn.start();
		sync = new WebServiceSync(AppPreferences.getServicesUrl(), AppPreferences.getAppKey(), AUTH);
		UAccessDatabase db = new UAccessDatabase(context);
		db.openWritable();
		AccessPointTable aps = new AccessPointTable(db);
		// FarAwayNet and Unknown are stored without a remote id; CafeCorner and BookshopGuest are
		// stored with their ids.
		aps.insertAccessPoint("00:1A:2B:3C:4D:06", "FarAwayNet", null, null, ScanMode.UAccess, null, null);
		aps.insertAccessPoint("02:1C:00:00:00:0D", "Unknown", null, null, ScanMode.UAccess, null, null);
		aps.insertAccessPoint("00:1A:2B:3C:4D:01", "CafeCorner", null, null, ScanMode.UAccess, CAFE_ID, null);
		aps.insertAccessPoint("00:1A:2B:3C:4D:04", "BookshopGuest", null, null, ScanMode.UAccess, BOOKSHOP_ID, null);
		db.close();
	}

	@After
	public void stop() {
		server.stop();
		AccessPointClient.clearCache();
	}

	@Test
	public void missingIdsAreFetchedForTheApsTheServerKnows() {
		// FarAwayNet gains FAR_ID, while Unknown, which the server does not know, stays the only
		// AP missing an id.
		sync.refreshMissingKeys(context);
		assertEquals(set(CAFE_ID, BOOKSHOP_ID, FAR_ID), ids());
		UAccessDatabase db = new UAccessDatabase(context);
		db.openReadable();
		APTable missing = new AccessPointTable(db).loadApsMissingRemoteId();
		assertEquals(1, missing.size());
		assertEquals("Unknown", missing.get(MacAddress.parse("02:1C:00:00:00:0D")).getSsid());
		db.close();
	}

	/** A revoked AP leaves the database and the server cache; when the server is down nothing does. */
	@Test
	public void deauthorizedApsAreRemoved() throws Exception {
		// This fills AccessPointClient's static cache first, so the removal can be checked there
		// as well.
		new AccessPointClient(AppPreferences.getServicesUrl(), AppPreferences.getAppKey(), AUTH).fetchAccessPoints(context,
				new PreciseLocation(37.4220, -122.0840, Precision.Fine, 60), 60, 5280, 0, 3600000, Precision.Fine, 100, true);
		server.revokeAccessPoint(BOOKSHOP_ID);
		// With the server down, removeDeauthorized returns false and changes no row.
		server.stop();
		assertFalse(sync.removeDeauthorized(context));
		assertEquals(set(CAFE_ID, BOOKSHOP_ID), ids());

		server = WebServiceStandIn.start();
		sync = new WebServiceSync(AppPreferences.getServicesUrl(), AppPreferences.getAppKey(), AUTH);
		server.revokeAccessPoint(BOOKSHOP_ID);
		assertTrue(sync.removeDeauthorized(context));
		assertEquals(set(CAFE_ID), ids());
		// The revoked AP leaves the cache, and the kept one stays with its SSID.
		assertNull(AccessPointClient.getCachedTable().get(MacAddress.parse("00:1A:2B:3C:4D:04")));
		assertEquals("CafeCorner", AccessPointClient.getCachedTable().get(MacAddress.parse("00:1A:2B:3C:4D:01")).getSsid());
		assertEquals(3, new AccessPointLocator(context).lookupAccessPoints(SecurityMode.DontCare, false).size());
	}

	/** The sweep records its run; another sweep the same day does nothing. */
	@Test
	public void cleanSweepRunsOnceADay() {
		server.revokeAccessPoint(BOOKSHOP_ID);
		// run() executes the sweep on this thread, so its results are in place when it returns.
		// Its result shows both calls: Bookshop removed and FAR_ID fetched.
		new CleanSweepThread(context, AppPreferences.getServicesUrl(), AppPreferences.getAppKey(), AUTH).run();
		assertEquals(set(CAFE_ID, FAR_ID), ids());
		server.revokeAccessPoint(CAFE_ID);
		// A second sweep the same day removes nothing, even though CafeCorner is now revoked.
		new CleanSweepThread(context, AppPreferences.getServicesUrl(), AppPreferences.getAppKey(), AUTH).run();
		assertEquals(set(CAFE_ID, FAR_ID), ids());
	}

	private TreeSet<Object> ids() {
		UAccessDatabase db = new UAccessDatabase(context);
		db.openReadable();
		// Loads the ids into a TreeSet so the comparison ignores order.
		TreeSet<Object> ids = new TreeSet<Object>(new AccessPointTable(db).loadUAccessApsWithIds().keySet());
		db.close();
		return ids;
	}

	private static TreeSet<Object> set(Object... values) {
		return new TreeSet<Object>(Arrays.asList(values));
	}
}
