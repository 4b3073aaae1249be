/*
 * Defines an empty Parcelable: writing adds nothing to the parcel and the Parcel constructor reads
 * nothing back.
 */
package com.garmevik.uAccess;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Parcelable that NetworkCreator rebuilds. It carries no fields.
 */
class Network implements Parcelable
{
  Network(Parcel source)
  {
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags)
  {
  }
}
