package com.garmevik.uAccess;

import java.util.Comparator;

final class AccessPointComparator implements Comparator {
	@Override
	public int compare(Object lhs, Object rhs) {
		return compareAccessPoints((AccessPointInfo) lhs, (AccessPointInfo) rhs);
	}

	/**
	 * Order: nulls last; then uAccess, cached or broadcast APs first; then higher channel
	 * first, with a null channel last.
	 */
	public int compareAccessPoints(AccessPointInfo one, AccessPointInfo two) {
		if (one == null) {
			return 1;
		} else if (two == null) {
			return -1;
		}
		
		boolean adhoc1 = (one.getAccessMode().isUAccess() || one.getAccessMode().isCached() || AccessPointTables.isBroadcastInfo(one));
		boolean adhoc2 = (two.getAccessMode().isUAccess() || two.getAccessMode().isCached() || AccessPointTables.isBroadcastInfo(two));

		if (adhoc1 && !adhoc2) {
			return -1;
		} else if (adhoc2 && !adhoc1) {
			return 1;
		}
		
		Integer freq1 = one.getChannel();
		Integer freq2 = two.getChannel();

		if (freq1 == null)
			return freq2 == null ? 0 : 1;
		if (freq2 == null)
			return -1;

		// Descending order: comparing channel 11 with 6 gives 6-11 = -5, so channel 11 sorts
		// first.
		int result = freq2 - freq1;
		return result;

	} // compare
}
