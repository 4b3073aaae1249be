package com.garmevik.uAccess.ipc;

/**
 * The speed filter's settings.
 */
public interface SpeedFilterSettings
{
	/**
	 * @return the largest accepted location accuracy
	 */
	int getMaxAccuracy();

	/**
	 * @return the distance between samples (units: ft)
	 */
	double getSampleDistanceFeet();

	/**
	 * @return the time between samples (units: ms)
	 */
	long getSampleIntervalMillis();

	/**
	 * @return the speed threshold (units: mph)
	 */
	int getSpeedThresholdMph();

	/**
	 * @return the wait length (units: ms)
	 */
	long getRecheckWaitMillis();
}
