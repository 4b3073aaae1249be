/*
 * Dialog button handler that opens the system location source settings screen from the Honeycomb
 * activity, on any button press.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;
import android.content.Intent;

class LocationSettingsListener implements DialogInterface.OnClickListener {
	final Honeycomb honeycomb;
	LocationSettingsListener(Honeycomb honeycomb) {
		this.honeycomb = honeycomb;
	}

	public void onClick(DialogInterface dialog, int id) {
		Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		honeycomb.startActivity(i);
	}
}
