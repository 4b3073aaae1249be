/*
 * Parcelable.Creator that rebuilds a PreciseLocation through its Parcel constructor and allocates
 * PreciseLocation arrays of the requested size.
 */
package com.garmevik.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

final class PreciseLocationCreator implements Parcelable.Creator {

	@Override
	public PreciseLocation createFromParcel(Parcel source) {
		return new PreciseLocation(source);
	}

	@Override
	public PreciseLocation[] newArray(int size) {
		return new PreciseLocation[size];
	}
}
