/*
 * Parcelable.Creator that rebuilds a LocationQuality through its Parcel constructor and allocates
 * LocationQuality arrays of the requested size.
 */
package com.garmevik.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

final class LocationQualityCreator implements Parcelable.Creator {
	
	@Override
	public LocationQuality createFromParcel(Parcel source) {
		return new LocationQuality(source);
	}

	@Override
	public LocationQuality[] newArray(int size) {
		return new LocationQuality[size];
	}

}
