package com.garmevik.uAccess.ipc;

/**
 * Tells whether notifications play a sound.
 */
public interface StateQuery
{
	boolean isAudibleNotification();
}
