package com.garmevik.uAccess.sleep;

/**
 * This state represents when the screen is off. A screen-on moves the state machine to the 
 * locked or unlocked state.
 */
public class ScreenOffState extends BaseSleepState
{
	/**
	 * Creates and initializes the given state object using its containing state machine controller.
	 * @param ctrlr the shared state machine controller.
	 */
	protected ScreenOffState(SleepHost ctrlr, Boolean override)
	{
		super(ctrlr, override);
	}

	/**
	 * Determines whether the WiFi is allowed to be in use.
	 * @param isInternal if true, communication internal to the app is checked.
	 * @param mode the system WiFi sleep policy.
	 * @return the decision for the computed flags.
	 */
	@Override
	public WifiDecision decide(boolean isInternal, int mode)
	{
		WifiDecision decision;
		int flags = computeFlags(isInternal, mode);
		// This is the same table as ShortDelayState and WifiPolicyState. With a null override, as
		// in the initial state, every check is treated as on battery.
		switch (flags) {
			case 0x0001:
			case 0x0011:
			case 0x0101:
			case 0x0102:
			case 0x0111:
				decision = WifiDecision.DISALLOWED_WIFI_SLEEP_POLICY;
				break;
			case 0x0002:
			case 0x0003:
			case 0x0012:
			case 0x0013:
			case 0x0103:
				decision = WifiDecision.WIFI_ALLOWED;
				break;
			case 0x0112:
			case 0x0113:
				decision = WifiDecision.DISALLOWED_SBI;
				break;
			default:
				decision = WifiDecision.DISALLOWED_WIFI_SLEEP_POLICY;
				break;
		}
		return decision;
	}

	/**
	 * Fires when a screen-on signal has been detected.
	 */
	@Override
	public void onScreenOn()
	{
		// This runs when the screen comes on after this state was chosen at construction, or
		// whenever another state moves here.
		super.onScreenOn();
		// If the device is unlocked at this point, we can turn off our checking.
		if (!getController().isLocked())
			setState(new UnlockedState(getController(), super.getOverride()));
		// We need to wait for the user to unlock the device.
		else 
			setState(new LockedState(getController(), super.getOverride()));
	}
}
