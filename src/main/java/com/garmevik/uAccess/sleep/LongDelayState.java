package com.garmevik.uAccess.sleep;

/**
 * This state is entered on an unlock. When the long delay expires it moves to UnlockedState; 
 * a screen-off moves the state machine to ShortDelayState.
 */
public class LongDelayState extends TimerState
{
	/**
	 * Creates and initializes the given state object using its containing state machine controller.
	 * @param ctrlr the shared state machine controller.
	 */
	protected LongDelayState(SleepHost ctrlr, Boolean override)
	{
		// The long delay is read once, when the state is built.
		super(ctrlr, override, ctrlr.getLongDelay());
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
		// This is the same table as LockedState. Only internal checks on battery are blocked, and
		// an unknown policy falls to DISALLOWED_SBI.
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
		// Screen-off replaces the long delay with a new short delay. The remaining long delay is
		// cancelled by deactivate.
		synchronized (lock) {
			// If we get a screen-off event, then we need to turn on our delay timer.
			setState(new ShortDelayState(getController(), super.getOverride()));
		}
	}

	/** 
	 * Fires when the long delay expires.
	 */
	@Override
	protected void onTimeout()
	{
		synchronized (lock) {
			// After the long delay the machine returns to UnlockedState without checking whether
			// the device is still locked.
			setState(new UnlockedState(getController(), super.getOverride()));
		}
	}

}
