package com.garmevik.uAccess.sleep;

/**
 * This state is a fall-back state triggered by a call to "shutdown".
 * 
 * @see SleepController#shutdown()
 */
public class ShutdownState extends BaseSleepState
{
	/**
	 * Creates and initializes the given state object using its containing state machine controller.
	 * @param cntrlr the shared state machine controller.
	 */
	protected ShutdownState(SleepHost cntrlr, Boolean override)
	{
		super(cntrlr, override);
	}

	/**
	 * Determines whether the WiFi is allowed to be in use.
	 * @param isInternal if true, communication internal to the app is checked.
	 * @param mode the system WiFi sleep policy.
	 * @return WIFI_ALLOWED constantly.
	 */
	@Override
	public WifiDecision decide(boolean isInternal, int mode)
	{
		// Every check allows, so a waiter woken by shutdown, and any later check, sees
		// WIFI_ALLOWED.
		return WifiDecision.WIFI_ALLOWED;
	}

}
