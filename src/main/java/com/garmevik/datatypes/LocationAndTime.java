/*
 * Adds a millisecond timestamp to a PreciseLocation: zero by default, given explicitly, copied
 * from another LocationAndTime, or taken from System.currentTimeMillis when built from a plain
 * PreciseLocation.
 */
package com.garmevik.datatypes;

public class LocationAndTime extends PreciseLocation {

	private long timestamp;

	public LocationAndTime() {
		super();
		timestamp = 0;
	}

	public LocationAndTime(double latitude, double longitude, Precision fixType, Integer accuracy, long timestamp) {
		super(latitude, longitude, fixType, accuracy);
		this.timestamp = timestamp;
	}

	public LocationAndTime(PreciseLocation location) {
		super(location);
		timestamp = System.currentTimeMillis();
	}

	public LocationAndTime(LocationAndTime locationAndTime) {
		super(locationAndTime);
		timestamp = locationAndTime.getTimestamp();
	}
	
	public long getTimestamp() { return timestamp; }
}
