/*
 * A single-method sink for human-readable status strings reported while work progresses.
 */
package com.garmevik.uAccess.ipc;

/**
 * Receives progress text, such as "Connecting..." or "Connected".
 */
public interface EventListener
{
	void onEvent(String status);
}
