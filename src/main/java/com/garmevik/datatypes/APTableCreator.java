/*
 * Supplies the Parcelable factory for APTable, turning a parcel back into a table and allocating
 * typed arrays for bulk unparceling.
 */
package com.garmevik.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds APTable through its Parcel constructor, which reads the count and then each AP.
 */
final class APTableCreator implements Parcelable.Creator {
	@Override
	public APTable createFromParcel(Parcel in){return new APTable(in);}
	@Override
	public APTable[] newArray(int size){return new APTable[size]; }
}
