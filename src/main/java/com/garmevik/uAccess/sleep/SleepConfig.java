package com.garmevik.uAccess.sleep;

/**
 * Supplies the two delays used by the state machine: the short delay and the long delay.
 */
public interface SleepConfig
{
	/**
	 * Returns the timer length used after the screen turns off.
	 * @return the short delay (units: ms)
	 */
	int getShortDelay();
	
	/**
	 * Returns the timer length used after the user unlocks the device.
	 * @return the long delay (units: ms)
	 */
	int getLongDelay();
}
