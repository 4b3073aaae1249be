/*
 * Handles a dialog button for Honeycomb. Whichever button is pressed, the click cancels the dialog
 * and then the location warning appears.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

class DeclineLocationSettingsListener implements DialogInterface.OnClickListener {
	
	final Honeycomb honeycomb;

	DeclineLocationSettingsListener(Honeycomb honeycomb) {
		this.honeycomb = honeycomb;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancels first, then shows the location warning in its place.
		dialog.cancel(); 
		honeycomb.showLocationWarning();
	}
}
