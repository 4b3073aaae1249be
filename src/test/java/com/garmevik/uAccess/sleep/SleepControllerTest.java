/*
 * Drives one SleepController through screen, lock, delay and shutdown events and checks its Wi-Fi
 * decisions after each step with row(). row() reads the controller under every mix of power
 * source, check kind and sleep policy. The inputs are set through Robolectric: the battery intent
 * goes to onPowerChanged, the policy goes into Settings.System, the lock and screen go into the
 * KeyguardManager and PowerManager shadows, and delays pass by idling the main looper.
 */
package com.garmevik.uAccess.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.garmevik.uAccess.ServicePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The sleep policy's decision tables, state by state. Each row lists the decision (A allowed, P
 * blocked by the Wi-Fi sleep policy, S blocked by the state machine) for external then internal
 * checks under the sleep policies default, never-while-plugged and never: first on A/C power,
 * then on battery.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepControllerTest {
	/**
	 * Within each group the letters run policy 0, 1 and 2. For example, SCREEN_OFF's last group,
	 * PSS, says internal checks on battery are blocked by the default policy and held by the state
	 * machine under the other two.
	 */
	static final String ALL_ALLOWED = "AAA AAA AAA AAA";
	static final String SCREEN_LOCKED = "AAA AAA AAA SSS";
	static final String SCREEN_OFF = "PAA PAA PPA PSS";

	final Application app = RuntimeEnvironment.getApplication();
	final ServicePreferences config = new ServicePreferences(app);

	String row(SleepController controller) {
		StringBuilder row = new StringBuilder();
		for (int plugged : new int[] { BatteryManager.BATTERY_PLUGGED_AC, 0 }) {
			// No status extra is sent here; the last test shows that a discharging status makes a
			// plugged charger count as battery.
			controller.onPowerChanged(app, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", plugged));
			for (boolean internal : new boolean[] { false, true }) {
				for (int policy = 0; policy < 3; policy++) {
					Settings.System.putInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, policy);
					WifiDecision decision = controller.checkConnection(app, internal);
					// A decision that is neither allowed nor blocked by the state machine is
					// counted as blocked by the sleep policy, P.
					row.append(decision.isAllowed() ? 'A' : decision.isStateMachineBlocked() ? 'S' : 'P');
				}
				row.append(' ');
			}
		}
		// trim drops the space left after the fourth group.
		return row.toString().trim();
	}

	void locked(boolean locked) {
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(locked);
	}

	@Test
	public void screenAndLockEventsWalkTheStates() throws InterruptedException {
		SleepController controller = new SleepController(app, config);
		assertEquals(ALL_ALLOWED, row(controller));
		controller.onScreenOff();
		assertEquals(SCREEN_OFF, row(controller));
		// The short delay passing after screen-off leaves every decision as it was.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(config.getShortDelay()));
		assertEquals(SCREEN_OFF, row(controller));
		locked(true);
		controller.onScreenOn();
		assertEquals(SCREEN_LOCKED, row(controller));
		locked(false);
		// After the unlock the row stays locked until the long delay has run on the main looper.
		controller.onUnlock();
		assertEquals(SCREEN_LOCKED, row(controller));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(config.getLongDelay()));
		assertEquals(ALL_ALLOWED, row(controller));
		// The row() call just before left the power on battery and the policy at never (2), so
		// internal waits meet the S in the last place of SCREEN_OFF.
		controller.onScreenOff();
		// Three users wait for internal use, blocked on battery with Wi-Fi never kept on; shutdown
		// releases them all.
		List<Thread> waiters = new ArrayList<Thread>();
		for (int i = 0; i < 3; i++) {
			waiters.add(new Thread(() -> controller.waitForConnection(app, true)));
			waiters.get(i).start();
		}
		// Each waiter must be parked in WAITING before shutdown; a thread that had not yet blocked
		// would finish without showing the release.
		for (Thread waiter : waiters)
			while (waiter.getState() != Thread.State.WAITING)
				Thread.sleep(10);
		controller.shutdown();
		for (Thread waiter : waiters) {
			// The timeout turns a waiter that never wakes into a failed assertion instead of a
			// hung test.
			waiter.join(2000);
			assertFalse(waiter.isAlive());
		}
		assertEquals(ALL_ALLOWED, row(controller));
	}

	@Test
	public void initialStateFollowsTheScreenAndTheLock() {
		locked(true);
		assertEquals(SCREEN_LOCKED, row(new SleepController(app, config)));
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		// The lock set above is still on, so with the screen off as well the screen state wins and
		// the row is SCREEN_OFF.
		assertEquals(SCREEN_OFF, row(new SleepController(app, config)));
	}

	@Test
	public void aChargerThatDischargesCountsAsBattery() {
		SleepController controller = new SleepController(app, config);
		controller.onScreenOff();
		// The charger is plugged but discharging, with the screen off and the policy
		// never-while-plugged. On A/C an external check would be A, the second letter of
		// SCREEN_OFF, but here it is P, as on battery.
		controller.onPowerChanged(app, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", BatteryManager.BATTERY_PLUGGED_USB)
				.putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
		Settings.System.putInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED);
		assertEquals(WifiDecision.DISALLOWED_WIFI_SLEEP_POLICY, controller.checkConnection(app, false));
	}
}
