/*
 * Enum of three precision levels, where fromOrdinal maps any out-of-range index, negative or too
 * large, to Unknown.
 */
package com.garmevik.datatypes;

public enum Precision {
	Unknown,
	Coarse,
	Fine;
	
	public static Precision fromOrdinal(int o) {
		Precision p;
		try {
			p = Precision.values()[o];
		} catch (ArrayIndexOutOfBoundsException e) {
			p = Precision.Unknown;
		}
		return p;
	}
}
