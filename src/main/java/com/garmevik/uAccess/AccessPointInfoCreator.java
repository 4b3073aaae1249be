/*
 * Supplies the Parcelable factory for AccessPointInfo, delegating unparceling to its Parcel
 * constructor and allocating typed arrays.
 */
package com.garmevik.uAccess;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds AccessPointInfo through its Parcel constructor, which sets the read order.
 */
final class AccessPointInfoCreator implements Parcelable.Creator
{
	@Override
	public AccessPointInfo createFromParcel(Parcel source) { return new AccessPointInfo(source); }

	@Override
	public AccessPointInfo[] newArray(int size) { return new AccessPointInfo[size]; }
}
