package com.garmevik.uAccess.sleep;

import android.provider.Settings;
import com.garmevik.util.Logger;

/**
 * This class provides a base implementation of the SleepState interface.
 */
public abstract class BaseSleepState implements SleepState
{
	/** The controller that owns this state. */
	private SleepHost controller;
	
	/** 
	 * Tracks the power source: Boolean.TRUE when running on battery, Boolean.FALSE when on A/C power, 
	 * and null while unknown (treated like Boolean.TRUE when computing flags).
	 */
	private Boolean override;
	
	/** The synchronization object for this class. */
	protected final Object lock;

	/** The tag used for diagnostic logging. */
	private final String tag;

	/**
	 * Creates and initializes the given state object using its containing state machine SleepController.
	 * @param host the shared state machine SleepController.
	 * @param value the current state of the override value (may be null).
	 */
	protected BaseSleepState(SleepHost host, Boolean value)
	{
		lock = new Object();
		override = null;
		this.controller = host;
		override = value;
		// The tag is copied from the host once, at construction.
		this.tag = host.getTag();
	}
	
	/**
	 * Exposes the SleepController in case a subclass needs to access its functionality.
	 * @return the SleepController.
	 */
	protected final SleepHost getController() {
		return controller;
	}
	
	/**
	 * Exposes the set state functionality of the controller.
	 * @param state the state to set for the controller.
	 */
	protected final void setState(SleepState state) {
		getController().setState(state);
	}
	
	/**
	 * Exposes the tag used for diagnostic logging by this object.
	 * @return the tag used for diagnostic logging by this object
	 */
	protected final String getTag() {
		return tag;
	}
	
	/**
	 * Accessor method for the override flag.
	 * @return value of the override flag.
	 */
	protected final Boolean getOverride() {
		synchronized (lock) {
			return override;
		}
	}
	
	/**
	 * Computes an integer that represents the state of various sleep-determination factors:
	 * 0x0010 for an internal check, 0x0100 when the override is null or TRUE, and 1, 2 or 3 in 
	 * the low bits for the default, never-while-plugged or never sleep policy.
	 * @param isInternal if true, we're checking to see if communication internal to the app is allowed.
	 * @param mode the system WiFi sleep policy.
	 * @return the combined flags.
	 */
	protected final int computeFlags(boolean isInternal, int mode) {
		// Example: an internal check on battery under the never policy gives 0x0010 | 0x0100 |
		// 0x0003 = 0x0113.
		int flags = 0;
		if (isInternal)
			flags |= 0x0010;
		// This compares by identity, so the override must hold the Boolean.TRUE or Boolean.FALSE
		// constants, which is all enableOverride and disableOverride assign.
		if (getOverride() == null || getOverride() == Boolean.TRUE)
			flags |= 0x0100;
		switch (mode) {
			case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
				flags |= 0x0001;
				break;
			case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
				flags |= 0x0002;
				break;
			case Settings.System.WIFI_SLEEP_POLICY_NEVER:
				flags |= 0x0003;
				break;
			// An unrecognized mode leaves the low bits 0, and each decide table then takes its
			// default branch.
			default:
				break;
		}
		return flags;
	}
	
	/**
	 * Accesses the name of this object.
	 * @return the name of this object (non-null)
	 */
	public String getStateName() {
		return getClass().getSimpleName();
	}
	
	/**
	 * Fires when we transition into a new state.
	 */
	@Override
	public void activate()
	{
		Logger.debug(getTag(), getStateName(), ": Activating");
	}
	
	/**
	 * Fires when we transition out of a state.
	 */
	@Override
	public void deactivate()
	{
		Logger.debug(getTag(), "    ", getStateName(), ": Deactivating");
	}

	/**
	 * Fires when a screen off signal has been detected.
	 */
	@Override
	public void onScreenOff()
	{
		Logger.debug(getTag(), "    ", getStateName(), ": Screen OFF Detected");
	}

	/**
	 * Fires when a screen on signal has been detected.
	 */
	@Override
	public void onScreenOn()
	{
		Logger.debug(getTag(), "    ", getStateName(), ": Screen ON Detected");
	}

	/**
	 * Fires when a device unlock event has been detected.
	 */
	@Override
	public void onUnlock()
	{
		Logger.debug(getTag(), "    ", getStateName(), ": Screen UNLOCK Detected");
	}

	/**
	 * This method shuts down the state machine by transitioning to a state that will always allow WiFi 
	 * on "decide."
	 */
	@Override
	public void shutdown() {
		// The override goes to the ShutdownState unchanged. setState deactivates this state before
		// activating the new one.
		setState(new ShutdownState(controller, override));
	}
	
	/**
	 * This method enables the override flag.
	 * @return true if method call changes the state of the override flag, false if not.
	 */
	@Override
	public final boolean enableOverride()
	{
		boolean changed = false;
		synchronized (lock) {
			// A null override counts as a change, so the first power event after a transition from
			// an initial state reports changed.
			if (override != Boolean.TRUE)
				changed = true;
			override = Boolean.TRUE;

		}
		return changed;
	}

	/**
	 * This method disables the override flag.
	 * @return true if method call changes the state of the override flag, false if not.
	 */
	@Override
	public final boolean disableOverride()
	{
		boolean changed = false;
		synchronized (lock) {
			if (override != Boolean.FALSE)
				changed = true;
			override = Boolean.FALSE;
		}
		return changed;
	}
}
