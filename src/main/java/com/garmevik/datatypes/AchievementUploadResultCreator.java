/*
 * Rebuilds an AchievementUploadResult through its Parcel constructor and allocates typed arrays of
 * them for Android's Parcelable machinery.
 */
package com.garmevik.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

final class AchievementUploadResultCreator implements Parcelable.Creator {
	@Override
	public AchievementUploadResult createFromParcel(Parcel in){return new AchievementUploadResult(in);}
	@Override
	public AchievementUploadResult[] newArray(int size){return new AchievementUploadResult[size]; }
}
