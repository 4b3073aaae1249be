package com.garmevik.datatypes;

/**
 * This enum represents the possible scan modes.
 */
public enum ScanMode {
	/** Scan Mode Not Defined **/
	Undefined,
	UAccess,
	Scan,
	Cached;
	
	/**
	 * 
	 * @return True if this is UAccess
	 */
	public boolean isUAccess() {
		return (this==UAccess);
	}
	
	/**
	 * 
	 * @return True if this is Cached
	 */
	public boolean isCached() {
		return (this==Cached);
	}
	
	/**
	 * Returns the enum matching the value in the ordinal.
	 * If no enum is found then Undefined is returned.
	 * 
	 * @param position The index of a particular enum value.
	 * @return The relevant mode or Undefined.
	 */
	public static ScanMode fromOrdinal(int position) {
		ScanMode status;
		try {
			// Negative or too-large positions both yield Undefined. Reordering the constants
			// changes what stored ordinals mean.
			status = ScanMode.values()[position];
		} catch (ArrayIndexOutOfBoundsException e) {
			status = ScanMode.Undefined;
		}
		return status;
	}
}
