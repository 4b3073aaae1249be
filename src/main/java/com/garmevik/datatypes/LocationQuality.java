package com.garmevik.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationQuality extends PreciseLocation implements Parcelable {

	public LocationQuality(PreciseLocation location, int errorMetric, int source) {
		super(location);
		this.errorMetric = errorMetric;
		this.source = source;
	}
	
	public LocationQuality(LocationQuality locQuality) {
		super(locQuality);
		this.errorMetric = locQuality.getErrorMetric();
		this.source = locQuality.getSource();
	}

	private int errorMetric;
	/** Where the quality comes from: 0 the activity, 1 the service, 2 the uAccess server, 3 the AP itself. */
	private int source;
	
	public int getErrorMetric() { return errorMetric; }
	public int getSource() { return source; }
	
	/**
	 * A lower error metric is better, and on a tie the subject is kept. The source is
	 * never compared. Returns null only when both are null.
	 */
	public static LocationQuality pickBetter(LocationQuality subject, LocationQuality comparedTo) {
		if (subject == null) {
			return (comparedTo == null) ? null : comparedTo;
		} else {
			if (comparedTo == null) {
				return subject;
			} else {
				if (comparedTo.getErrorMetric() < subject.getErrorMetric()) {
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
		// Parent fields come first, then metric and source. The Parcel constructor reads them in this
		// same order.
		super.writeToParcel(out, flags);
		out.writeInt(errorMetric);
		out.writeInt(source);
	}
	
	public static final Parcelable.Creator CREATOR = new LocationQualityCreator();

	public LocationQuality(Parcel in) {
		super(in);
		errorMetric = in.readInt();
		source = in.readInt();
	}
}
