/*
 * Parcelable factory that rebuilds an APLocationEntryList from a Parcel and allocates typed arrays
 * of it.
 */
package com.garmevik.uAccess;

import android.os.Parcel;
import android.os.Parcelable;

final class APLocationEntryListCreator implements Parcelable.Creator
{
  public APLocationEntryList createFromParcel(Parcel source)
  {
    return new APLocationEntryList(source);
  }

  public APLocationEntryList[] newArray(int size)
  {
    return new APLocationEntryList[size];
  }
}
