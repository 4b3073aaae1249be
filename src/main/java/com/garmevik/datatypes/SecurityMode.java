package com.garmevik.datatypes;

/**
 * This enum is for access point security modes.
 */
public enum SecurityMode {
	/** Open Access Point **/
	Open,
	/** Secure Access Point **/
	Secure,
	/** Don't Care **/
	DontCare;
}
