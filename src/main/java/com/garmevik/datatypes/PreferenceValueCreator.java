/*
 * Rebuilds a PreferenceValue through its Parcel constructor and allocates PreferenceValue arrays,
 * serving as its Parcelable CREATOR.
 */
package com.garmevik.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

final class PreferenceValueCreator implements Parcelable.Creator {
	@Override
	public PreferenceValue createFromParcel(Parcel in){return new PreferenceValue(in);}
	@Override
	public PreferenceValue[] newArray(int size){return new PreferenceValue[size]; }
}
