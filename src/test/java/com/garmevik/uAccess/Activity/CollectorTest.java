/*
 * Exercises access-point collection for a logged-in alice against the test server. The tests put
 * APs into an APCollector store directly, then drive the ApCollector screen, ApUploader and the
 * Achievements screen. An upload started from the screen goes through the running service, while
 * the uploader tests call ApUploader themselves, on this thread or on its own. The checks cover
 * the toasts, the counters the screen reads back and what the server then holds. The server
 * address comes from the uaccess.server system property, and a test can point that at a closed or
 * silent port to force a failure.
 */
package com.garmevik.uAccess.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garmevik.datatypes.AchievementUploadResult;
import com.garmevik.datatypes.LocationQuality;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.Precision;
import com.garmevik.uAccess.APCollector;
import com.garmevik.uAccess.APCollectorInfo;
import com.garmevik.uAccess.AccessPointInfoBuilder;
import com.garmevik.uAccess.ApUploader;
import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.Host;
import com.garmevik.uAccess.R;
import com.garmevik.uAccess.ipc.Callback;
import com.garmevik.uAccess.webservice.AchievementClient;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import webstub.WebServiceStandIn;

/** The AP collector screen, its upload through the running service, and achievements. */
@RunWith(RobolectricTestRunner.class)
public class CollectorTest {
	Host host;
	/**
	 * Writes to the same tables that the collector screen and the uploaders read.
	 */
	APCollector store;

	@Before
	public void start() throws Exception {
		host = new Host();
		store = new APCollector(host.app);
		AppPreferences settings = new AppPreferences(host.app);
		// Every test starts logged in as alice, so each upload carries her auth id.
		settings.setAuthId(AccountTest.ALICE_ID);
		settings.setUserLoggedIn(true);
	}

	@After
	public void stop() {
		host.close();
	}

	/** Collects an open AP near the seed's place as the workflow does. */
	private void collect(String mac, int metric) {
		// The fix is always the same place near the seeded APs; only the MAC and the metric
		// change, and the metric is also added to the SSID.
		PreciseLocation fix = new PreciseLocation(37.4221, -122.0841, Precision.Fine, 30);
		store.collect(new APCollectorInfo(new AccessPointInfoBuilder(MacAddress.parse(mac), "Open" + metric)
				.setRssi(-60).setCapabilities("[open]").build(), new LocationQuality(fix, metric, 0)));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Remembers the current progress dialog before clicking, then waits for a different dialog
	 * that has stopped showing. Comparing with the old dialog stops an earlier, already closed
	 * dialog from ending the wait at once.
	 */
	private void upload(ApCollector collector) {
		Dialog before = collector.progressDialog;
		collector.findViewById(R.id.buttonUpload).performClick();
		host.await(() -> collector.progressDialog != before && !collector.progressDialog.isShowing());
	}

	/** Counts from the apCollector and Control tables, Upload off at 0, the help. */
	@Test
	public void countsComeFromTheTablesAndHelpOpensFromTheMenu() {
		// Sets the two achievement counters to 3 and 2 before the screen reads them; nothing has
		// been collected yet, so the pending count is 0.
		store.updateAchievements(3, 2);
		Activity collector = host.launch(ApCollector.class);

		assertEquals("0", text(collector, R.id.dbottomtext));
		assertEquals("3", text(collector, R.id.vbottomtext));
		assertEquals("2", text(collector, R.id.ebottomtext));
		// With nothing to upload, the button is disabled and its current drawable state gives the
		// asserted pixel colour.
		assertFalse(collector.findViewById(R.id.buttonUpload).isEnabled());
		assertEquals(0xFF757575, ((BitmapDrawable) ((ImageView) collector.findViewById(R.id.buttonUpload)).getDrawable().getCurrent()).getBitmap().getPixel(2, 20));

		shadowOf(collector).clickMenuItem(R.id.collectorhelp);
		assertTrue(host.settle() instanceof APCollectorHelp);
	}

	/**
	 * Upload through the bound service to the server; a failed upload says so, and after
	 * leaving the screen and coming back the next upload still closes its dialog and refreshes
	 * the counts from the server's totals.
	 */
	@Test
	public void uploadReachesTheServerThroughTheServiceAndRefreshesTheCounts() throws Exception {
		collect("00:1A:2B:3C:4D:01", 100); // known to the server with metric 400: enhanced
		collect("00:1A:2B:3C:4D:99", 500); // new
		// With this flag set, Launch starts the service before its shareAp button opens the
		// collector.
		new AppPreferences(host.app).setServiceNeedsRunning(true);
		host.launch(Launch.class).findViewById(R.id.shareAp).performClick();
		ApCollector collector = (ApCollector) host.settle();
		// The upload must go through the service, so the test waits until the service reports that
		// collection is running.
		host.await(() -> collector.isCollectionRunning(host.app));
		assertEquals("2", text(collector, R.id.dbottomtext));

		int closedPort;
		// Binds any free port and closes it again, which leaves a port that nothing listens on;
		// the next upload to it cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("uaccess.server", "http://127.0.0.1:" + closedPort);
		upload(collector);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("problem uploading"));
		// A failed upload leaves both collected APs still counted as pending.
		assertEquals("2", text(collector, R.id.dbottomtext));

		System.setProperty("uaccess.server", host.server.getBaseUrl());
		// Opening help and finishing it pauses and resumes the collector, so the second upload
		// checks the dialog and the counts after that round trip.
		shadowOf(collector).clickMenuItem(R.id.collectorhelp);
		host.settle().finish();
		assertEquals(collector, host.settle());
		upload(collector);

		// The server counted one AP as new and one as enhanced, so the pending count falls to 0
		// and each total reads 1.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("NewAPs: 1"));
		assertEquals(1, host.server.getNewTotal("alice"));
		assertEquals("0", text(collector, R.id.dbottomtext));
		assertEquals("1", text(collector, R.id.vbottomtext));
		assertEquals("1", text(collector, R.id.ebottomtext));
		assertFalse(collector.findViewById(R.id.buttonUpload).isEnabled());
	}

	/**
	 * ApUploader: a refused upload is a failure; one started during another upload leaves it
	 * alone; an automatic upload (no callback) that cannot reach the server ends quietly.
	 */
	@Test
	public void uploaderReportsRefusalsAndRunsOneAtATime() throws Exception {
		collect("00:1A:2B:3C:4D:99", 500);
		AchievementUploadResult result = new AchievementUploadResult();
		// The server does not know this auth id, so it refuses the upload and result ends at 0
		// while the empty callback absorbs the failure.
		new ApUploader(client(AppPreferences.getServicesUrl(), "NOBODY"), store, new Callback() {
			public void onUploadFailed(String message) {}
			public void onUploadSucceeded(int newCount, int enhanced) {}
			public void onUploadFinished() {}
		}, true, result).run();
		assertEquals(0, result.getResult());

		// This socket accepts a connection and never answers, which keeps the first uploader busy
		// on its own thread.
		ServerSocket silent = new ServerSocket(0);
		String silentUrl = "http://127.0.0.1:" + silent.getLocalPort();
		ApUploader first = new ApUploader(client(silentUrl, AccountTest.ALICE_ID), store, null, false, null);
		first.start();
		// accept returns only once the first uploader has connected, so that upload is surely
		// under way before the next two run.
		Socket held = silent.accept();
		// Both of these run on this thread while the first upload is still held. The AP never
		// reaching the server shows that they left the store alone.
		for (int i = 0; i < 2; i++)
			new ApUploader(client(AppPreferences.getServicesUrl(), AccountTest.ALICE_ID), store, null, false, null).run();
		assertFalse(host.server.hasAccessPoint("00:1A:2B:3C:4D:99"));
		// Closing the held connection and then the listener makes the first upload fail, and join
		// waits until it has ended.
		held.close();
		silent.close();
		first.join();
		// Nothing listens on the port any more; with no callback, this run has to return without
		// throwing.
		new ApUploader(client(silentUrl, AccountTest.ALICE_ID), store, null, false, null).run();
	}

	private static AchievementClient client(String url, String authId) {
		return new AchievementClient(url, authId, AppPreferences.getAppKey());
	}

	/** The achievements from the server, the earned one first with its icon. */
	@Test
	public void achievementsListTheEarnedOnesWithIcons() throws Exception {
		collect("00:1A:2B:3C:4D:99", 500);
		// Uploading the one new AP first earns alice the achievement that the list then shows as
		// earned.
		new AchievementClient(AppPreferences.getServicesUrl(), AccountTest.ALICE_ID, AppPreferences.getAppKey())
				.updateAchievements(store.getUploadableAPs());
		host.launch(ApCollector.class).findViewById(R.id.buttonAchievements).performClick();
		Achievements achievements = (Achievements) host.settle();
		ListAdapter list = achievements.getListAdapter();
		// The adapter fills in the background, so the test waits until it holds its three rows.
		host.await(() -> list.getCount() == 3);

		// getView builds the row without a recycled view, in the same way the list would.
		View earned = list.getView(0, null, achievements.getListView());
		assertEquals("Pioneer", text(earned, R.id.toptext));
		assertEquals("You found your first new access point", text(earned, R.id.bottomtext));
		assertNotNull(icon(earned));
		View open = list.getView(1, null, achievements.getListView());
		assertEquals("(found 5 new access points)", text(open, R.id.bottomtext));
		assertNull(icon(open));
	}

	/** A server that lists no achievements: an empty list, no crash. */
	@Test
	public void noAchievementsGiveAnEmptyList() throws Exception {
		host.server.stop();
		// Copies the default seed with an empty Achievements array into a temporary file and
		// starts a second server from it.
		Path seed = Files.createTempFile("seed", ".json");
		Files.write(seed, new JSONObject(new String(Files.readAllBytes(Paths.get(WebServiceStandIn.DEFAULT_SEED))))
				.put("Achievements", new JSONArray()).toString().getBytes());
		WebServiceStandIn server = WebServiceStandIn.start(seed.toString());
		try {
			Achievements achievements = (Achievements) host.launch(Achievements.class);
			// The progress dialog closing marks the end of the fetch.
			host.await(() -> !achievements.progressDialog.isShowing());
			assertEquals(0, achievements.getListAdapter().getCount());
		} finally {
			// Stopped in finally so this server does not outlive a failed assertion.
			server.stop();
		}
	}

	/**
	 * Overload for list rows, which are Views rather than Activities.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Expects the row's image to be a BitmapDrawable; for an open row the drawable must carry no
	 * bitmap, so that the null check passes.
	 */
	private static Bitmap icon(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
	}
}
