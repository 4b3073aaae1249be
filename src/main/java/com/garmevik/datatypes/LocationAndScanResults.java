/*
 * Adds a list of scanned AP MAC address strings to a timestamped location, so that two samples can
 * be matched by an AP they share. Every constructor except the copy constructor starts with an
 * empty list.
 */
package com.garmevik.datatypes;

import java.util.ArrayList;
import java.util.Iterator;

public class LocationAndScanResults extends LocationAndTime {

	private ArrayList scanResults;

	public LocationAndScanResults() {
		super();
		scanResults = new ArrayList();
	}

	public LocationAndScanResults(double latitude, double longitude,
			Precision fixType, Integer accuracy, long timestamp) {
		super(latitude, longitude, fixType, accuracy, timestamp);
		scanResults = new ArrayList();
	}

	public LocationAndScanResults(LocationAndTime location) {
		super(location);
		scanResults = new ArrayList();
	}

	public LocationAndScanResults(PreciseLocation location) {
		super(location);
		scanResults = new ArrayList();
	}

	public LocationAndScanResults(LocationAndScanResults locAndScanResults) {
		super(locAndScanResults);
		scanResults = new ArrayList();
		// Copies the string references into a fresh list, so later additions to either object
		// leave the other's list unchanged.
		Iterator it = locAndScanResults.scanResults.iterator();
		while(it.hasNext()) {
			String macAddress = (String)it.next();
			scanResults.add(macAddress);
		}
	}

	public void addScanResult(String macAddress) {
		scanResults.add(macAddress);
	}

	/**
	 * Stops at the first string found in both lists; an empty list on either side gives false.
	 */
	public boolean overlapsWith(LocationAndScanResults locAndScanResults) {
		boolean result = false;
		Iterator it = scanResults.iterator();
    	while(it.hasNext()) {
    		String macAddress = (String)it.next();
    		if (locAndScanResults.scanResults.contains(macAddress)){
    	    	result = true;
    	    	break;
    		}
    	}
		return result;
	}

	@Override
	public String toString() {
		String s = super.toString();
		// Turns the parent's closing ')' into the AP count, e.g. '(Fine: 1.0,2.0,5 ft)' with 3 APs
		// becomes '(Fine: 1.0,2.0,5 ft - Scanned APs:3)'.
		s = s.replace(")", " - " + "Scanned APs:");
		s = s + Integer.toString(scanResults.size()) + ")";
		return s;
	}
}
