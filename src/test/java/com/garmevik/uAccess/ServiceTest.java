/*
 * Starts and stops the service through a Host and reads the results in three places: the workflow
 * thread, the registered receivers, and the RunStatus and SvcStatus rows of the status table. It
 * also checks boot autostart rules and the content provider's types and insert answer.
 */
package com.garmevik.uAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.garmevik.database2.StatusTable;
import com.garmevik.database2.UAccessDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

/** The service's start and stop, boot autostart and the content provider. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	static final String RUN_STATE = "com.garmevik.uAccess.SERVICE_RUN_STATE_UPDATE";
	Host host;

	@Before
	public void start() throws Exception {
		host = new Host();
	}

	@After
	public void stop() {
		host.close();
	}

	/**
	 * The database is opened for each call, so rows written by the workflow thread are always read
	 * fresh.
	 */
	Hashtable<String, String> statusTable() {
		UAccessDatabase db = new UAccessDatabase(host.app);
		db.openReadable();
		Hashtable<String, String> status = new StatusTable(db).readAllStatus();
		db.close();
		return status;
	}

	/**
	 * Returns the latest run-state broadcast, or null if none was sent.
	 */
	Intent lastRunState() {
		Intent last = null;
		for (Intent sent : shadowOf(host.app).getBroadcastIntents().toArray(new Intent[0]))
			if (RUN_STATE.equals(sent.getAction()))
				last = sent;
		return last;
	}

	@Test
	public void serviceRunsItsWorkflowUntilStopped() {
		host.app.startService(new Intent(uAccessService.class.getName()).setPackage(Host.PACKAGE));
		host.settle();
		uAccessService service = host.service();
		assertTrue(service.workflowThread.isAlive());
		assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
		assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent("android.net.wifi.SCAN_RESULTS")));
		// The status row and the broadcast come from the workflow thread, so the test waits for
		// them instead of asserting straight after settle.
		host.await(() -> "1".equals(statusTable().get("RunStatus")) && lastRunState() != null);
		assertTrue(lastRunState().getBooleanExtra("com.garmevik.uAccess.CurrentRunState", false));

		host.app.stopService(new Intent().setComponent(Host.SERVICE));
		// settle drains the stop: it waits for the workflow's first run-state broadcast, destroys
		// the service and joins the thread.
		host.settle();
		assertNull(host.service());
		assertFalse(service.workflowThread.isAlive());
		assertEquals("0", statusTable().get("RunStatus"));
		assertEquals("Service Stopped", statusTable().get("SvcStatus"));
		assertFalse(lastRunState().getBooleanExtra("com.garmevik.uAccess.CurrentRunState", true));
		assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
	}

	@Test
	public void bootStartsTheServiceWithAutostartAndASession() {
		AppPreferences prefs = new AppPreferences(host.app);
		prefs.setUserLoggedIn(true);
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.settle();
		// A session alone does not start the service without autostart.
		assertNull(host.service());

		prefs.setAutostart(true);
		prefs.setUserLoggedIn(false);
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.settle();
		// Autostart without a logged-in user or guest mode does not start it either.
		assertNull(host.service());

		prefs.setRunningInGuestMode(true);
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.settle();
		// Guest mode counts as a session, so this boot starts the service.
		assertNotNull(host.service());
		assertTrue(host.service().workflowThread.isAlive());
	}

	@Test
	public void contentProviderAnswersItsStatusTypes() {
		assertNotNull(host.app.getPackageManager().resolveContentProvider("com.garmevik.provider.uAccess", 0));
		assertEquals("vnd.garmevik.com.cursor.dir/status", host.app.getContentResolver().getType(UAccessContentProvider.statusUri));
		assertEquals("vnd.garmevik.com.cursor.item/status",
				host.app.getContentResolver().getType(Uri.withAppendedPath(UAccessContentProvider.statusUri, "7")));
		// An insert with null values is answered with the status URI plus "1".
		assertEquals(Uri.withAppendedPath(UAccessContentProvider.statusUri, "1"),
				host.app.getContentResolver().insert(UAccessContentProvider.statusUri, null));
		try {
			// A path the provider does not know makes getType throw IllegalArgumentException.
			host.app.getContentResolver().getType(Uri.parse("content://com.garmevik.provider.uAccess/other"));
			throw new AssertionError("an unknown URI has no type");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("Unsupported URI"));
		}
	}
}
