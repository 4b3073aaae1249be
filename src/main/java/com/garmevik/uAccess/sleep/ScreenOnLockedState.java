package com.garmevik.uAccess.sleep;

/**
 * This state represents a screen that is on while the device is locked. It transitions to ShortDelayState
 * on a screen-off and to LongDelayState on an unlock.
 */
public class ScreenOnLockedState extends BaseSleepState
{
	/**
	 * Creates and initializes the given state object using its containing state machine SleepController.
	 * @param ctrlr the shared state machine SleepController.
	 */
	protected ScreenOnLockedState(SleepHost ctrlr, Boolean override)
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
		// This is the same table as LockedState. Example: an internal check on A/C under the
		// default policy gives 0x0011, which is allowed.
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
	 * Fires when a screen off signal has been detected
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
		// Unlocking from the locked screen enters the long delay, not UnlockedState directly.
		setState(new LongDelayState(getController(), super.getOverride()));
	}
}
