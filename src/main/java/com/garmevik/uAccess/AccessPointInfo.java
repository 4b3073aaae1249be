/*
 * Parcelable carrier for one access point's details passed between components: scan mode, blocked
 * flag, SSID, MAC, signal, frequency, location with error metric, passphrase, venue data, last
 * connection date, and web and local ids. Instances come from AccessPointInfoBuilder, from a
 * field-by-field copy of another instance, or from a Parcel through AccessPointInfoCreator.
 * writeToParcel and the Parcel constructor must walk the fields in the same order. localId is the
 * one field neither of them handles, so it does not survive parceling.
 */
package com.garmevik.uAccess;

import android.os.Parcel;
import android.os.Parcelable;

import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.ScanMode;
import com.garmevik.util.ParcelUtils;

import java.util.Date;

/**
 * <p>This class is used to convey access point information between different
 * components.</p>
 * 
 */
public class AccessPointInfo implements Parcelable {
	/**
	 * Sent as its ordinal, so reordering ScanMode constants changes which mode a given int decodes
	 * to.
	 */
	private ScanMode accessMode;
	private boolean blocked;
	private String ssid;
	private MacAddress macAddress;
	/** Signal strength in dBm */
	private Integer rssi;
	private PreciseLocation location;
	private String passphrase;
	private String venueDescription;
	/** Nothing sets this, so it is always null; it keeps its slot in the Parcel. */
	private Integer unusedRssi;
	private String capabilities;
	/** In MHz */
	private Integer frequency;
	/**
	 * A mutable Date. The copy constructor duplicates it, while the getter and setter share the
	 * caller's instance.
	 */
	private Date lastConnDate;
	private String venueName;
	/** Location error metric, lower is better */
	private Integer errorMetric;
	/** Id on the web service */
	private String apId;
	/**
	 * Set only from the builder; it is never parceled or copied.
	 */
	private Integer localId;
	
	/**
	 * Reads in the exact order writeToParcel writes, which is not the field declaration order; for
	 * example, the MAC comes before the SSID and frequency comes before the passphrase.
	 */
	AccessPointInfo(Parcel source) {
		// An ordinal outside ScanMode turns into Undefined.
		this.accessMode = ScanMode.fromOrdinal(source.readInt());
		// blocked travels as an int: 1 means true, and any other value means false.
		this.blocked = (1 == source.readInt());
		this.macAddress = ParcelUtils.readMacAddress(source);
		this.ssid = ParcelUtils.readString(source);
		this.rssi = ParcelUtils.readInteger(source);
		this.frequency = ParcelUtils.readInteger(source);
		this.passphrase = ParcelUtils.readString(source);
		this.unusedRssi = ParcelUtils.readInteger(source);
		this.capabilities = ParcelUtils.readString(source);
		this.venueDescription = ParcelUtils.readString(source);
		this.venueName = ParcelUtils.readString(source);
		this.lastConnDate = ParcelUtils.readDate(source);
		// PreciseLocation has its own read and write pair, so its layout inside the Parcel is
		// defined in that class.
		this.location = PreciseLocation.readLocation(source);
		this.errorMetric = ParcelUtils.readInteger(source);
		// The last value read. localId is never read, so an object rebuilt from a Parcel has a
		// null localId.
		this.apId = ParcelUtils.readString(source);
	}
	
	/**
	 * accessMode and blocked are assigned directly. Every other field except localId is rebuilt
	 * only when non-null; for example, the Date is recreated from its millisecond time, so
	 * changing the copy's Date leaves the source alone. Null fields stay null, and localId is not
	 * copied.
	 */
	public AccessPointInfo(AccessPointInfo accessPointInfo) {
		this.accessMode = accessPointInfo.getAccessMode();
		this.blocked = accessPointInfo.isBlocked();
		if (accessPointInfo.getMacAddress() != null) {
			this.macAddress = new MacAddress(accessPointInfo.getMacAddress());
		}
		if (accessPointInfo.getSsid() != null) {
			this.ssid = new String(accessPointInfo.getSsid());
		}
		if (accessPointInfo.getRssi() != null) {
			this.rssi = new Integer(accessPointInfo.getRssi());
		}
		if (accessPointInfo.getFrequency() != null) {
			this.frequency = new Integer(accessPointInfo.getFrequency());
		}
		if (accessPointInfo.getLocation() != null) {
			this.location = new PreciseLocation(accessPointInfo.getLocation());
		}
		if (accessPointInfo.getPassphrase() != null) {
			this.passphrase = new String(accessPointInfo.getPassphrase());
		}
		// Reads the field directly because it has no getter.
		if (accessPointInfo.unusedRssi != null) {
			this.unusedRssi = new Integer (accessPointInfo.unusedRssi);
		}
		if (accessPointInfo.getLastConnDate() != null) {
			this.lastConnDate = new Date(accessPointInfo.getLastConnDate().getTime());
		}
		if (accessPointInfo.getCapabilities() != null) {
			this.capabilities = new String(accessPointInfo.getCapabilities());
		}
		if (accessPointInfo.getVenueDescription() != null) {
			this.venueDescription = new String(accessPointInfo.getVenueDescription());
		}
		if (accessPointInfo.getVenueName() != null) {
			this.venueName = new String(accessPointInfo.getVenueName());
		}
		if (accessPointInfo.getErrorMetric() != null) {
			this.errorMetric = new Integer(accessPointInfo.getErrorMetric());
		}
		if (accessPointInfo.getApId() != null) {
			this.apId = new String(accessPointInfo.getApId());
		}
	}

	
	/**
	 * Takes the builder's values as they stand, with no checks. unusedRssi is not among them, so
	 * it stays null.
	 */
	AccessPointInfo(AccessPointInfoBuilder builder) {
		this.accessMode = builder.accessMode;
		this.blocked = builder.blocked;
		this.ssid = builder.ssid;
		this.macAddress = builder.macAddress;
		this.rssi = builder.rssi;
		this.frequency = builder.frequency;
		this.location = builder.location;
		this.passphrase = builder.passphrase;
		this.lastConnDate = builder.lastConnDate;
		this.capabilities = builder.capabilities;
		this.venueDescription = builder.venueDescription;
		this.venueName = builder.venueName;
		this.errorMetric = builder.errorMetric;
		this.apId = builder.apId;
		// This is the only place localId gets a value.
		this.localId = builder.localId;
	}

	
	@Override
	public int describeContents() {
		return (0);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// accessMode must be non-null, or calling ordinal throws NullPointerException.
		dest.writeInt(this.accessMode.ordinal());
		// Written as 1 or 0, and the reader treats only 1 as true.
		dest.writeInt((this.blocked ? 1 : 0));
		ParcelUtils.writeMacAddress(dest, this.macAddress);
		ParcelUtils.writeString(dest, this.ssid);
		ParcelUtils.writeInteger(dest, this.rssi);
		ParcelUtils.writeInteger(dest, this.frequency);
		ParcelUtils.writeString(dest, this.passphrase);
		ParcelUtils.writeInteger(dest, this.unusedRssi);
		ParcelUtils.writeString(dest, this.capabilities);
		ParcelUtils.writeString(dest, this.venueDescription);
		ParcelUtils.writeString(dest, this.venueName);
		// The Date goes through its ParcelUtils pair, and PreciseLocation follows it, so the
		// reader must take them in that order.
		ParcelUtils.writeDate(dest, this.lastConnDate);
		PreciseLocation.writeLocation(dest, this.location);
		ParcelUtils.writeInteger(dest, this.errorMetric);
		// The last value written; localId is left out, matching the reader.
		ParcelUtils.writeString(dest, this.apId);
	}

	
	public  static final Parcelable.Creator CREATOR = new AccessPointInfoCreator();

	
	public ScanMode getAccessMode() {
		return this.accessMode;
	}
	
	public void setAccessMode(ScanMode accessMode) {
		this.accessMode = accessMode;
	}
	
	public MacAddress getMacAddress() {
		return this.macAddress;
	}

	public boolean isBlocked() {
		return(this.blocked);
	}
	
	
	public void setMacAddress(MacAddress macAddress) {
		this.macAddress = macAddress;
	}

	public String getSsid() {
		return this.ssid;
	}
	
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public Integer getRssi() {
		return this.rssi;
	}
	
	public void setRssi(Integer rssi) {
		this.rssi = rssi;
	}
	
	public PreciseLocation getLocation() {
		return this.location;
	}
	
	public void setLocation(PreciseLocation location) {
		this.location = location;
	}
	
	public String getPassphrase() {
		return this.passphrase;
	}
	
	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}
	
	public String getVenueDescription() {
		return this.venueDescription;
	}
	
	public void setVenueDescription(String venueDescription) {
		this.venueDescription = venueDescription;
	}
	
	public String getCapabilities() {
		return this.capabilities;
	}
	
	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}
	
	/**
	 * frequency has no setter, so only the builder, the copy constructor or a Parcel sets it.
	 */
	public Integer getFrequency() {
		return this.frequency;
	}
	
	/**
	 * Returns the stored Date itself, so a caller who changes it changes this object.
	 */
	public Date getLastConnDate() {
		return this.lastConnDate;
	}

	public String getVenueName() {
		return this.venueName;
	}
	
	public void setVenueName(String venueName) {
		this.venueName = venueName;
	}

	public Integer getErrorMetric() {
		return this.errorMetric;
	}
	
	public void setErrorMetric(Integer errorMetric) {
		this.errorMetric = errorMetric;
	}
	
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;		
	}
	
	public void setApId(String apId) {
		this.apId = apId;
	}

	public String getApId() {
		return this.apId;
	}

	/** The local database row id, or null when the AP was not loaded from the database. */
	public Integer getLocalId() {
		return this.localId;
	}

	/** The venue name when there is one, else the SSID. */
	public String getDisplayName() {
		return this.venueName != null ? this.venueName : this.ssid;
	}
	
	public void setLastConnDate(Date lastConnDate) {
		this.lastConnDate = lastConnDate;		
	}
}
