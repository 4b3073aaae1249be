package com.garmevik.uAccess;

import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.GeoLocation;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.util.GeoDistance;
import com.garmevik.util.Logger;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

// APTable is a hash table of AccessPointInfo objects, keyed by MacAddress.
public class AccessPointTables {
	/**
	 * Holds static helpers only; the private constructor keeps the class from being instantiated.
	 */
	private AccessPointTables() {
	}
	
	/**
	 * Merges the entries of the preferred list into the matching entries of the
	 * scan table and returns those whose RSSI is at or above the connect threshold.
	 * 
	 * @param preferredList
	 * @param scanTable
	 * @param connectThreshold	minimum RSSI in dBm
	 * @return candidate list
	 */
	public static APTable filterByRssi(APTable preferredList, APTable scanTable,
			int connectThreshold) {
		
		final String method = Thread.currentThread().getName();
		APTable candidateList = new APTable();
		// A null or empty table on either side yields an empty, non-null candidate table.
		if ((preferredList != null) && (scanTable != null)
				&& (preferredList.size() > 0) && (scanTable.size() > 0)) {
			
			// Iterate an Enumeration.
			for ( Enumeration<MacAddress> e = preferredList.keys() ; e.hasMoreElements() ; ) {
				MacAddress mac = e.nextElement();
				
				// Only preferred entries that were also seen in the scan are considered; the
				// others are dropped.
				AccessPointInfo apiFromScanTable = scanTable.get(mac);
				if (apiFromScanTable != null) {
					// Merge the preferred list into the scan list
					AccessPointInfo accessPointInfo = preferredList.get(mac);
					// The scan entry object is changed in place, so the caller's scanTable also
					// sees the preferred security, RSSI and SSID.
					apiFromScanTable.setCapabilities(accessPointInfo.getCapabilities());
					apiFromScanTable.setRssi(accessPointInfo.getRssi());
					apiFromScanTable.setSsid(accessPointInfo.getSsid());
					
					// This is an RSSI value from the access point list in dBm.
					Integer rssi = accessPointInfo.getRssi();
					// An entry with a null value is logged and kept out of the candidate table.
					if (rssi == null) {
						Logger.info(method, "      ", apiFromScanTable.getSsid(), 
								" has a null RSSI");
					} else if (rssi >= connectThreshold) {
						Logger.info(method, "      [", apiFromScanTable.getSsid(), "] [",
							apiFromScanTable.getMacAddress().toString(),
							"is a connect candidate. RSSI=", 
							rssi == null ? null : rssi.toString()," dBm");
					} else {
						Logger.info(method, "      [", apiFromScanTable.getSsid(), 
								"] RSSI=", 
							rssi == null ? null : rssi.toString(), 
							" is below connect threshold of ", Integer.toString(connectThreshold), " dBm");
					}
					
					// Add to the candidate list only at or above the RSSI threshold
					if ((rssi != null) && (rssi >= connectThreshold)) {
						// The stored value is the scan entry itself, so scanTable and the result
						// share the same object.
						candidateList.put(mac, apiFromScanTable);	// this map has only one element per key.
					}
				}
			}
		}
		return candidateList;
	}

	/**
	 * Entries from table1 win: a table2 entry is added only when its MAC address is not already
	 * present. Either argument may be null; two nulls give an empty table.
	 */
	public static APTable mergeTables(APTable table1, APTable table2) {
		APTable result = new APTable();
		if ( table1 != null ) {
			for (AccessPointInfo acp : table1.values()) {
				result.putAccessPoint(acp);
			}
		}
		
		if ( table2 != null ) {
			for (AccessPointInfo acp : table2.values()) {
				// The check uses the entry's own getMacAddress(), not the key it had in table2.
				if (!result.containsKey(acp.getMacAddress())) {
					result.putAccessPoint(acp);
				}
			}
		}
		
		return result;
	}
	
	// Returns the entries of the table as a sorted list.
	public static Vector toSortedList(APTable apTab) {
		// A null table yields an empty Vector rather than null.
		Vector vector = new Vector();
		if ( apTab != null ) {
			for (AccessPointInfo acp : apTab.values()) {
				vector.add(acp);
			}
			sortVector(vector);
		}
		return vector;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void sortVector(Vector vector) {
		// Collections.sort is stable, so entries the comparator ranks equal keep their table
		// iteration order.
		Collections.sort(vector, new AccessPointComparator());
	}
	
	/**
	 * Every entry of newMap is kept. Where oldMap holds the same MAC, its location, passphrase,
	 * error metric, venue name and description, AP id and access mode overwrite the new entry.
	 * newMap's objects are changed in place and reused.
	 */
	public static APTable copyUpdatedInfo( APTable newMap, APTable oldMap, boolean checkForRemoveFlag ) {
		APTable infoAccessPointMap = new APTable();
		if(newMap != null) {
			for (Enumeration e = newMap.keys(); e.hasMoreElements(); ) {
				MacAddress key = (MacAddress) e.nextElement();
				AccessPointInfo info = newMap.get(key);
				if (oldMap != null) {
					AccessPointInfo serviceinfo = oldMap.get(key);
					if (serviceinfo != null) {
						info.setLocation(serviceinfo.getLocation());
						info.setPassphrase(serviceinfo.getPassphrase());
						info.setErrorMetric(serviceinfo.getErrorMetric());
						info.setVenueName(serviceinfo.getVenueName());
						info.setVenueDescription(serviceinfo.getVenueDescription());
						info.setApId(serviceinfo.getApId());
						// The last connection date and the blocked flag are carried over only when
						// checkForRemoveFlag is set; otherwise newMap's values remain.
						if (checkForRemoveFlag) {
							info.setLastConnDate(serviceinfo.getLastConnDate());
							info.setBlocked(serviceinfo.isBlocked());
						}
						info.setAccessMode(serviceinfo.getAccessMode());
					}
				}
				infoAccessPointMap.put(key, info);
			}
		}
   		return infoAccessPointMap;
	}

	/**
	 * Removes the access points that are farther than radius from center.
	 * Nothing is removed when center is null.
	 */
	public static void removeOutsideRadius(APTable table, GeoLocation center, 
			long radius) {
		// Keys are collected first and removed afterwards so the table is not changed while its
		// key Enumeration is walked.
		Vector removeList = new Vector();
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			MacAddress macAddr = (MacAddress) e.nextElement();
			
			AccessPointInfo aPointInfo = table.get(macAddr);
			// Find the distance between the center and the Access Point
			GeoLocation loc = aPointInfo.getLocation();			
						
			long dist = 0;
			// With a null center the distance stays 0 and nothing is removed; table itself must
			// not be null.
			if ( center != null ) {
				// Rounded to the nearest foot: with radius 600, a distance of 600.4 becomes 600
				// and is kept, while 600.5 becomes 601 and is removed.
				dist = (long) (GeoDistance.distanceFeetBetween(loc, center) + 0.5);
			}
			
			if ( center != null && dist > radius) {
				removeList.add(macAddr);
			}
		}
		for ( Enumeration e = removeList.elements() ; e.hasMoreElements() ; ) {
			MacAddress macAddr = (MacAddress) e.nextElement();
			table.remove(macAddr);
		}
	}
	
	public static void removeBySecurity(APTable table, String security) {
		Vector removeList = new Vector();
		final String method = Thread.currentThread().getName();
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			MacAddress macAddr = (MacAddress) e.nextElement();
			AccessPointInfo aPointInfo = table.get(macAddr);
			// Every entry needs a non-null security or this throws NullPointerException. A null
			// security matches nothing.
			if (aPointInfo.getCapabilities().equals(security)) {
				removeList.add(macAddr);
				MacAddress apMac = aPointInfo.getMacAddress();
				Logger.info(method, "        Removing ", aPointInfo.getSsid(), 
						" (", apMac == null ? null : apMac.toString(),
						"): Open Access Point.");
			}
		}
		for ( Enumeration e = removeList.elements() ; e.hasMoreElements() ; ) {
			MacAddress macAddr = (MacAddress) e.nextElement();
			table.remove(macAddr);
		}
	}
	
	/**
	 * Removes entries whose passphrase is null or empty and returns how many were queued. A null table
	 * returns 0.
	 */
	public static int removeWithoutPassphrase( APTable table ) {
		int numRemoved = 0;
		if ( table != null )  {
			Vector removeList = new Vector();
			for ( AccessPointInfo apInfo : table.values()) {
				if ( apInfo.getPassphrase() == null || (apInfo.getPassphrase().length() == 0) ) {
					removeList.add(apInfo.getMacAddress());
				}
			}
			for ( Object mac : removeList) {
				table.remove(mac);
				numRemoved++;
			}
		}
		return numRemoved;
	}
	
	/**
	 * Blocked entries are moved out of table into the returned table; an empty result means nothing
	 * was removed. table must not be null.
	 */
	public static APTable removeBlocked(APTable table) {
		final String method = Thread.currentThread().getName();
		Vector removeList = new Vector();
		
		APTable removedItems = new APTable();
		int totalRemoved = 0;
	    for (AccessPointInfo apInfo : table.values()) {
	    	if (apInfo.isBlocked()) {
	    		MacAddress macAddr = apInfo.getMacAddress();
	    		Logger.info(method, "        Removing ", apInfo.getSsid(), 
	    				" (", macAddr == null ? null : macAddr.toString(),
					"): Access Point Blocked.");
	    		totalRemoved++;
	    		removeList.add(apInfo.getMacAddress());
	    		removedItems.putAccessPoint(apInfo);
	    	}
	    }
	    for ( Object mac : removeList) {
			table.remove(mac);
		}
	    return removedItems;
	}
	
	// Remove all elements from table that are contained in knownAPList
	// return the number of items in the table that were removed.
	public static int removeAllFrom( APTable table, APTable knownAPList ) {
		int numRemoved = 0;
		if (( table != null ) && (knownAPList != null) ) {
			// Only the keys of knownAPList are used. The count includes only keys that table
			// actually held.
			for (Enumeration<MacAddress> e = knownAPList.keys(); e.hasMoreElements(); ) {
				MacAddress mac = e.nextElement();
				AccessPointInfo removed = table.remove(mac);
				if ( removed != null ) {
					numRemoved++;
				}
			}
		}
		return numRemoved;
	}

/**
 * True when the first three bytes are all 0xff; later bytes are not checked. A null address or
 * fewer than three bytes gives false.
 */
public static boolean isBroadcast(MacAddress macAddr) {
	boolean result = false;
	if ( macAddr != null ) {
		byte [] macBytes = macAddr.toBytes();
		if ( (macBytes.length >= 3) &&
			  (macBytes[0] == (byte)0xff) &&
			  (macBytes[1] == (byte)0xff) &&
			  (macBytes[2] == (byte)0xff)) {
			result = true;
			}
		}
	return result;
	}


/**
 * accessPoint must not be null.
 */
public static boolean isBroadcastInfo(AccessPointInfo accessPoint) {
	return isBroadcast(accessPoint.getMacAddress());
	}



	/**
	 * Counts by table key, not by each entry's own MAC address. accessPointList must not be null.
	 */
	public static int countBroadcast( APTable accessPointList) {
		int count = 0;
		for (Enumeration e = accessPointList.keys(); e.hasMoreElements(); ) {
			MacAddress macAddr = (MacAddress) e.nextElement();
			if ( isBroadcast(macAddr)){
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns null, not an empty table, when map is null or holds no open entry, so callers must
	 * check for null.
	 */
	public static APTable extractOpen( APTable map ) {
		APTable oAPMap = null;
		if ( map != null ) {
			for ( AccessPointInfo apInfo : map.values() ) {
				// A null security on any entry throws NullPointerException.
				if (apInfo.getCapabilities().equals(WifiAccessPointManager.openSecurity)) {
					if ( oAPMap == null ) {
						oAPMap = new APTable();
					}
					oAPMap.putAccessPoint(apInfo);
				}
			}
		}
		return oAPMap;
	}

	/**
	 * The count is the number of broadcast keys found in the scan. A null table returns 0.
	 */
	public static int removeBroadcast(APTable table){
		int numRemoved = 0;
		Vector removeList = new Vector();
		if ( table != null ) {
			for (Enumeration e = table.keys(); e.hasMoreElements(); ) {
				MacAddress key = (MacAddress) e.nextElement();
				if ( isBroadcast(key) ) {
					numRemoved++;
					removeList.add(key);
				}
			}
			for ( Object mac : removeList) {
				table.remove(mac);
			}
		}
		return numRemoved;
	}
}
