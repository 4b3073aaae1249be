/*
 * Parcelable.Creator that rebuilds a GeoLocation through its Parcel constructor and allocates
 * GeoLocation arrays of the requested size.
 */
package com.garmevik.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

final class GeoLocationCreator implements Parcelable.Creator {

	@Override
	public GeoLocation createFromParcel(Parcel source) {
		return new GeoLocation(source);
	}

	@Override
	public GeoLocation[] newArray(int size) {
		return new GeoLocation[size];
	}

}
