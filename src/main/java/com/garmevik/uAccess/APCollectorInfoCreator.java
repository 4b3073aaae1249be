/*
 * Rebuilds APCollectorInfo objects from a Parcel through their Parcel constructor, and allocates
 * typed arrays of them for Parcelable unmarshalling.
 */
package com.garmevik.uAccess;

import android.os.Parcel;
import android.os.Parcelable;

final class APCollectorInfoCreator implements Parcelable.Creator
{
	public APCollectorInfoCreator() {}

	@Override
	public APCollectorInfo createFromParcel(Parcel source) { return new APCollectorInfo (source); }
	
	@Override
	public APCollectorInfo[] newArray(int size) { return new APCollectorInfo[size]; }
}
