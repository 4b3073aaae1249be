/*
 * Parcelable factory that rebuilds a Network from a Parcel and allocates Network arrays.
 */
package com.garmevik.uAccess;

import android.os.Parcel;
import android.os.Parcelable;

final class NetworkCreator implements Parcelable.Creator
{
  public Network createFromParcel(Parcel source)
  {
    return new Network(source);
  }

  public Network[] newArray(int size)
  {
    return new Network[size];
  }
}
