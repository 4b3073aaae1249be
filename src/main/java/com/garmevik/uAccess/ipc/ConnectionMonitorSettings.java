package com.garmevik.uAccess.ipc;

/**
 * The connection monitor's settings: the signal threshold and the monitor interval.
 */
public interface ConnectionMonitorSettings
{
	/**
	 * @return the disconnect threshold (units: dBm)
	 */
	int getDisconnectThreshold();

	/**
	 * @return the monitor interval (units: ms)
	 */
	long getMonitorInterval();
}
