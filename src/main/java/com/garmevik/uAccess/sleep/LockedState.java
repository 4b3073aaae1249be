package com.garmevik.uAccess.sleep;

/**
 * This state represents when the device is locked. It transitions to ShortDelayState
 * on a screen-off and to LongDelayState on an unlock.
 */
public class LockedState extends BaseSleepState
{
	/**
	 * Creates and initializes the given state object using its containing state machine SleepController.
	 * @param ctrlr the shared state machine SleepController.
	 */
	protected LockedState(SleepHost ctrlr, Boolean override)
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
		// Only internal checks on battery (0x0111 to 0x0113) are blocked. Example: an external
		// check on battery under policy 2 gives 0x0102, which is allowed. An unknown policy (low
		// bits 0) falls to the DISALLOWED_SBI default.
		switch (flags) {
			case 0x0001:
			case 0x0002:
			case 0x0003:
			case 0x0011:
			case 0x0012:
			case 0x0013:
			case 0x0101:
			case 0x0102:
			case 0x0103:
				decision = WifiDecision.WIFI_ALLOWED;
				break;
			case 0x0111:
			case 0x0112:
			case 0x0113:
				decision = WifiDecision.DISALLOWED_SBI;
				break;
			default:
				decision = WifiDecision.DISALLOWED_SBI;
				break;
		}
		return decision;
	}

	/**
	 * Fires when a screen off signal has been detected.
	 */
	@Override
	public void onScreenOff()
	{
		super.onScreenOff();
		setState(new ShortDelayState(getController(), super.getOverride()));
	}

	/**
	 * Fires when an unlock event (user correctly presenting his passcode) has occurred.
	 */
	@Override
	public void onUnlock()
	{
		super.onUnlock();
		setState(new LongDelayState(getController(), super.getOverride()));
	}
}
