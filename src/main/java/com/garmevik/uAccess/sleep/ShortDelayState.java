package com.garmevik.uAccess.sleep;

/**
 * This state is entered on a screen-off. When the short delay expires it moves to WifiPolicyState; 
 * a screen-on moves the state machine to the locked or unlocked state.
 */
public class ShortDelayState extends TimerState
{
	/**
	 * Creates and initializes the given state object using its containing state machine controller.
	 * @param cntrlr the shared state machine controller.
	 */
	protected ShortDelayState(SleepHost cntrlr, Boolean override)
	{
		// The delay is read once, at construction, so a new value applies from the next entry into
		// this state.
		super(cntrlr, override, cntrlr.getShortDelay());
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
		// An unrecognized policy leaves the low bits 0 (for example 0x0100), which falls to the
		// default sleep-policy block.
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
	 * Fires when the timer expires.
	 */
	@Override
	protected void onTimeout()
	{
		// Called from TimerState.run while this state's lock is held. The override carries into
		// WifiPolicyState.
		setState(new WifiPolicyState(getController(), super.getOverride()));
	}

	/**
	 * Fires when a screen-on signal has been detected.
	 */
	@Override
	public void onScreenOn()
	{
		// Screen-on before the delay expires skips WifiPolicyState entirely.
		super.onScreenOn();
		// If the device is unlocked at this point, we can turn off our checking.
		if (!getController().isLocked())
			setState(new UnlockedState(getController(), super.getOverride()));
		// We need to wait for the user to unlock the device.
		else 
			setState(new LockedState(getController(), super.getOverride()));
	}
	
}
