package com.garmevik.uAccess;

import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.Precision;
import com.garmevik.datatypes.ScanMode;

import java.util.Date;

/**
 * Collects the fields of an AccessPointInfo. Callers use several spellings for the same field;
 * each lands on the one field AccessPointInfo reads.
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
	/** Passphrase */
	String passphrase;
	/** Last connected date */
	Date lastConnDate;
	/** Security string */
	String capabilities;
	/** Venue description */
	String venueDescription;
	/** Venue name */
	String venueName;
	/** Error metric */
	Integer errorMetric;
	/** Web-service Id */
	String apId;
	Integer localId;

	public AccessPointInfoBuilder(MacAddress macAddress, String ssid) {
		this.macAddress = macAddress;
		this.ssid = ssid;
	}

	public AccessPointInfo build() {
		return new AccessPointInfo(this);
	}

	public AccessPointInfoBuilder accessMode(ScanMode mode) { this.accessMode = mode; return this; }
	public AccessPointInfoBuilder scanMode(ScanMode mode) { return accessMode(mode); }
	public AccessPointInfoBuilder setScanMode(ScanMode mode) { return accessMode(mode); }
	public AccessPointInfoBuilder withScanMode(ScanMode mode) { return accessMode(mode); }
	public AccessPointInfoBuilder setSource(ScanMode mode) { return accessMode(mode); }

	public AccessPointInfoBuilder setRssi(int rssi) { this.rssi = rssi; return this; }
	public AccessPointInfoBuilder withRssi(int rssi) { return setRssi(rssi); }

	public AccessPointInfoBuilder withFrequency(int frequency) { this.frequency = frequency; return this; }

	public AccessPointInfoBuilder setCapabilities(String capabilities) { this.capabilities = capabilities; return this; }
	public AccessPointInfoBuilder withCapabilities(String capabilities) { return setCapabilities(capabilities); }

	public AccessPointInfoBuilder withHidden(boolean hidden) { this.blocked = hidden; return this; }
	public AccessPointInfoBuilder setBlocked(boolean blocked) { return withHidden(blocked); }

	public AccessPointInfoBuilder passphrase(String passphrase) { this.passphrase = passphrase; return this; }
	public AccessPointInfoBuilder passPhrase(String passphrase) { return passphrase(passphrase); }
	public AccessPointInfoBuilder setPassphrase(String passphrase) { return passphrase(passphrase); }

	public AccessPointInfoBuilder location(PreciseLocation location) { this.location = location; return this; }
	public AccessPointInfoBuilder setLocation(double latitude, double longitude, Precision precision, int accuracyFt) {
		return location(new PreciseLocation(latitude, longitude, precision, accuracyFt));
	}

	public AccessPointInfoBuilder setLastConnDate(Date lastConnDate) { this.lastConnDate = lastConnDate; return this; }

	public AccessPointInfoBuilder priority(Integer metric) { this.errorMetric = metric; return this; }
	public AccessPointInfoBuilder setErrMetric(int metric) { return priority(metric); }
	public AccessPointInfoBuilder setErrorMetric(int metric) { return priority(metric); }

	public AccessPointInfoBuilder name(String name) { this.venueName = name; return this; }
	public AccessPointInfoBuilder setName(String name) { return name(name); }
	public AccessPointInfoBuilder venueDescription(String description) { this.venueDescription = description; return this; }
	public AccessPointInfoBuilder setDescription(String description) { return venueDescription(description); }

	public AccessPointInfoBuilder note(String id) { this.apId = id; return this; }
	public AccessPointInfoBuilder id(String id) { return note(id); }
	public AccessPointInfoBuilder setApId(String id) { return note(id); }

	public AccessPointInfoBuilder setLocalId(int localId) { this.localId = localId; return this; }
}
