package com.garmevik.uAccess.sleep;

/**
 * This state represents when the device is unlocked. It transitions to ShortDelayState
 * on a screen-off and to LongDelayState on an unlock.
 * 
 * In this state, communication is allowed without need for a delay.
 */
public class UnlockedState extends BaseSleepState
{
	/**
	 * Creates and initializes the given state object using its containing state machine SleepController.
	 * @param ctrlr the shared state machine SleepController.
	 */
	protected UnlockedState(SleepHost ctrlr, Boolean override)
	{
		super(ctrlr, override);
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
		// Allowed regardless of policy, power source or whether the check is internal.
		return WifiDecision.WIFI_ALLOWED;
	}

	/**
	 * Fires when a screen off signal has been detected.
	 */
	@Override
	public void onScreenOff()
	{
		super.onScreenOff();
		// Screen-off always starts the short delay.
		setState(new ShortDelayState(getController(), super.getOverride()));
	}

	/**
	 * Fires when an unlock event has been detected.
	 */
	@Override
	public void onUnlock()
	{
		super.onUnlock();
		// An unlock, even while already unlocked, enters the long delay.
		setState(new LongDelayState(getController(), super.getOverride()));
	}
	
}
