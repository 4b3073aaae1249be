package com.garmevik.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationQuality extends PreciseLocation implements Parcelable {

	public LocationQuality(PreciseLocation location, int primaryScore, int secondaryScore) {
		super(location);
		this.primaryScore = primaryScore;
		this.secondaryScore = secondaryScore;
	}
	
	public LocationQuality(LocationQuality locQuality) {
		super(locQuality);
		this.primaryScore = locQuality.getPrimaryScore();
		this.secondaryScore = locQuality.getSecondaryScore();
	}

	private int primaryScore;
	private int secondaryScore;
	
	public int getPrimaryScore() { return primaryScore; }
	public int getSecondaryScore() { return secondaryScore; }
	
	/**
	 * A lower primary score is better, and on a tie the subject is kept. The secondary score is
	 * never compared. Returns null only when both are null.
	 */
	public static LocationQuality pickBetter(LocationQuality subject, LocationQuality comparedTo) {
		if (subject == null) {
			return (comparedTo == null) ? null : comparedTo;
		} else {
			if (comparedTo == null) {
				return subject;
			} else {
				if (comparedTo.getPrimaryScore() < subject.getPrimaryScore()) {
					return comparedTo;
				} else {
					return subject;
				}
			}
		}
	}
	

	
	
	// Parcelable support
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Parent fields come first, then the two scores. The Parcel constructor reads them in this
		// same order.
		super.writeToParcel(out, flags);
		out.writeInt(primaryScore);
		out.writeInt(secondaryScore);
	}
	
	public static final Parcelable.Creator CREATOR = new LocationQualityCreator();

	public LocationQuality(Parcel in) {
		super(in);
		primaryScore = in.readInt();
		secondaryScore = in.readInt();
	}
}
