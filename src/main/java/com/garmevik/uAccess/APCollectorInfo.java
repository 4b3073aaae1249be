/*
 * Parcelable record of one access point as the collector saw it: MAC, SSID, signal strength, a
 * location with its error metric, a capabilities string, and a reported flag. It is built from an
 * AccessPointInfo plus a LocationQuality, or rebuilt from a Parcel through APCollectorInfoCreator.
 * The Parcel constructor and writeToParcel handle the seven fields in one fixed order, so any
 * change to one side must be mirrored on the other or every later field will be read wrong. Only
 * reported can be changed after construction.
 */
package com.garmevik.uAccess;

import android.os.Parcel;
import android.os.Parcelable;

import com.garmevik.datatypes.LocationQuality;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.util.Logger;
import com.garmevik.util.ParcelUtils;

public class APCollectorInfo implements Parcelable {
	private MacAddress macAddress;
	private String name;
	private Integer rssi;
	private PreciseLocation location;
	private Integer quality;
	private String description;
	private boolean reported;
	
	public APCollectorInfo() {
		this.macAddress = null;
		this.name = null;
		this.rssi = null;
		this.location = null;
		this.quality = null;
		this.description = null;
		this.reported = false;
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes, using the same ParcelUtils and
	 * PreciseLocation helper pairs.
	 */
	APCollectorInfo(Parcel source) {
		this.macAddress = ParcelUtils.readMacAddress(source);
		this.name = ParcelUtils.readString(source);
		this.rssi = ParcelUtils.readInteger(source);
		this.location = PreciseLocation.readLocation(source);
		this.quality = ParcelUtils.readInteger(source);
		this.description = ParcelUtils.readString(source);
		this.reported = ParcelUtils.readBoolean(source);
	}
	
	/**
	 * When lq is null, location and quality stay null and only a warning is logged. The reported
	 * flag starts false here because it is a primitive field that this constructor never assigns.
	 */
	public APCollectorInfo(AccessPointInfo obj, LocationQuality lq) {
		if (lq != null) {
			this.location = new PreciseLocation(lq);
			this.quality = lq.getErrorMetric();
		} else {
			Logger.warn("APCollector", "During populateAPCollectorInfo: LQ was null.");
			
		}
		// obj must be non-null. Its MAC goes into a new MacAddress, while the SSID, capabilities
		// and RSSI references are taken as they are.
		this.macAddress = new MacAddress(obj.getMacAddress());
		this.name = obj.getSsid();
		this.description = obj.getCapabilities();
		this.rssi = obj.getRssi();
	}
	
	public String getName() {
		return this.name;
	}
	
	public MacAddress getMacAddress() {
		return this.macAddress;
	}
	
	public Integer getRssi() {
		return this.rssi;
	}
	
	public PreciseLocation getLocation() {
		return this.location;
	}
	
	public Integer getQuality() {
		return this.quality;
	}
	
	public boolean isReported() {
		return this.reported;
	}
	
	public void setReported(boolean reported) {
		this.reported = reported;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here is the contract the Parcel constructor reads back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeMacAddress(dest, this.macAddress);
		ParcelUtils.writeString(dest, this.name);
		ParcelUtils.writeInteger(dest, this.rssi);
		PreciseLocation.writeLocation(dest, this.location);
		ParcelUtils.writeInteger(dest, this.quality);
		ParcelUtils.writeString(dest, this.description);
		ParcelUtils.writeBoolean(dest, this.reported);
	}
	
	/**
	 * Parcelable requires a static field with this exact name; the framework reads it to rebuild
	 * instances.
	 */
	public static final Parcelable.Creator CREATOR = new APCollectorInfoCreator();

}
