/*
 * Drives MyLocationPresenter, the map screen. The location shadow supplies a GPS fix, the map
 * fetches the APs around it from the test server, and it draws them as markers. The tests find a
 * marker by projecting its latitude and longitude to a pixel of the MapView. Native graphics make
 * the drawn screen real pixels, which can be saved and compared with the marker colours. Gestures
 * go through real touch events, each fetch is awaited until its progress dialog closes, and the
 * Places shadow replaces the platform geocoder.
 */
package com.garmevik.uAccess.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.EditTextPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.garmevik.database2.AccessPointTable;
import com.garmevik.database2.UAccessDatabase;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.Precision;
import com.garmevik.datatypes.ScanMode;
import com.garmevik.datatypes.SecurityMode;
import com.garmevik.uAccess.AccessPointLocator;
import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.Host;
import com.garmevik.uAccess.R;
import com.garmevik.uAccess.uAccessService;
import com.garmevik.uAccess.webservice.AccessPointClient;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webstub.WebServiceStandIn;

/**
 * The map screen on the maps stand-in, with fixes from the location shadow and
 * the APs of the server stand-in's seed around 37.4220,-122.0840 (FarAwayNet 50 km north).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MapTest.Places.class)
public class MapTest {
	/**
	 * FAR shares LON with the fix, so the far place lies due north of it.
	 */
	static final double LAT = 37.4220, LON = -122.0840, FAR = 37.8717;
	/**
	 * Exact ARGB values compared with drawn pixels: the marker colours and the empty map.
	 */
	static final int BLUE = 0xff1e6eff, LIGHT_BLUE = 0xff8cc8ff, RED = 0xffe61e1e, WHITE = 0xffffffff,
			BACKGROUND = 0xffe6e6dc;
	Host host;
	LocationManager locations;

	@Before
	public void start() throws Exception {
		host = new Host();
		locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// The fix has to be known before the map opens, because the map centres on the last known
		// location.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LAT, LON));
	}

	@After
	public void stop() {
		host.close();
		// clearCache is called on the class, so clearing it keeps one test's fetched APs out of
		// the next test.
		AccessPointClient.clearCache();
	}

	static Location fix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// The 40 m accuracy sets both the drawn circle's radius and the "Accuracy is 40.0 meters"
		// message.
		fix.setAccuracy(40);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	MyLocationPresenter open() {
		MyLocationPresenter map = (MyLocationPresenter) host.launch(MyLocationPresenter.class);
		awaitFetch();
		return map;
	}

	/** Waits until the map's fetch has drawn its markers and closed its progress dialog. */
	void awaitFetch() {
		// Looks only at the latest dialog, so when called it must be the fetch's progress dialog.
		host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	static MapView view(MyLocationPresenter map) {
		return map.findViewById(R.id.mapview);
	}

	/** The pixel of a point in the map view. */
	static Point pixel(MapView view, double lat, double lon) {
		// GeoPoint takes microdegrees, and the cast to int truncates toward zero.
		return view.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), null);
	}

	/** A finger down at one place and up at another (the same place for a tap). */
	static void touch(View view, float x0, float y0, float x1, float y1) {
		// Down, move and up all go to the view, and the up arrives 10 ms after the down; equal
		// start and end points make a tap, different ones a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** Taps the marker that stands on the point and returns the title of the dialog it opens. */
	String tapMarker(MapView view, double lat, double lon) {
		Point p = pixel(view, lat, lon);
		// Markers are hit and sampled 8 pixels above their point, the same offset that marker
		// uses.
		touch(view, p.x, p.y - 8, p.x, p.y - 8);
		host.settle();
		// The latest alert dialog is the one that the tap opened.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** Stores a remembered network in the app's database, blocked or not. */
	void remember(String mac, String ssid, double lat, double lon, String apId, boolean blocked) {
		UAccessDatabase db = new UAccessDatabase(host.app);
		// The database must be open for writing before AccessPointTable can insert.
		db.openWritable();
		AccessPointTable table = new AccessPointTable(db);
		// The id from insertAccessPoint is passed straight to setBlocked.
		table.setBlocked(table.insertAccessPoint(mac, ssid, null, new PreciseLocation(lat, lon, Precision.Fine, 50),
				ScanMode.Cached, apId, 100), blocked);
		db.close();
	}

	/** Draws the screen, saves it as target/NAME.png and returns it. */
	static Bitmap picture(MyLocationPresenter map, String name) throws Exception {
		View root = map.getWindow().getDecorView();
		// The bitmap covers the whole decor view; colour() adds the map view's position in the
		// window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder has to exist already, or opening the stream throws.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap;
	}

	/** The colour drawn at a pixel of the map view. */
	static int colour(Bitmap bitmap, MapView view, int x, int y) {
		int[] at = new int[2];
		// Fills at with the view's x and y in the window.
		view.getLocationInWindow(at);
		return bitmap.getPixel(at[0] + x, at[1] + y);
	}

	/** The colour in the middle of the marker that stands on the point. */
	static int marker(Bitmap bitmap, MapView view, double lat, double lon) {
		Point p = pixel(view, lat, lon);
		return colour(bitmap, view, p.x, p.y - 8);
	}

	@Test
	public void opensAtMyLocationWithTheApsAroundAsMarkers() throws Exception {
		// HomeNet is known only here; LibraryNet is remembered blocked, where it used to be.
		remember("00:1A:2B:3C:4D:10", "HomeNet", 37.4217, -122.0843, null, false);
		remember("00:1A:2B:3C:4D:02", "LibraryNet", 37.4210, -122.0850, "6F1C0A2E-0002-4C55-9A10-0000000000A2", true);
		// The server knows no accuracy for BookshopGuest: the map's default (100 m) stands in.
		host.server.clearAccuracy("00:1A:2B:3C:4D:04");
		MyLocationPresenter map = open();
		MapView view = view(map);
		// The centre's string is latitude and longitude in microdegrees, so it equals the fix
		// exactly.
		assertEquals("37422000,-122084000", view.getMapCenter().toString());

		Bitmap bitmap = picture(map, "map");
		assertEquals(BLUE, marker(bitmap, view, 37.4223, -122.0836));  // CafeCorner, from the server
		assertEquals(LIGHT_BLUE, marker(bitmap, view, 37.4217, -122.0843));  // HomeNet, cached
		assertEquals(RED, marker(bitmap, view, 37.4210, -122.0850));  // LibraryNet, blocked
		assertEquals(BLUE, marker(bitmap, view, 37.4208, -122.0832));  // BookshopGuest
		assertEquals(WHITE, marker(bitmap, view, 37.4226, -122.0846));  // Visitor Center, a point of interest
		assertEquals(BACKGROUND, marker(bitmap, view, 37.4235, -122.0825));  // ParkFreeWiFi, too inaccurate
		// The accuracy circle (40 m) shades the map around the fix, and not beyond.
		Point centre = pixel(view, LAT, LON);
		// metersToEquatorPixels scales for the equator; dividing by the cosine of 37.422° (about
		// 0.794) widens the radius about 1.26 times.
		int radius = (int) (view.getProjection().metersToEquatorPixels(40) / Math.cos(Math.toRadians(LAT)));
		// Two pixels inside the edge the circle's shade shows, while two pixels outside show only
		// the background.
		assertTrue(colour(bitmap, view, centre.x, centre.y + radius - 2) != BACKGROUND);
		assertEquals(BACKGROUND, colour(bitmap, view, centre.x, centre.y + radius + 2));
		// No toast: the fetch reached the server and found APs.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		// The server's position of LibraryNet is saved over the remembered one.
		assertEquals(1, new AccessPointLocator(host.app).lookupNearby(new PreciseLocation(37.4212, -122.0849, Precision.Fine),
				1, SecurityMode.DontCare, false, false).size());
	}

	@Test
	public void reportsTheFetchedApsToTheRunningService() throws Exception {
		// The test waits for the service's run-state broadcast, so the service is running before
		// the map opens.
		host.app.startService(new Intent(uAccessService.class.getName()).setPackage(host.app.getPackageName()));
		host.await(() -> shadowOf(host.app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.garmevik.uAccess.SERVICE_RUN_STATE_UPDATE".equals(i.getAction())));
		// The service's cache holds the APs around the fix; then CafeCorner moves on the server.
		new AccessPointClient(AppPreferences.getServicesUrl(), AppPreferences.getAppKey(), "").fetchAccessPoints(host.app,
				new PreciseLocation(LAT, LON, Precision.Fine, 40), 40, 1000, 0, 3600000, Precision.Fine, 100, false);
		// The move comes after the cache was filled, so only a new fetch can pick up the new
		// latitude.
		host.server.moveAccessPoint("00:1A:2B:3C:4D:01", 37.4225, -122.0836);
		// Connected before the fetch ends, as a device usually is.
		host.connectDirectly = true;
		MyLocationPresenter map = open();
		// A delta of 0 demands the moved latitude exactly, which proves the map's fetch updated
		// the cache entry.
		assertEquals(37.4225, map.apCacheClient.getApTable().get(MacAddress.parse("00:1A:2B:3C:4D:01"))
				.getLocation().getLatitude(), 0);
	}

	@Test
	public void saysSoWhenNoApIsAroundOrTheServerIsDown() {
		// A fix at 38.5 lies far from every seeded AP, so the fetch returns none.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(38.5, LON));
		MyLocationPresenter map = open();
		assertEquals("No APs found!", ShadowToast.getTextOfLatestToast());

		String url = host.server.getBaseUrl();
		host.server.stop();
		// The server property keeps the address of the stopped server, so the next fetch cannot
		// get an answer.
		System.setProperty(WebServiceStandIn.SERVER_PROPERTY, url);
		// Me waits for a new fix, and simulating one starts the fetch that fails.
		button(map, 2).performClick();
		shadowOf(locations).simulateLocation(fix(LAT, LON));
		host.settle();
		awaitFetch();
		assertEquals("Unable to contact uAccess Provider!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The platform's geocoder, which knows one place. (Robolectric's shadow answers only the
	 * listener form of getFromLocationName; on SDK 35 the app's form goes past it.)
	 */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * Replaces the geocoder's name lookup for every test in this class.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			Address diner = new Address(Locale.US);
			diner.setLatitude(FAR);
			diner.setLongitude(LON);
			return name.equals("Far Away Diner") ? Arrays.asList(diner) : new ArrayList<Address>();
		}
	}

	/** The Find (1) or Me (2) button beside the address field. */
	static View button(MyLocationPresenter map, int index) {
		// The buttons are found by their position among the address field's siblings, so
		// reordering the layout breaks this.
		return ((ViewGroup) map.findViewById(R.id.EditText01).getParent()).getChildAt(index);
	}

	@Test
	public void findsAnAddressAndGoesBackToMyLocation() {
		MyLocationPresenter map = open();
		MapView view = view(map);
		((EditText) map.findViewById(R.id.EditText01)).setText("Nowhere Street");
		button(map, 1).performClick();
		// An unknown name gets an empty list from the geocoder, which produces this toast.
		assertEquals("Could not find geolocation! Please try again.", ShadowToast.getTextOfLatestToast());

		((EditText) map.findViewById(R.id.EditText01)).setText("Far Away Diner");
		button(map, 1).performClick();
		host.settle();
		awaitFetch();
		// A 1E-6 tolerance allows for rounding to microdegrees.
		assertEquals(FAR, view.getMapCenter().getLatitudeE6() / 1E6, 1E-6);
		// The place that was found gets its own marker, titled with the address text.
		assertEquals("Far Away Diner", tapMarker(view, FAR, LON));

		// Back to my location at the next fix.
		button(map, 2).performClick();
		// Me only asks for a fix; the map moves once the simulated location arrives.
		assertEquals("Acquiring Location...", ShadowToast.getTextOfLatestToast());
		shadowOf(locations).simulateLocation(fix(LAT, LON));
		host.settle();
		awaitFetch();
		assertEquals("37422000,-122084000", view.getMapCenter().toString());
		assertEquals("Cafe Corner", tapMarker(view, 37.4223, -122.0836));
	}

	@Test
	public void aTappedMarkerOffersNavigation() {
		MapView view = view(open());
		assertEquals("Cafe Corner", tapMarker(view, 37.4223, -122.0836));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent navigate = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, navigate.getAction());
		assertEquals("google.navigation:q=37.422300,-122.083600", navigate.getDataString());
	}

	@Test
	public void aTapInTheAccuracyCircleShowsTheAccuracy() {
		MapView view = view(open());
		Point centre = pixel(view, LAT, LON);
		touch(view, centre.x, centre.y, centre.x, centre.y);
		host.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("My Location", shadowOf(dialog).getTitle());
		assertEquals("Accuracy is 40.0 meters", shadowOf(dialog).getMessage());
	}

	@Test
	public void panningFarFetchesTheApsAroundTheNewCentre() {
		MapView view = view(open());
		// Zoom 8 brings FAR onto the screen, so a single drag can reach it.
		view.getController().setZoom(8);
		Point far = pixel(view, FAR, LON);
		Point centre = pixel(view, LAT, LON);
		// Dragging from FAR's row down to the centre's row pulls FAR to the centre, and the move
		// starts a fetch there.
		touch(view, centre.x, far.y, centre.x, centre.y);
		host.settle();
		awaitFetch();
		// A drag only lands close to its target, so a 0.01 degree tolerance is allowed.
		assertEquals(FAR, view.getMapCenter().getLatitudeE6() / 1E6, 0.01);
		assertEquals("Far Away Diner", tapMarker(view, FAR, LON));
		// The accuracy circle and the one new overlay: the emptied ones are gone.
		assertEquals(2, view.getOverlays().size());
	}

	@Test
	public void leavingWhileFetchingClosesTheProgressDialog() {
		synchronized (host.server) {  // the server answers once the map has gone
			host.launch(MyLocationPresenter.class).finish();
			host.settle();
		}
		// The progress dialog has to close even though its activity finished first; otherwise this
		// wait never ends.
		awaitFetch();
	}

	@Test
	public void mapHelpShowsTheTips() {
		MyLocationPresenter map = open();
		shadowOf(map).clickMenuItem(R.id.maphelp);
		// The menu item shows its tips in an alert dialog rather than in a new activity.
		assertEquals("Map Usage Tips", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void aWiderMapRadiusReachesFartherOnTheNextFetch() {
		MyLocationPresenter map = open();
		shadowOf(map).clickMenuItem(R.id.mapsettings);
		EditMapSettings settings = (EditMapSettings) host.settle();
		((EditTextPreference) settings.findPreference("mapradiusText")).setText("40");
		settings.onBackPressed();
		host.settle();
		awaitFetch();
		MapView view = view(map);
		// FAR's marker shows only after zooming out; tapping it finds the Far Away Diner title
		// only if the wider radius fetched it.
		view.getController().setZoom(8);
		assertEquals("Far Away Diner", tapMarker(view, FAR, LON));
	}
}
