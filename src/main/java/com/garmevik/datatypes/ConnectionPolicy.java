/*
 * Names three connection policies; declaration order fixes each constant's ordinal.
 */
package com.garmevik.datatypes;

public enum ConnectionPolicy{
	VpnClient,
	DormantWifi,
	BlockedInternet
};
