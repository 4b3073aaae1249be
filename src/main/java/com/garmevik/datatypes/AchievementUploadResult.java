/*
 * Carries one integer upload result as a Parcelable, writing and reading that single int in the
 * same position. A new instance holds 0 until setResult is called, so an unset result reads as
 * failure.
 */
package com.garmevik.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of one AP upload: 1 for success, 0 for failure.
 */
public class AchievementUploadResult implements Parcelable {

	private int result;

	public AchievementUploadResult() {
	}

	public void setResult(int result) { this.result = result; }
	public int getResult() { return this.result; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(result);
	}

	public static final Parcelable.Creator CREATOR = new AchievementUploadResultCreator();

	AchievementUploadResult(Parcel in) {
		result = in.readInt();
	}
}
