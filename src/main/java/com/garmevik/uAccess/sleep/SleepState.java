package com.garmevik.uAccess.sleep;

/**
 * A state of the sleep state machine that SleepController drives.
 */
public interface SleepState
{
	/**
	 * Decides whether the WiFi may be used in this state.
	 * @param isInternal if true, we're checking to see if communication internal to the app is allowed.
	 * @param mode the system WiFi sleep policy.
	 * @return the decision of this state.
	 */
	WifiDecision decide(boolean isInternal, int mode);

	/** Fires when we transition into this state. */
	void activate();

	/** Fires when we transition out of this state. */
	void deactivate();

	/** Fires when a screen-off signal has been detected. */
	void onScreenOff();

	/** Fires when a screen-on signal has been detected. */
	void onScreenOn();

	/** Fires when an unlock event has occurred. */
	void onUnlock();

	/** Replaces this state with the shutdown state. */
	void shutdown();

	/**
	 * Sets the override flag (running on battery).
	 * @return true if the flag changed.
	 */
	boolean enableOverride();

	/**
	 * Clears the override flag (running on A/C power).
	 * @return true if the flag changed.
	 */
	boolean disableOverride();
}
