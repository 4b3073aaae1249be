package com.garmevik.uAccess.ipc;

/**
 * The speed filter's settings.
 */
public interface NumericStats
{
	/**
	 * @return the largest accepted location accuracy
	 */
	int getLevel();

	/**
	 * @return the distance between samples (units: ft)
	 */
	double getRatio();

	/**
	 * @return the time between samples (units: ms)
	 */
	long getTimestamp();

	/**
	 * @return the speed threshold (units: mph)
	 */
	int getCount();

	/**
	 * @return the wait length (units: ms)
	 */
	long getDuration();
}
