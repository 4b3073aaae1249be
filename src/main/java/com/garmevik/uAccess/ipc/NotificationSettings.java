/*
 * A single read-only query that settings holders implement for the notification sound choice.
 */
package com.garmevik.uAccess.ipc;

/**
 * Tells whether notifications play a sound.
 */
public interface NotificationSettings
{
	boolean isAudibleNotification();
}
