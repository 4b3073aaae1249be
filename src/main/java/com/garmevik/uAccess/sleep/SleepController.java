package com.garmevik.uAccess.sleep;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import com.garmevik.util.Logger;

/**
 * The shared state-controller for this state machine.
 */
public class SleepController implements ConnectionGate, SleepHost
{
	/** Provides screen-locking state information. */
	private KeyguardManager keyguard;
	/** The current state of the state machine. */
	private SleepState state;
	/** The lock monitor for the state machine. */
	private Object lock;
	/** This is true while the connection-check method is waiting for a connection to be allowed. */
	private boolean userWaiting;
	/** This is true if the object has been shutdown. */
	private boolean shutDown;
	/** This is true if a waiting user has been released through {@link #releaseWaitingUser()}. */
	private boolean allowRequested;
	/** The delay settings. */
	private SleepConfig config;
	
	/**
	 * Creates and initializes an instance of this object.
	 * @param context used for access locking state information and other system services.
	 * @param cfg supplies the delays used by the timer states.
	 */
	public SleepController(Context context, SleepConfig cfg)
	{
		Logger.debug("SleepStateMachine", "Initializing New Connection StateMachine Controller");
		userWaiting = false;
		shutDown = false;
		allowRequested = false;
		state = null;
		// The lock must exist before setState at the end of this constructor, because setState
		// synchronizes on it.
		lock = new Object();
        config = cfg;
		
		keyguard = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		SleepState newState = null;
		if (pm.isScreenOn()) {
			if (keyguard.inKeyguardRestrictedInputMode()) {
				Logger.debug(getTag(), "    ", getClass().getSimpleName(), ": Screen is ON and Locked");
				// Initial states get a null override, which computeFlags treats like battery power
				// (0x0100) until the first power event sets it.
				newState = new ScreenOnLockedState(this, null);
			}
			else {
				Logger.debug(getTag(), "    ", getClass().getSimpleName(), ": Screen is ON and Unlocked");
				newState = new UnlockedState(this, null);
			}
		}
		else {
			Logger.debug(getTag(), "    ", getClass().getSimpleName(), ": Screen is OFF");
			newState = new ScreenOffState(this, null);
		}
		// State is still null here, so nothing is deactivated. With no waiting user yet, the
		// notify in setState does nothing.
		setState(newState);
	}
	
	/**
	 * Exposes access-locking state information to the outside world.
	 * @return true if the device is locked, false otherwise.
	 */
	@Override
	public boolean isLocked() {
		return keyguard.inKeyguardRestrictedInputMode();
	}
	
	/**
	 * Returns the shutDown.
	 * @return true if the state machine has been shutdown
	 */
	private boolean isShutDown() {
		synchronized (lock) {
			return shutDown;
		}
	}

	/**
	 * Returns the allowRequested.
	 * @return allowRequested
	 */
	private boolean isAllowRequested() {
		synchronized (lock) {
			return allowRequested;
		}
	}

	/**
	 * Fires when some event relevant to the behavior of this state machine occurs.
	 */
	private void notifyEvent(SleepEvent event)
	{
		Logger.debug(getTag(), "    Firing State Change: ", event.toString());
		synchronized (lock) {
			if (userWaiting) {
				Logger.debug(getTag(), "    Releasing waiting user.");
				// notify wakes at most one waiter. The waiter re-checks the decision itself, so a
				// wake-up while the state still blocks just waits again.
				lock.notify();
			}
		}
	}

	/**
	 * Causes this state machine to shut down; events will no longer be processed, and the current 
	 * state is replaced by the shutdown state.
	 */
	@Override
	public void shutdown() {
		Logger.debug(getTag(), "** Shutting Down NC StateMachine Controller");
		synchronized (lock) {
			// state.shutdown() calls back into setState, which takes this same lock again. Java
			// monitors are reentrant, so this nesting works. After it, the current state is a
			// ShutdownState, which allows every connection.
			state.shutdown();
			shutDown = true;
			// Every waiter is woken; userWaiting tracks only one of them.
			lock.notifyAll();
		}
		Logger.debug(getTag(), "** NC StateMachine Controller Shutdown Complete");
	}
	
	/**
	 * Determines whether the WiFi is allowed to be in use.
	 * @param isInternal if true, we're checking to see if communication internal to the app is allowed.
	 * @return the decision of the current state.
	 */
	@Override
	public WifiDecision checkConnection(Context context, boolean isInternal)
	{
		// Settings.System.getInt throws when the setting is absent, leaving the default policy in
		// effect.
		int mode = Settings.System.WIFI_SLEEP_POLICY_DEFAULT;
		try {
			mode = Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
		}
		catch (Exception e) {
			// Just use the default.
		}
		synchronized (lock) {
			// Deciding under the lock keeps the state from being replaced in the middle of a
			// decision.
			return state.decide(isInternal, mode);
		}
	}
	
	/**
	 * Releases any user waiting in "waitForConnection".
	 */
	@Override
	public void releaseWaitingUser() {
		synchronized(lock) {
			if (userWaiting) {
				// This is set only while someone waits, so a release with no waiter has no effect.
				// While it is true, screen, power and unlock events are ignored.
				allowRequested = true;
				lock.notify();
			}
		}
	}

	/**
	 * This method will block until the state machine allows WiFi to be in use, until the state machine 
	 * is shutdown or until the waiting user is released.
	 * @return true if the caller had to wait, false if the connection was allowed right away.
	 */
	@Override
	public boolean waitForConnection(Context context, boolean isInternal)
	{
		boolean waited = false;
		// An allowed connection returns false at once, without taking the lock or waiting.
		if (!checkConnection(context, isInternal).isAllowed()) {
			synchronized (lock) {
				Logger.info(getTag(), "    *** User is waiting for new connections to be allowed ***");
				if (state != null)
					Logger.info(getTag(), "        Current State: ", state.getClass().getSimpleName());
				// Wait for a signal that something has occurred, then check whether the connection is allowed.
				do {
					// In the case that shutdown has been called, we want out NOW!
					if (shutDown) {
						Logger.info(getTag(), "        Releasing waiting user due to shutdown.");
						break;
					}
					// Otherwise, the state machine is still active, so we can wait for control.
					try {
						userWaiting = true;
						// wait() gives up the lock, so event handlers and setState can run while
						// this thread sleeps. An interrupt just leads to another pass of the loop.
						lock.wait();
						userWaiting = false;
					}
					catch (InterruptedException e) {
						; // We'll just keep trying.
					}
				} while (!shutDown && !allowRequested && checkConnection(context, isInternal).isBlocked());
				if (!shutDown)
					Logger.info(getTag(), "*** User wait cleared.");
				// Clearing the flag lets later events be processed again. The method returns true
				// whatever ended the wait.
				allowRequested = false;
				waited = true;
			}
		}
		return waited;
	}
	
	/**
	 * Fires when a screen-off signal has been detected.
	 */
	@Override
	public void onScreenOff()
	{
		// We only act if we haven't been told to shut down or to release a waiting user.
		if (!isShutDown() && !isAllowRequested()) {
			// The transition runs under the lock. notifyEvent takes the lock again afterwards to
			// wake a waiter.
			synchronized (lock) {
				state.onScreenOff();
			}
			notifyEvent(SleepEvent.SCREEN_OFF);
		}
	}
	
	/**
	 * Fires when a screen-on signal has been detected.
	 */
	@Override
	public void onScreenOn()
	{
		// We only act if we haven't been told to shut down or to release a waiting user.
		if (!isShutDown() && !isAllowRequested()) {
			synchronized (lock) {
				state.onScreenOn();
			}
			notifyEvent(SleepEvent.SCREEN_ON);
		}
	}	
	
	/**
	 * Fires when a power-state change has occurred.
	 * @param intent used to decode the power state and power source.
	 */
	@Override
	public void onPowerChanged(Context context, Intent intent) {
		// We only act if we haven't been told to shut down or to release a waiting user.
		if (!isShutDown() && !isAllowRequested()) {
			// A "plugged" value other than 0, 1 or 2 leaves onBattery false, which counts as A/C
			// power.
			boolean onBattery = false;
			int plugged = intent.getIntExtra("plugged", 0);
			int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
			switch (plugged) {
				case 0:
					onBattery = true;
					break;
				case BatteryManager.BATTERY_PLUGGED_AC:
				case BatteryManager.BATTERY_PLUGGED_USB:
					// A plugged-in device that reports discharging counts as running on battery.
					onBattery = status == BatteryManager.BATTERY_STATUS_DISCHARGING;
					break;
				default:
					break;
			}
			boolean changed = false;
			synchronized (lock) {
				// Only an actual change of the override is logged and wakes a waiter, so repeated
				// broadcasts with the same power source do nothing.
				changed = onBattery ? state.enableOverride() : state.disableOverride();
			}
			if (changed) {
				Logger.info(getTag(), "    On ", (onBattery ? "BATTERY" : "A/C"), " Power");
				notifyEvent(SleepEvent.POWER);
			}
		}
	}
	
	/**
	 * Fires when an unlock event (user correctly presenting his passcode) has occurred.
	 */
	@Override
	public void onUnlock() {
		// We only act if we haven't been told to shut down or to release a waiting user.
		if (!isShutDown() && !isAllowRequested()) {
			synchronized (lock) {
				state.onUnlock();
			}
			notifyEvent(SleepEvent.UNLOCK);
		}
	}

	/**
	 * Sets the current state. This method should only be called by a state.
	 * @param newState the new state of the state machine.
	 */
	@Override
	public void setState(SleepState newState)
	{
		synchronized (lock) {
			// The old state is deactivated before it is replaced, so a TimerState can cancel its
			// pending callback.
			if (state != null)
				state.deactivate();
			state = newState;
			if (state != null)
				state.activate();
		}
		// The notification is sent after the lock is released here. notifyEvent re-acquires it.
		notifyEvent(SleepEvent.STATE_CHANGE);
	}

	/**
	 * Returns the tag that can be used to identify or "tag" diagnostic messages. 
	 * @return the tag that can be used to identify or "tag" diagnostic messages (non-null)
	 */
	@Override
	public String getTag() {
		return "SleepStateMachine";
	}

	/**
	 * Returns the timer length used after the screen turns off.
	 * @return the short delay (units: ms)
	 */
	@Override
	public int getShortDelay() {
		return config.getShortDelay();
	}

	/**
	 * Returns the timer length used after the user unlocks the device.
	 * @return the long delay (units: ms)
	 */
	@Override
	public int getLongDelay() {
		return config.getLongDelay();
	}
}
