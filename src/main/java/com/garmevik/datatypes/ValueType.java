package com.garmevik.datatypes;

/**
 * ValueType is an enum used to signal a contained value's type.
 */
enum ValueType {
	Unknown,
	Boolean,
	Integer,
	Long,
	Float,
	Double,
	String;
	
	public static ValueType fromOrdinal(int o) {
		ValueType t;
		try {
			// Negative or too-large indexes both yield Unknown.
			t = ValueType.values()[o];
		} catch (ArrayIndexOutOfBoundsException e) {
			t = ValueType.Unknown;
		}
		return t;
	}
}
