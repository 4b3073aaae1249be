package com.garmevik.datatypes;

/**
 * This enum represents the possible status of network access.
 */
public enum AccessStatus {
	/** Status Not Defined **/
	Undefined,
	UAccess,
	Cached,
	/** Network Blocked **/
	Blocked,
	/** Points of Interest **/
	PointsOfInterest;
	
	/**
	 * Returns the enum matching the value in the ordinal.
	 * If no enum is found then Undefined is returned.
	 * 
	 * @param position The index of a particular enum value.
	 * @return The relevant status or Undefined.
	 */
	public static AccessStatus fromOrdinal(int position) {
		AccessStatus status;
		try {
			// Indexed by declaration order, so reordering constants changes what stored ordinals
			// mean. Negative values also give Undefined.
			status = AccessStatus.values()[position];
		} catch (ArrayIndexOutOfBoundsException e) {
			status = AccessStatus.Undefined;
		}
		return status;
	}
}
