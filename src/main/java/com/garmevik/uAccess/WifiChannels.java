package com.garmevik.uAccess;

public class WifiChannels {

	/**
	 * Find the channel number that corresponds to the specified
	 * frequency.
	 * 
	 * @param frequency 2400-2500
	 * @return channel number that corresponds to frequency
	 */
	public static Integer frequencyToChannel (Integer frequency) {
		// Frequency (MHz) = 2412 + (5 * (channel - 1)) for CH from 1-11
		int []channels = { 0, 2412, 2417, 2422, 2427, 2432, 2437, 2442, 2447, 2452, 2457, 2462, 2467, 2472, 2484 };
		// Returns null for a null frequency or one not in the table, such as any 5 GHz value. The
		// array index is the channel, so 2484 maps to 14.
		Integer result = null;
		for (int index=1; frequency != null && result==null && index < channels.length; index++) {
			if (channels[index] == frequency) {
				result = index;
			}
		}

		return result;

	}

}
