package com.garmevik.uAccess.sleep;

/**
 * This extends SleepConfig so that timer states can read their delay from the host they are built
 * with.
 */
public interface SleepHost extends SleepConfig
{
	/**
	 * Exposes access-locking state information to the outside world.
	 * @return true if the device is locked, false otherwise.
	 */
	boolean isLocked();

	/**
	 * Sets the current state. This method should only be called by a state.
	 * @param newState the new state of the state machine.
	 */
	void setState(SleepState newState);

	/**
	 * Used for logging diagnostics.
	 * @return the tag used for identifying log messages.
	 */
	String getTag();

}
