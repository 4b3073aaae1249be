/*
 * Parcelable map entry for one access point location: coordinates, name, address, an AccessStatus,
 * and the accuracy value that APLocationEntryList sorts on. writeToParcel and the Parcel
 * constructor use one field order, and status travels as its ordinal.
 */
package com.garmevik.uAccess;

import android.os.Parcel;
import android.os.Parcelable;

import com.garmevik.datatypes.AccessStatus;

public class APLocationEntry implements Parcelable {
	private double latitude;
	private double longitude;
	private String name;
	private String address;
	private AccessStatus status;
	private double accuracy;

	/**
	 * Latitude and longitude arrive boxed and are unboxed into primitive fields, so a null for
	 * either throws NullPointerException.
	 */
	public APLocationEntry(Double latitude, Double longitude, String name,
			String address, AccessStatus status, double accuracy) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
		this.address = address;
		this.status = status;
		this.accuracy = accuracy;
	}
	
	/**
	 * Reads in the same order writeToParcel writes: two doubles, two strings, the status int, then
	 * accuracy.
	 */
	APLocationEntry(Parcel source) {
		this.latitude = source.readDouble();
		this.longitude = source.readDouble();
		this.name = source.readString();
		this.address = source.readString();
		// An ordinal outside AccessStatus turns into Undefined instead of throwing.
		this.status = AccessStatus.fromOrdinal(source.readInt());
		this.accuracy = source.readDouble();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		dest.writeString(this.name);
		dest.writeString(this.address);
		// status must be non-null here. Writer and reader must share one AccessStatus constant
		// order for the int to map back to the same value.
		dest.writeInt(this.status.ordinal());
		dest.writeDouble(this.accuracy);
	}
	
	public static final Parcelable.Creator CREATOR = new APLocationEntryCreator();

	public double getAccuracy() {
		return this.accuracy;
	}
	
	/**
	 * The stored primitives are boxed on return, so these getters never return null.
	 */
	public Double getLatitude() {
		return this.latitude;
	}
	
	public Double getLongitude() {
		return this.longitude;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getAddress() {
		return this.address;
	}
	
	public AccessStatus getStatus() {
		return this.status;
	}
}
