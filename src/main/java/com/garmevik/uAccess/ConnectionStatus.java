/*
 * Names the states or outcomes a connection can be reported with.
 */
package com.garmevik.uAccess;

public enum ConnectionStatus {
	Disconnected,
	RssiFellBelowThreshold,
	Cancelled,
	Failed,
	Idle,
	Unknown
}
