package com.garmevik.uAccess;

import java.util.Comparator;

final class AccessPointComparator implements Comparator {
	@Override
	public int compare(Object lhs, Object rhs) {
		return compareAccessPoints((AccessPointInfo) lhs, (AccessPointInfo) rhs);
	}

	/**
	 * Order: nulls last; then uAccess, cached or broadcast APs first; then stronger RSSI
	 * first, with a null RSSI last.
	 */
	public int compareAccessPoints(AccessPointInfo one, AccessPointInfo two) {
		if (one == null) {
			return 1;
		} else if (two == null) {
			return -1;
		}
		
		boolean preferred1 = (one.getAccessMode().isUAccess() || one.getAccessMode().isCached() || AccessPointTables.isBroadcastInfo(one));
		boolean preferred2 = (two.getAccessMode().isUAccess() || two.getAccessMode().isCached() || AccessPointTables.isBroadcastInfo(two));

		if (preferred1 && !preferred2) {
			return -1;
		} else if (preferred2 && !preferred1) {
			return 1;
		}
		
		Integer rssi1 = one.getRssi();
		Integer rssi2 = two.getRssi();

		if (rssi1 == null)
			return rssi2 == null ? 0 : 1;
		if (rssi2 == null)
			return -1;

		// Descending order: comparing -50 dBm with -70 dBm gives -70-(-50) = -20, so -50 dBm
		// sorts first.
		return rssi2 - rssi1;

	} // compare
}
