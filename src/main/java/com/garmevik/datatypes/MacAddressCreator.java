/*
 * Rebuilds a MacAddress from the six bytes a Parcel holds and allocates MacAddress arrays, serving
 * as its CREATOR.
 */
package com.garmevik.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

final class MacAddressCreator implements Parcelable.Creator {
	@Override
	public MacAddress createFromParcel(Parcel in){return new MacAddress(in);}
	@Override
	public MacAddress[] newArray(int size){return new MacAddress[size]; }
}
