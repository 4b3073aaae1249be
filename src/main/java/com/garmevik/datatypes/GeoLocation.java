/*
 * Stores a point as two doubles and checks that both lie in their degree ranges. As a Parcelable
 * it writes latitude then longitude, and the Parcel constructor reads them back in that order.
 */
package com.garmevik.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A latitude and longitude in degrees. PreciseLocation adds the fix type and accuracy.
 */
public class GeoLocation implements Parcelable {

	private double latitude;
	private double longitude;

	/**
	 * Leaves both coordinates at 0.0, which isValid accepts.
	 */
	public GeoLocation() {
	}

	public GeoLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Copies the two coordinates; a null location throws NullPointerException.
	 */
	public GeoLocation(GeoLocation location) {
		this(location.getLatitude(), location.getLongitude());
	}

	public double getLatitude() { return this.latitude; }
	public double getLongitude() { return this.longitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }

	/** True when both coordinates are in range. */
	public boolean isValid() {
		// Bounds are inclusive, so 90 and -180 pass while 90.5 fails; NaN fails every comparison
		// and is therefore invalid.
		return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
	}

	// Parcelable support

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match the Parcel constructor; subclasses write their fields after these.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	public static final Parcelable.Creator CREATOR = new GeoLocationCreator();

	public GeoLocation(Parcel in) {
		latitude = in.readDouble();
		longitude = in.readDouble();
	}
}
