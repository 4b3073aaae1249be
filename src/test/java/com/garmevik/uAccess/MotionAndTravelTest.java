/*
 * Checks LocationSpeedFilter against the limits that ServicePreferences loads from default
 * settings, using fixes built by a small helper at one longitude. It also drives MotionWaiter on a
 * separate thread while the test thread feeds accelerometer events, then checks that each wait's
 * sensor thread ends and removes its listener.
 */
package com.garmevik.uAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.garmevik.datatypes.LocationAndScanResults;
import com.garmevik.datatypes.Precision;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The travel filter with the service's settings (fixes of at most 4000 ft accuracy; a scan is
 * skipped past 300 ft and 5 s at 10 mph or more, unless both fixes saw the same AP) and the motion
 * wait's timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionAndTravelTest {
	/**
	 * JUnit makes a new instance for each test, so every test starts with a filter that has no
	 * previous fix.
	 */
	final LocationSpeedFilter filter = new LocationSpeedFilter(new ServicePreferences(RuntimeEnvironment.getApplication()));

	@Test
	public void fastTravelSkipsScansUnlessAnApWasSeenAgain() {
		// The first fix is accepted, but with no earlier fix there is no speed, so nothing is
		// skipped.
		assertTrue(filter.updateLocation(fix(37.4000, 0, 20)));
		assertFalse(filter.shouldSkipScan());
		// 0.01 degree of latitude (3645 ft less both accuracies) in 60 s is about 41 mph.
		assertTrue(filter.updateLocation(fix(37.4100, 60000, 20)));
		assertTrue(filter.shouldSkipScan());

		// This fix sees the AP, but the fix before it saw none, so the AP counts as not seen again
		// and fast travel still skips.
		LocationAndScanResults again = fix(37.4200, 120000, 20, "02:00:00:00:00:01");
		assertTrue(filter.updateLocation(again));
		assertTrue(filter.shouldSkipScan());
		LocationAndScanResults seen = fix(37.4300, 180000, 20, "02:00:00:00:00:01");
		// Now both this fix and the previous one list the same AP, which cancels the skip despite
		// the speed.
		assertTrue(filter.updateLocation(seen));
		assertFalse(filter.shouldSkipScan());
	}

	@Test
	public void slowOrShortOrInaccurateMovesDoNotSkip() {
		filter.updateLocation(fix(37.4000, 0, 20));
		// 1000 ft in ten minutes is about 1 mph.
		filter.updateLocation(fix(37.40275, 600000, 20));
		assertFalse(filter.shouldSkipScan());
		// Fast, but within 5 s.
		filter.updateLocation(fix(37.4100, 604000, 20));
		assertFalse(filter.shouldSkipScan());
		// A fix of 5000 ft accuracy, or none at all, is not used.
		assertFalse(filter.updateLocation(fix(37.5000, 700000, 5000)));
		assertFalse(filter.updateLocation(new LocationAndScanResults()));
		// Rejected fixes leave the filter's last decision, no skip, unchanged.
		assertFalse(filter.shouldSkipScan());
	}

	/** A device at rest (1 G, under the threshold) until the wait times out has not moved. */
	@Test
	public void motionWaitReportsNoForceWhenItTimesOut() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Without this sensor, getDefaultSensor would return null for the accelerometer.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// detectMotion blocks for up to its 500 ms timeout, so it runs on its own thread while
		// this thread keeps sending events every 20 ms.
		FutureTask<Double> wait = new FutureTask<Double>(
				() -> new MotionWaiter(RuntimeEnvironment.getApplication()).detectMotion(500, 1.14));
		new Thread(wait).start();
		while (!wait.isDone()) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
					sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 0f, 0f, 9.81f }).build());
			Thread.sleep(20);
		}
		assertEquals(0.0, wait.get(), 0);

		// A wait stopped before it starts returns at once; each wait's sensor thread ends and lets
		// go of the accelerometer.
		MotionWaiter stopped = new MotionWaiter(RuntimeEnvironment.getApplication());
		stopped.stopWait();
		assertEquals(0.0, stopped.detectMotion(500, 1.14), 0);
		// Each detector thread is joined for up to 2 s, so the listeners have been unregistered
		// before the list is checked.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof MotionDetector)
				thread.join(2000);
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	/**
	 * Builds a Fine fix at a fixed longitude, with accuracy in feet, and records each given BSSID
	 * as a scan result.
	 */
	private static LocationAndScanResults fix(double latitude, long time, int accuracyFt, String... bssids) {
		LocationAndScanResults fix = new LocationAndScanResults(latitude, -122.0840, Precision.Fine, accuracyFt, time);
		for (String bssid : bssids)
			fix.addScanResult(bssid);
		return fix;
	}
}
