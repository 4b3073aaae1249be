/*
 * Offers two static helpers. One turns a packed IPv4 int into dotted text; the other maps an RSSI
 * through WifiManager.calculateSignalLevel to one of eleven drawables, ordered ss0t to ss10t.
 */
package com.garmevik.uAccess;

import android.net.wifi.WifiManager;

/**
 * Formats a WifiInfo IP address and picks the signal icon for an RSSI.
 */
public class IpAddressFormatter {

	private static final int[] signalIcons = { R.drawable.ss0t, R.drawable.ss1t, R.drawable.ss2t, R.drawable.ss3t,
			R.drawable.ss4t, R.drawable.ss5t, R.drawable.ss6t, R.drawable.ss7t, R.drawable.ss8t, R.drawable.ss9t,
			R.drawable.ss10t };

	/**
	 * Dotted quad of an address as WifiInfo.getIpAddress() gives it (lowest byte first).
	 */
	public static String format(int address) {
		// For example, 0x0100A8C0 gives 192.168.0.1. Each mask keeps one byte, so the sign
		// extension from >> never shows.
		return (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "."
				+ ((address >> 24) & 0xff);
	}

	/**
	 * The signal icon for an RSSI in dBm; no reading shows the empty icon.
	 */
	public static int signalIcon(Integer rssi) {
		return rssi == null ? signalIcons[0] : iconForRssi(rssi);
	}

	public static int iconForRssi(int rssi) {
		// calculateSignalLevel returns 0 through length-1, so the index always fits the array.
		return signalIcons[WifiManager.calculateSignalLevel(rssi, signalIcons.length)];
	}
}
