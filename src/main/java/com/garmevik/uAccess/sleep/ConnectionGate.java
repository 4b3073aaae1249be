package com.garmevik.uAccess.sleep;

import android.content.Context;
import android.content.Intent;

/**
 * The interface through which the finite state machine is controlled, and its real output, WiFi availability, requested. 
 */
public interface ConnectionGate
{
	/**
	 * Causes this state machine to shut down; events will no longer be processed.
	 */
	void shutdown();
	
	/**
	 * Determines whether the WiFi is allowed to be in use.
	 * @param context used to access system services.
	 * @param isInternal if true, we're checking to see if communication internal to the app is allowed.
	 * @return the decision of the current state.
	 */
	WifiDecision checkConnection(Context context, boolean isInternal);
	
	/**
	 * Releases any user waiting in "waitForConnection".
	 */
	void releaseWaitingUser();
	
	/**
	 * This method will block until the state machine allows WiFi to be in use, until the state machine 
	 * is shutdown or until the waiting user is released.
	 * @return true if the caller had to wait, false if the connection was allowed right away.
	 */
	boolean waitForConnection(Context context, boolean isInternal);
	
	/**
	 * Fires when a screen-off signal has been detected.
	 */
	void onScreenOff();
	
	/**
	 * Fires when a screen-on signal has been detected.
	 */
	void onScreenOn();
	
	/**
	 * Fires when the power state of the device changes.
	 * @param context used to access system services.
	 * @param intent we use to extract the power source of the device.
	 */
	void onPowerChanged(Context context, Intent intent);
	
	/**
	 * Fires when an unlock event (user correctly presenting his passcode) has occurred.
	 */
	void onUnlock();
}
