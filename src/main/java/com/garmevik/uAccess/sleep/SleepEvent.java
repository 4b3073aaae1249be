package com.garmevik.uAccess.sleep;

/**
 * An enumeration of state machine events, used when notifying a calling thread of some event 
 * relevant to the state machine's behavior.
 */
enum SleepEvent
{
	/** Indicates that a screen-off signal was received. */
	SCREEN_OFF,
	/** Indicates that a screen-on signal was received. */
	SCREEN_ON,
	/** Indicates that a device unlock signal was received. */
	UNLOCK,
	/** Indicates that a power state change was received. */
	POWER,
	/** Indicates that a state-change occurred. */
	STATE_CHANGE;
}
