/*
 * Gathers access point attributes through chained setters, and build() passes the builder itself
 * to the AccessPointInfo constructor. The MAC address and SSID are required when the builder is
 * created. Every other field starts unset: null for objects and boxed numbers, false for blocked,
 * and Scan for the access mode. A typical use is new AccessPointInfoBuilder(mac,
 * ssid).setRssi(-60).setCapabilities(caps).build().
 */
package com.garmevik.uAccess;

import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.Precision;
import com.garmevik.datatypes.ScanMode;

import java.util.Date;

/**
 * Collects the fields of an AccessPointInfo.
 */
public class AccessPointInfoBuilder {
	ScanMode accessMode = ScanMode.Scan;
	boolean blocked;
	String ssid;
	MacAddress macAddress;
	/** RSSI in dBm */
	Integer rssi;
	/** Frequency in MHz */
	Integer frequency;
	PreciseLocation location;
	String passphrase;
	Date lastConnDate;
	/** Security string */
	String capabilities;
	String venueDescription;
	String venueName;
	/** Error metric, lower is better */
	Integer errorMetric;
	/** Id on the web service */
	String apId;
	/**
	 * Boxed, so null means no local id was given.
	 */
	Integer localId;

	public AccessPointInfoBuilder(MacAddress macAddress, String ssid) {
		this.macAddress = macAddress;
		this.ssid = ssid;
	}

	/**
	 * Can be called more than once; each call constructs a new AccessPointInfo from this builder.
	 */
	public AccessPointInfo build() {
		return new AccessPointInfo(this);
	}

	public AccessPointInfoBuilder setAccessMode(ScanMode mode) { this.accessMode = mode; return this; }

	/**
	 * Takes a primitive, so rssi can be set but not cleared back to null through this setter;
	 * frequency and localId behave the same way.
	 */
	public AccessPointInfoBuilder setRssi(int rssi) { this.rssi = rssi; return this; }

	public AccessPointInfoBuilder setFrequency(int frequency) { this.frequency = frequency; return this; }

	public AccessPointInfoBuilder setCapabilities(String capabilities) { this.capabilities = capabilities; return this; }

	public AccessPointInfoBuilder setBlocked(boolean blocked) { this.blocked = blocked; return this; }

	public AccessPointInfoBuilder setPassphrase(String passphrase) { this.passphrase = passphrase; return this; }

	public AccessPointInfoBuilder setLocation(PreciseLocation location) { this.location = location; return this; }
	/**
	 * Convenience overload that wraps the values in a new PreciseLocation, with accuracy given in
	 * feet.
	 */
	public AccessPointInfoBuilder setLocation(double latitude, double longitude, Precision precision, int accuracyFt) {
		return setLocation(new PreciseLocation(latitude, longitude, precision, accuracyFt));
	}

	public AccessPointInfoBuilder setLastConnDate(Date lastConnDate) { this.lastConnDate = lastConnDate; return this; }

	/**
	 * Unlike the numeric setters above, this one takes a boxed value, so passing null clears the
	 * metric.
	 */
	public AccessPointInfoBuilder setErrorMetric(Integer errorMetric) { this.errorMetric = errorMetric; return this; }

	public AccessPointInfoBuilder setVenueName(String venueName) { this.venueName = venueName; return this; }
	public AccessPointInfoBuilder setVenueDescription(String venueDescription) { this.venueDescription = venueDescription; return this; }

	public AccessPointInfoBuilder setApId(String apId) { this.apId = apId; return this; }

	public AccessPointInfoBuilder setLocalId(int localId) { this.localId = localId; return this; }
}
