/*
 * Extends GeoLocation with a Precision fix type and an optional accuracy, and ranks locations by
 * the fix type's enum ordinal. For Parcel transfer, the parent's fields go first, then the
 * ordinal, then the accuracy with a null flag, and the Parcel constructor reads them back in that
 * order. writeLocation and readLocation add an outer null flag so that a null location survives
 * the round trip.
 */
package com.garmevik.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.garmevik.util.ParcelUtils;

public class PreciseLocation extends GeoLocation implements Parcelable {

	private Precision fixType;
	/**
	 * Null means no accuracy is known; hasAccuracy and toString test for it.
	 */
	private Integer accuracy = null;

	public PreciseLocation(){
		fixType = Precision.Unknown;
	}

	public PreciseLocation(double latitude, double longitude, Precision fixType) {
		super(latitude, longitude);
		this.fixType = fixType;
	}

	public PreciseLocation(double latitude, double longitude, Precision fixType, Integer accuracy) {
		super(latitude, longitude);
		this.fixType = fixType;
		this.accuracy = accuracy;
	}

	public PreciseLocation(PreciseLocation location) {
		super(location);
		this.fixType = location.getFixType();
		this.accuracy = location.getAccuracy();
	}

	/**
	 * Compares only enum ordinals, so the result follows Precision's declaration order; equal fix
	 * types give false.
	 */
	public boolean isFinerThan(PreciseLocation location) {
		boolean result = false;
		int thisPriority = fixType.ordinal();
		int thatPriority = location.getFixType().ordinal();
		if (thisPriority > thatPriority) {
			result = true;
		}
		return result;
	}

	public Precision getFixType() { return this.fixType; }
	public Integer getAccuracy() { return this.accuracy; }
	public boolean hasAccuracy() { return this.accuracy != null; }
	public void setAccuracy(int accuracy) { this.accuracy = accuracy;}
	
	public boolean isUnknown() { return this.fixType == Precision.Unknown; }
	public boolean isKnown() { return !this.isUnknown(); }
	public boolean isPrecise() { return this.fixType == Precision.Fine; }
	public boolean isLowAccuracy() { return this.fixType == Precision.Coarse; }
	
	public void setFixType(Precision fixType){ this.fixType=fixType; }

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("(");
		s.append(fixType.toString());
		s.append(": ");
		s.append(getLatitude());
		s.append(",");
		s.append(getLongitude());
		s.append(",");
		if (getAccuracy() == null) {
			s.append("{no accuracy}");
		} else {
			s.append(getAccuracy());
			s.append(" ft");
		}
		s.append(")");
		return s.toString();
	}

	
	// Parcelable support
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(fixType.ordinal());
		ParcelUtils.writeInteger(dest, accuracy);
	}

	public static final Parcelable.Creator CREATOR = new PreciseLocationCreator();

	public PreciseLocation(Parcel in) {
		super(in);
		// fromOrdinal maps back the ordinal that writeToParcel stored, so both ends must share one
		// Precision declaration order.
		fixType = Precision.fromOrdinal(in.readInt());
		accuracy = ParcelUtils.readInteger(in);
	}	

	public static void writeLocation(Parcel out, PreciseLocation loc) {
		ParcelUtils.writeNullFlag(out, loc);
		if (loc != null) { loc.writeToParcel(out, 0); }
	}
	
	public static PreciseLocation readLocation(Parcel in) {
		// Reads the flag written by writeLocation; a flag of 0 returns null without consuming any
		// location fields.
		return ParcelUtils.readIsNull(in) ? null : (PreciseLocation)PreciseLocation.CREATOR.createFromParcel(in);
	}
}
