package com.garmevik.uAccess.ipc;

/**
 * Receives the outcome of an AP upload: setLabel on failure, reset when the upload ends, and
 * setRange with the new and enhanced AP counts after a success.
 */
public interface Callback
{
	void setLabel(String message);

	void setRange(int newCount, int enhanced);

	void reset();
}
