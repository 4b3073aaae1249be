/*
 * Rebuilds APLocationEntry objects from a Parcel by passing the parcel to its constructor, and
 * allocates typed arrays for unparcelling.
 */
package com.garmevik.uAccess;

import android.os.Parcel;
import android.os.Parcelable;

final class APLocationEntryCreator implements Parcelable.Creator {
	
	@Override
	public APLocationEntry createFromParcel ( Parcel source ) {
		return new APLocationEntry ( source );
	}

	@Override
	public APLocationEntry[] newArray ( int size ) {
		return new APLocationEntry[size];
	}
	
}
